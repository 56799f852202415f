/*
 * Exercises the notification plugin through its Dart channel: posted notifications, the foreground
 * service it starts, floating call and message windows, ringing and vibration, channel choice by
 * liveType and manufacturer, uid errors, cancelling, callbacks into Dart and deep links passed
 * back through an event channel. setUp grants overlay permission, gives media sources playable
 * info and starts MainActivity, whose engine carries the plugin. send builds the argument map
 * every post uses, windows() idles the main looper and collects the plugin's float windows, and
 * closeWindows clears the app-wide window managers after each test.
 */
package com.talrivan.cupid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.talrivan.cupid.push.LaunchForegroundService;
import com.talrivan.cupid.push.floatwindow.CallNotificationWindowManager;
import com.talrivan.cupid.push.floatwindow.NormalNotificationWindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.NotificationPlugin;

@RunWith(RobolectricTestRunner.class)
public class NotificationPluginTest {
    private static final String CHANNEL = "com.talrivan.cupid/notification";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its shadow keeps each posted notification by id, which the tests read back using the uid
     * they sent.
     */
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private Dart dart;

    @Before
    public void setUp() {
        // Overlay permission starts granted so float windows can open; one test turns it off
        // midway.
        ShadowSettings.setCanDrawOverlays(true);
        // Every media source reports a 100 ms clip with no preparation delay, so the plugin's
        // ringtone player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        dart = Dart.start();
    }

    @After
    public void closeWindows() {
        // The window managers are app-wide singletons, and Robolectric starts each test afresh.
        CallNotificationWindowManager.getInstance().dismissNotificationWindow();
        NormalNotificationWindowManager.getInstance().dismissNotificationWindow();
    }

    private Dart.Answer send(String method, String uid, String liveType) {
        // Uses the live deep link unless a test needs another.
        return send(method, uid, liveType, "cupid://live/L1");
    }

    private Dart.Answer send(String method, String uid, String liveType, String deepLink) {
        // Every value goes as a string, uid and liveType included; uid becomes the notification id
        // and liveType picks the channel and window kind.
        Map<String, Object> args = new HashMap<>();
        args.put("icon", "");
        args.put("title", "Anna");
        args.put("desc", "is calling");
        args.put("uid", uid);
        args.put("liveId", "L1");
        args.put("deeplink", deepLink);
        args.put("fakeCall", "0");
        args.put("liveType", liveType);
        args.put("voiceOn", "1");
        return dart.call(CHANNEL, method, args);
    }

    private void cancel(String method) {
        // Only checks that an answer came back, whatever it holds.
        assertTrue(dart.call(CHANNEL, method, null).answered);
    }

    private List<View> windows() {
        // Idling first lets window additions and removals posted to the main looper land before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            // Only views holding the float title count, which leaves out the activity's own
            // window.
            if (view.findViewById(R.id.ap_float_title) != null) {
                windows.add(view);
            }
        }
        return windows;
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private static String channelOf(Notification notification) {
        return notification.getChannelId();
    }

    @Test
    public void callNotificationPostsServiceWindowAndRings() {
        // uid 7 becomes the notification id, and liveType 1 makes it a video call.
        Dart.Answer answer = send("sendNotificationWithMain", "7", "1");
        assertTrue(answer.answered);
        assertNull(answer.errorCode);
        Notification notification = shadowOf(notifications).getNotification(7);
        assertEquals("Anna", notification.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens MainActivity with the deep link as cupidDeepLink.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("cupid://live/L1", tap.getStringExtra("cupidDeepLink"));

        // Robolectric only records the service start, so LaunchForegroundService is built and
        // given a start command here to check the foreground notification it posts.
        Intent started = shadowOf(app).getNextStartedService();
        LaunchForegroundService service = Robolectric.buildService(LaunchForegroundService.class, started)
                .create().startCommand(0, 1).get();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("Anna", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("is calling", foreground.extras.getString(Notification.EXTRA_TEXT));

        // One float call window shows the video label while the phone vibrates and the plugin's
        // ringtone loops.
        assertEquals(1, windows().size());
        assertEquals(app.getString(R.string.ap_float_call_video),
                ((TextView) windows().get(0).findViewById(R.id.ap_float_call_type)).getText().toString());
        assertTrue(vibrating());
        MediaPlayer ringtone = ReflectionHelpers.getField(dart.activity().getFlutterEngine().getPlugins().get(NotificationPlugin.class), "mMediaPlayer");
        assertTrue(ringtone.isPlaying());
        assertTrue(ringtone.isLooping());
    }

    @Test
    public void channelAndIdFollowLiveTypeAndUid() {
        // An empty uid falls back to id 1000 and an empty liveType to the message channel; the
        // launcher variant taps through to LauncherActivity.
        send("sendNotificationWithLauncher", "", "");
        Notification message = shadowOf(notifications).getNotification(1000);
        assertEquals("LXMsgArrive", channelOf(message));
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(message.contentIntent).getSavedIntent().getComponent().getClassName());
        // liveType 2 also uses the video call channel.
        send("sendNotificationWithMain", "8", "2");
        assertEquals("LXVideoCall", channelOf(shadowOf(notifications).getNotification(8)));

        // On a Xiaomi build liveType 1 and 3 map to numeric channel ids instead, and each
        // notification keeps its own deep link.
        ShadowBuild.setManufacturer("Xiaomi");
        send("sendNotificationWithMain", "9", "1", "cupid://call/9");
        send("sendNotificationWithMain", "10", "3", "cupid://chat/10");
        assertEquals("cupid://call/9", shadowOf(shadowOf(notifications).getNotification(9).contentIntent)
                .getSavedIntent().getStringExtra("cupidDeepLink"));
        assertEquals("107805", channelOf(shadowOf(notifications).getNotification(9)));
        assertEquals("107804", channelOf(shadowOf(notifications).getNotification(10)));
    }

    @Test
    public void badUidAnswersMinusOneAndPostsNothing() {
        // A uid that doesn't parse as a number answers error -1 before anything is posted or
        // shown.
        assertEquals("-1", send("sendNotificationWithMain", "12a", "1").errorCode);
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(windows().isEmpty());
    }

    @Test
    public void callWindowControlsReachDartAndOpenTheLink() {
        List<Object> hangUps = new ArrayList<>();
        // Plays Dart's handler on the callback channel, recording the method and arguments of each
        // call a float window makes.
        dart.messenger.setDartMethodCallHandler(CHANNEL + "_callback", (call, result) -> {
            hangUps.add(call.method);
            hangUps.add(call.arguments);
            result.success(null);
        });
        // liveType 2 shows the voice-call label.
        send("sendNotificationWithMain", "7", "2");
        View window = windows().get(0);
        assertEquals(app.getString(R.string.ap_float_call_voice),
                ((TextView) window.findViewById(R.id.ap_float_call_type)).getText().toString());
        // Hang-up sends only liveId and fakeCall to Dart, closes the window and stops vibrating.
        window.findViewById(R.id.ap_float_hang_up).performClick();
        Map<String, Object> expected = new HashMap<>();
        expected.put("liveId", "L1");
        expected.put("fakeCall", "0");
        assertEquals(List.of("hangUpCall", expected), hangUps);
        assertTrue(windows().isEmpty());
        assertFalse(vibrating());

        // A call then a message: the first window found is the call's, and answering opens
        // MainActivity with the call's link, not the later message's, and leaves no call window
        // open.
        send("sendNotificationWithMain", "7", "1", "cupid://call/9031");
        send("sendNotificationWithMain", "8", "", "cupid://chat/52032");
        windows().get(0).findViewById(R.id.ap_float_answer).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("cupid://call/9031", opened.getStringExtra("cupidDeepLink"));
        assertTrue(windows().stream().noneMatch(shown -> shown.findViewById(R.id.ap_float_answer) != null));
    }

    @Test
    public void messageGetsNormalWindowAndNoWindowWithoutPermission() {
        // An empty liveType gives the normal window, which has no hang-up control; tapping it
        // opens the link and closes it, and its close button closes it as well.
        send("sendNotificationWithMain", "7", "");
        View window = windows().get(0);
        assertNull(window.findViewById(R.id.ap_float_hang_up));
        window.performClick();
        assertEquals("cupid://live/L1", shadowOf(app).getNextStartedActivity().getStringExtra("cupidDeepLink"));
        assertTrue(windows().isEmpty());
        send("sendNotificationWithMain", "7", "");
        windows().get(0).findViewById(R.id.ap_float_close).performClick();
        assertTrue(windows().isEmpty());

        // Without overlay permission the notification is still posted but no window opens.
        ShadowSettings.setCanDrawOverlays(false);
        send("sendNotificationWithMain", "11", "1");
        assertEquals("LXVideoCall", channelOf(shadowOf(notifications).getNotification(11)));
        assertTrue(windows().isEmpty());

        // An engine that runs with no activity, as a background one does.
        ShadowSettings.setCanDrawOverlays(true);
        // Holding only this plugin, the engine answers without error and still shows a window for
        // a call carrying just uid and title.
        FlutterEngine headless = new FlutterEngine(app);
        headless.getPlugins().add(new NotificationPlugin());
        Dart.Answer answer = new Dart.Answer();
        headless.getDartExecutor().invokeMethod(CHANNEL, "sendNotificationWithMain", Map.of("uid", "12", "title", "Anna"), answer);
        assertNull(answer.await().errorCode);
        assertEquals(1, windows().size());
    }

    @Test
    public void cancelRemovesTheDefaultThenAllNotifications() {
        // Empty uid posts under 1000 and uid 5 under 5; cancelNotification removes only the 1000
        // one, cancelAllNotification the rest, and an unknown method answers not implemented.
        send("sendNotificationWithMain", "", "");
        send("sendNotificationWithMain", "5", "");
        cancel("cancelNotification");
        assertNull(shadowOf(notifications).getNotification(1000));
        assertEquals(1, shadowOf(notifications).size());
        cancel("cancelAllNotification");
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(dart.call(CHANNEL, "cancelEverything", null).notImplemented);
    }

    @Test
    public void cancelSuspensionWindowClosesTheCallAndStopsRingingAndVibrating() {
        send("sendNotificationWithMain", "7", "1");
        // Fetched before cancelling so it can be checked once the plugin has stopped it.
        MediaPlayer ringtone = ReflectionHelpers.getField(dart.activity().getFlutterEngine().getPlugins().get(NotificationPlugin.class), "mMediaPlayer");
        cancel("cancelSuspensionWindow");
        assertTrue(windows().isEmpty());
        assertFalse(vibrating());
        assertFalse(ringtone.isPlaying());
    }

    @Test
    public void notificationDeepLinkReachesDart() {
        // The running activity's new intent and a freshly created activity both pass their
        // cupidDeepLink to the push_link event channel, in that order.
        List<Object> links = dart.listen("com.talrivan.cupid/push_link");
        dart.controller.newIntent(new Intent().putExtra("cupidDeepLink", "cupid://a"));
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("cupidDeepLink", "cupid://b")).create();
        assertEquals(List.of("cupid://a", "cupid://b"), links);
    }
}
