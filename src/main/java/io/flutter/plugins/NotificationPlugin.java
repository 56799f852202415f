/*
 * Receives notification requests from Dart over a method channel and turns each one into four
 * things, in this order: a status-bar notification, a foreground service start, an in-app float
 * window, and a sound plus vibration. A liveType of "1" or "2" makes the request a call, which
 * loops a ringtone and vibration until closeFloatWindow stops them; anything else is a message
 * with an optional chime and a single vibration pass. The window buttons call back into the plugin
 * through listener objects, which either open MainActivity with the deep link or send hangUpCall
 * to Dart on a second channel. The context, the players and the vibrator are fields that all of
 * these paths share.
 */
package io.flutter.plugins;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.talrivan.cupid.LauncherActivity;
import com.talrivan.cupid.MainActivity;
import com.talrivan.cupid.R;
import com.talrivan.cupid.push.LaunchForegroundServiceHelper;
import com.talrivan.cupid.push.floatwindow.CallListener;
import com.talrivan.cupid.push.floatwindow.CallNotificationWindowManager;
import com.talrivan.cupid.push.floatwindow.NormalNotificationWindowManager;
import com.talrivan.cupid.utils.BitmapUtil;
import com.talrivan.videocall.permission.FloatPermissionUtil;
import com.talrivan.videocall.permission.rom.RomUtils;
import com.quavatro.ikpush.utils.BuildProps;

import io.flutter.app.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.HashMap;

/**
 * There are two setup paths: registerWith for the older embedding, where mContext is the Activity,
 * and onAttachedToEngine, where mContext is the application context and the callback channel is
 * also created.
 */
public class NotificationPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {


    /**
     * Dart uses this channel name to call into the plugin; CALL_BACK_NAME adds a suffix for the
     * reverse direction, where native code calls Dart.
     */
    public static final String NAME = "com.talrivan.cupid/notification";
    public static final String CALL_BACK_NAME = NAME + "_callback";

    /**
     * Used as both the notification id and the PendingIntent request code when the caller's uid is
     * 0, and it is the only id that cancelNotification removes.
     */
    public static int NOTIFICATION_ID = 1000;
    /**
     * Stays null until registerWith or onAttachedToEngine runs; handleSendNotification skips all
     * of its work while it is null.
     */
    private Context mContext;
    private MethodChannel channel;

    public NotificationPlugin() {
    }

    public static void registerWith(FlutterActivity activity) {
        // Setup is skipped if the activity already reports a plugin under this name, so a second
        // call does not install a second handler.
        if (activity.hasPlugin(NAME)) {
            return;
        }
        NotificationPlugin plugin = new NotificationPlugin();
        plugin.mContext = activity;
        // Only the messenger keeps this channel, not the channel field, and
        // notificationCallbackChannel stays null on this path, so hang-ups are not reported to
        // Dart.
        MethodChannel ch = new MethodChannel(activity.getFlutterView(), NAME);
        ch.setMethodCallHandler(plugin);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), NAME);
        channel.setMethodCallHandler(this);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, and both
        // intent builders below set it.
        mContext = binding.getApplicationContext();
        // Second channel for native-to-Dart events; hangUp sends hangUpCall over it.
        notificationCallbackChannel = new MethodChannel(binding.getBinaryMessenger(), CALL_BACK_NAME);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Clears only the incoming handler; the callback channel field is left as it is.
        channel.setMethodCallHandler(null);
    }


    /**
     * The activity callbacks do nothing; the config-change ones only forward to the empty attach
     * and detach methods.
     */
    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }


    @Override
    public void onMethodCall(MethodCall methodCall, @NonNull MethodChannel.Result result) {
        // The two send methods differ only in which Intent the notification opens: MainActivity
        // brought forward, or LauncherActivity on a cleared task.
        switch (methodCall.method) {
            case "sendNotificationWithMain":
                handleSendNotification(methodCall, result, buildMainActivityIntent());
                break;
            case "sendNotificationWithLauncher":
                handleSendNotification(methodCall, result, buildLauncherActivityIntent());
                break;
            case "cancelNotification":
                // Removes only notification id 1000. A notification posted with a nonzero uid
                // stays until cancelAllNotification runs or the user taps it, since setAutoCancel
                // removes it on tap.
                NotificationManagerCompat.from(mContext).cancel(NOTIFICATION_ID);
                result.success(null);
                break;
            case "cancelAllNotification":
                NotificationManagerCompat.from(mContext).cancelAll();
                result.success(null);
                break;
            case "cancelSuspensionWindow":
                // Stops the ringtone and vibration and hides the call window; a normal message
                // window is not affected.
                closeFloatWindow();
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * CLEAR_TASK together with NEW_TASK empties any existing task of the app, so LauncherActivity
     * becomes the only activity in that task.
     */
    private Intent buildLauncherActivityIntent() {
        Intent intent = new Intent(mContext, LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Uses the same action and category as a home-screen launch; if the app's task already exists
     * it is brought forward rather than emptied, unlike the launcher intent.
     */
    private Intent buildMainActivityIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(mContext, MainActivity.class));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    /**
     * Every argument is read as a string through getParams, so a missing key reads as "". A uid
     * that is not a number, or any exception in the steps, produces the error code "-1" with the
     * exception message, or "" when there is none; steps already done are not undone. For example,
     * uid "42" gives notification id 42, while uid "" leaves 0, which later maps to 1000.
     */
    private void handleSendNotification(MethodCall methodCall, @NonNull MethodChannel.Result result, Intent intent) {
        try {
            if (mContext != null) {
                String icon = getParams(methodCall, "icon");
                String title = getParams(methodCall, "title");
                String desc = getParams(methodCall, "desc");
                int uid = 0;
                if (!TextUtils.isEmpty(getParams(methodCall, "uid"))) {
                    uid = Integer.valueOf(getParams(methodCall, "uid"));
                }
                String liveId = getParams(methodCall, "liveId");
                String deeplink = getParams(methodCall, "deeplink");
                String fakeCall = getParams(methodCall, "fakeCall");
                String liveType = getParams(methodCall, "liveType");
                String voiceOn = getParams(methodCall, "voiceOn");
                // Only "1" and "2" are calls, with a call window, ringtone and vibration; any
                // other value is a message with the normal window.
                boolean isCall = isVideo(liveType) || isAudio(liveType);
                // voiceOn only matters for messages; a call rings whatever its value.
                boolean isVoiceOn = "1".equals(voiceOn);
                // The notification is posted first, so it stays posted even if the window or sound
                // steps below throw.
                sendCustomNotification(icon, title, desc, uid, deeplink, intent, liveType);
                LaunchForegroundServiceHelper.startForegroundService(title, desc, deeplink);
                showWindow(title, desc, icon, deeplink, liveId, isCall, fakeCall, liveType);
                report(isCall, isVoiceOn);
                result.success(null);
            }
        } catch (Exception e) {
            result.error("-1", e.getMessage() != null ? e.getMessage() : "", null);
        }
    }

    /**
     * Without float permission, no window and no listener are set up. For a call, the ringtone
     * started by report can still play on ROMs where report does not check that permission, and
     * then only cancelSuspensionWindow stops it.
     */
    private void showWindow(String title, String desc, String icon, String deepLink, String liveId, boolean isCall, String fakeCall, String liveType) {
        if (!FloatPermissionUtil.checkFloatPermission(mContext)) {
            return;
        }
        // 通话类型：2 语音，1 视频
        if (isAudio(liveType)) {
            // Hang-up reports to Dart, while answer and a content tap open MainActivity with the
            // deep link; each of these ends in closeFloatWindow.
            CallNotificationWindowManager.getInstance().showNotificationWindow(mContext, title, desc, icon, deepLink, 2, new DefaultCallListener() {
                @Override
                public void onHangUp() {
                    hangUpVoiceAndVideo(liveId, fakeCall);
                }

                @Override
                public void onAnswer() {
                    answer(deepLink);
                }

                @Override
                public void onContentClick() {
                    contentClick(deepLink);
                }
            });
        } else if (isVideo(liveType)) {
            CallNotificationWindowManager.getInstance().showNotificationWindow(mContext, title, desc, icon, deepLink, 1, new DefaultCallListener() {
                @Override
                public void onHangUp() {
                    hangUpVoiceAndVideo(liveId, fakeCall);
                }

                @Override
                public void onAnswer() {
                    answer(deepLink);
                }

                @Override
                public void onContentClick() {
                    contentClick(deepLink);
                }
            });
        } else {
            // A tap opens MainActivity with the deep link. Both callbacks dismiss this window
            // themselves, because closeFloatWindow only dismisses the call window.
            NormalNotificationWindowManager.getInstance().showNotificationWindow(mContext, title, desc, icon, deepLink, new DefaultCallListener() {
                @Override
                public void onContentClick() {
                    startToMainActivity(deepLink);
                    NormalNotificationWindowManager.getInstance().dismissNotificationWindow();
                }

                @Override
                public void onDismissFloatPop() {
                    NormalNotificationWindowManager.getInstance().dismissNotificationWindow();
                }
            });
        }
    }

    /**
     * No-op CallListener, so each window listener overrides only the callbacks it uses; being an
     * inner class, it holds a reference to this plugin.
     */
    class DefaultCallListener implements CallListener {

        @Override
        public void onHangUp() {

        }

        @Override
        public void onAnswer() {

        }

        @Override
        public void onContentClick() {

        }

        @Override
        public void onDismissFloatPop() {

        }
    }

    /**
     * Dart is told first; then the ring, the vibration and the call window stop.
     */
    private void hangUpVoiceAndVideo(String liveId, String fakeCall) {
        hangUp(liveId, fakeCall);
        closeFloatWindow();
    }

    private void answer(String deepLink) {
        startToMainActivity(deepLink);
        closeFloatWindow();
    }

    private void contentClick(String deepLink) {
        startToMainActivity(deepLink);
        closeFloatWindow();
    }

    private void dismissFloatPop() {
        closeFloatWindow();
    }

    /**
     * Sends a PendingIntent with request code 0 at once instead of waiting for a tap.
     * FLAG_UPDATE_CURRENT swaps in this deep link if a matching PendingIntent with request code 0
     * already exists. A send failure is only logged, and the callers still close their window
     * afterwards.
     */
    private void startToMainActivity(String deepLink) {
        Intent intent = buildMainActivityIntent();
        intent.putExtra("cupidDeepLink", deepLink);
        try {
            PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * liveId and fakeCall are passed on exactly as showWindow received them, so Dart gets "" for
     * any key the original request lacked.
     */
    private void hangUp(String liveId, String fakeCall) {
        try {
            HashMap<String, Object> data = new HashMap<>();
            data.put("liveId", liveId);
            data.put("fakeCall", fakeCall);
            if (notificationCallbackChannel != null) {
                notificationCallbackChannel.invokeMethod("hangUpCall", data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * cancel() stops any vibration pattern, looping or not. The loop player is released and set to
     * null so the next call creates a fresh one, while mOneSoundPlayer is kept.
     */
    private void closeFloatWindow() {
        try {
            if (mVibrator != null) {
                mVibrator.cancel();
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            CallNotificationWindowManager.getInstance().dismissNotificationWindow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * TextUtils.isEmpty also covers null; for example "1" is video, while "01" or " 1" is neither
     * video nor audio.
     */
    private boolean isVideo(String liveType) {
        return !TextUtils.isEmpty(liveType) && "1".equals(liveType);
    }

    private boolean isAudio(String liveType) {
        return !TextUtils.isEmpty(liveType) && "2".equals(liveType);
    }

    /**
     * 往系统状态栏中发送通知栏消息
     *
     * @param icon     要显示的大头像的url地址
     * @param title    通知栏消息的标题
     * @param desc     通知栏消息的描述(简要内容)
     * @param uid      通知id，为0时使用默认id
     * @param deepLink 点击通知时跳转的deeplink
     * @param intent   点击通知时启动的Intent
     * @param liveType 通话类型，用于选择通知渠道
     */
    public void sendCustomNotification(String icon, String title, String desc, int uid, String deepLink, Intent intent, String liveType) {
        if (mContext != null) {
            // The notification id is the request code, so each notification still shown keeps its
            // own deep link; a new one with the same id updates it.
            intent.putExtra("cupidDeepLink", deepLink);

            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, uid == 0 ? NOTIFICATION_ID : uid, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // On Android 8 and later the channel's own settings decide sound and importance;
            // setDefaults and setPriority below apply to older versions.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    mContext, notificationChannelId(liveType));
            // When getLargeIcon returns null, the notification is posted without a large icon.
            Bitmap bitmap = BitmapUtil.getLargeIcon(mContext, icon);
            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
            }
            Notification notification = builder
                    .setSmallIcon(R.mipmap.ap_ic_launcher)
                    .setContentTitle(title)
                    .setContentText(desc)
                    .setTicker(title)
                    .setAutoCancel(true)
                    //向通知添加声音、闪灯和振动效果的最简单、最一致的方式是使用当前的用户默认设置
                    .setDefaults(Notification.DEFAULT_ALL)
                    //紧急情况下的重要通知
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis()).build();
            NotificationManagerCompat managerCompat = NotificationManagerCompat.from(mContext);
            // Uses the same id as the request code above, so posting again with the same uid
            // replaces the notification already shown.
            managerCompat.notify(uid == 0 ? NOTIFICATION_ID : uid, notification);
        }
    }

    /**
     * Calls and messages use separate channel ids, and each pair has one id for devices that
     * BuildProps reports as Xiaomi and one for all others. For example, liveType "2" on another
     * device gives "LXVideoCall", and liveType "" gives "LXMsgArrive".
     */
    private String notificationChannelId(String liveType) {
        return isVideo(liveType) || isAudio(liveType) ? BuildProps.isXiaomi() ? "107805" : "LXVideoCall" :
                BuildProps.isXiaomi() ? "107804" : "LXMsgArrive";
    }

    /**
     * 播放提示音并振动
     */
    private void report(boolean isCall, boolean isVoiceOn) {
        // Only vivo ROMs on Oreo or later require float permission for sound and vibration; other
        // devices play them even when showWindow returned early.
        if (RomUtils.checkIsVivoRom() && RomUtils.isEqualOrOverOreo()) {
            if (!FloatPermissionUtil.checkFloatPermission(mContext)) {
                return;
            }
        }
        playSoundAndVibrate(isCall, isVoiceOn);
    }

    /**
     * Vibration runs for every request, including a message whose voiceOn is not "1" and which
     * therefore plays no sound.
     */
    private void playSoundAndVibrate(boolean isCall, boolean isVoiceOn) {
        playSound(isCall, isVoiceOn);
        vibrate(isCall);
    }

    /**
     * Returns "" for a missing key, so callers can compare without null checks. A key sent with a
     * null value still returns null, and a non-string value throws ClassCastException here, which
     * handleSendNotification turns into an error reply.
     */
    private String getParams(MethodCall methodCall, String param) {
        if (methodCall.hasArgument(param)) {
            return methodCall.argument(param);
        }
        return "";
    }

    /**
     * Message chime player; it is created once and reused for every later message.
     */
    MediaPlayer mOneSoundPlayer;
    /**
     * Looping call ringtone; playLoopSound sets it and only closeFloatWindow clears it.
     */
    MediaPlayer mMediaPlayer;

    public synchronized void playSound(boolean isCall, boolean isVoiceOn) {
        if (isCall) {
            playLoopSound();
        } else {
            if (isVoiceOn) {
                playOneSound();
            }
        }
    }

    private void playLoopSound() {
        try {
            // An existing player is left as it is, so a second call while the phone is ringing
            // neither restarts the ringtone nor stacks a second one.
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
                AssetFileDescriptor assetFileDescriptor = this.mContext.getResources()
                        .openRawResourceFd(R.raw.ap_im_voice_video_phone);
                try {
                    mMediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                            assetFileDescriptor.getStartOffset(),
                            assetFileDescriptor.getLength());
                    mMediaPlayer.prepare();
                    assetFileDescriptor.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                mMediaPlayer.setVolume(1.0f, 1.0f);
                mMediaPlayer.setLooping(true);
                mMediaPlayer.start();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void playOneSound() {
        try {
            if (mOneSoundPlayer == null) {
                mOneSoundPlayer = new MediaPlayer();
                AssetFileDescriptor assetFileDescriptor = this.mContext.getResources()
                        .openRawResourceFd(R.raw.ap_im_receive_private_msg);
                try {
                    mOneSoundPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                            assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                    mOneSoundPlayer.prepare();
                    assetFileDescriptor.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // Runs for every message, not only the first: calling start() on a player whose
            // playback has completed plays the sound again from the beginning.
            mOneSoundPlayer.setVolume(1.0f, 1.0f);
            mOneSoundPlayer.setLooping(false);
            mOneSoundPlayer.start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    Vibrator mVibrator;

    public synchronized void vibrate(boolean loop) {
        try {
            if (mVibrator == null) {
                // Fetched once and cached; closeFloatWindow uses this same instance to cancel.
                mVibrator = (Vibrator) this.mContext.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (mVibrator.hasVibrator()) {
                // The first entry is the delay before vibrating, then on and off times alternate,
                // all in milliseconds: wait 900, buzz 600, pause 900, buzz 600.
                long[] pattern = {900, 600, 900, 600};
                // From API 21 on, the vibration is tagged as an alarm sound effect through
                // AudioAttributes; older versions use the plain overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_ALARM).build();
                    // Repeat index 1 loops from the second entry until cancel() is called; -1
                    // plays the pattern once.
                    if (loop) {
                        mVibrator.vibrate(pattern, 1, audioAttributes);
                    } else {
                        mVibrator.vibrate(pattern, -1, audioAttributes);
                    }
                } else {
                    if (loop) {
                        mVibrator.vibrate(pattern, 1);
                    } else {
                        mVibrator.vibrate(pattern, -1);
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onDetachedFromActivity() {

    }

    /**
     * Set only in onAttachedToEngine; hangUp sends nothing while it is null.
     */
    private MethodChannel notificationCallbackChannel;
}
