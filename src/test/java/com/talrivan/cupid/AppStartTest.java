/*
 * Starts the app under Robolectric and checks, from the Dart side of the channels, what the native
 * side registers and answers. Most tests begin with Dart.start() and then use its messenger, call,
 * listen and activity to drive the plugins; the launcher test builds LauncherActivity directly.
 * Several tests also check side effects: started intents, stored values and log lines.
 */
package com.talrivan.cupid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.talrivan.cupid.push.PushLinkExtractor;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.UserInfoPlugin;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainActivityStartsWithThePluginsRegistered() {
        Dart dart = Dart.start();
        for (String channel : new String[]{"com.talrivan.cupid/common", "plugins.yitaorelian.com/device",
                "host_lifecycle/event", "com.talrivan.cupid/huawei_market_channel", "com.talrivan.cupid/hume",
                "com.talrivan.cupid/notification", "com.talrivan.cupid/trace_plugin", "com.talrivan.cupid/account",
                "plugins.yitaorelian.com/webview", "talrivan_network", "logger",
                "com.talrivan.cupid/method_talrivan_videocall_permissions", "com.talrivan.cupid/videogift",
                "spine.texture", "com.talrivan.cupid/talrivan_push", "idcard_detector", PushLinkExtractor.CHANNEL}) {
            // The channel name is the assertion message, so a failure names the missing handler.
            assertTrue(channel, dart.messenger.hasPlatformHandler(channel));
        }
    }

    @Test
    public void launcherOpensMainActivityWithItsExtras() {
        Intent intent = new Intent().putExtra("cupidDeepLink", "cupid://room/1");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        // Takes the first intent the launcher started from Robolectric's queue of started
        // activities.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("cupid://room/1", started.getStringExtra("cupidDeepLink"));
        // The launcher closes itself after handing the intent on.
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void callPhoneOpensTheDialerOnlyForANumber() {
        Dart dart = Dart.start();
        Dart.Answer answer = dart.call("com.talrivan.cupid/common", "callPhone", Collections.singletonMap("phoneNumber", "10086"));
        assertTrue(answer.answered);
        // A successful dial is answered with null.
        assertNull(answer.value);
        Intent dial = shadowOf(dart.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        assertTrue(dart.call("com.talrivan.cupid/common", "callPhone", Collections.singletonMap("phoneNumber", "")).answered);
        // getNextStartedActivity removed the earlier dial from the queue, so null here shows that
        // the empty number was answered without starting anything.
        assertNull(shadowOf(dart.activity()).getNextStartedActivity());

        // A configuration change: the going activity dials nothing, the new one does.
        FlutterEngine engine = dart.activity().getFlutterEngine();
        engine.detachFromActivityForConfigChanges();
        dart.call("com.talrivan.cupid/common", "callPhone", Collections.singletonMap("phoneNumber", "10086"));
        // With the activity detached for the configuration change, the call starts nothing on the
        // old activity.
        assertNull(shadowOf(dart.activity()).getNextStartedActivity());
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Attaching after a config-change detach makes Flutter send the reattach callback, so the
        // plugin now starts activities from next.
        engine.attachToActivity(next, next.getLifecycle());
        dart.call("com.talrivan.cupid/common", "callPhone", Collections.singletonMap("phoneNumber", "10086"));
        assertEquals("tel:10086", shadowOf(next).getNextStartedActivity().getDataString());
    }

    @Test
    public void lifecycleListenerHearsAttachedThenDetached() {
        Dart dart = Dart.start();
        List<Object> events = dart.listen("host_lifecycle/event");
        assertEquals(Collections.singletonList("attached"), events);
        // Pausing, stopping and destroying must add exactly one detached event after attached.
        dart.controller.pause().stop().destroy();
        assertEquals(List.of("attached", "detached"), events);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void traceAnswersTheRecordedStart() {
        Dart dart = Dart.start();
        List<Map<String, Object>> trace = (List<Map<String, Object>>) dart.call("com.talrivan.cupid/trace_plugin", "dumpTraceEvent", null).value;
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> event : trace) {
            names.add(event.get("name"));
            // Every recorded event ends at or after its begin.
            assertTrue((Long) event.get("end") >= (Long) event.get("begin"));
        }
        assertTrue(names.contains("Application.onCreate"));
        assertTrue(names.contains("MainActivity.onCreate"));
        // The first event's begin must equal the first-event begin time that the plugin reports.
        assertEquals(trace.get(0).get("begin"), dart.call("com.talrivan.cupid/trace_plugin", "dumpFirstEventBeginTime", null).value);

        Dart second = Dart.start();
        // A second start in the same process is reported as a hot start.
        assertEquals(true, second.call("com.talrivan.cupid/trace_plugin", "dumpHotStartStatus", null).value);
    }

    @Test
    public void accountStoresUidAndTestEnvAndChecksChineseText() {
        Dart dart = Dart.start();
        dart.call("com.talrivan.cupid/account", "setUid", Collections.singletonMap("uid", "9527"));
        // Clearing the uid in memory checks that getUid with a context still gives 9527, the value
        // setUid kept.
        UserInfoPlugin.setUid("");
        assertEquals("9527", UserInfoPlugin.getUid(RuntimeEnvironment.getApplication()));

        dart.call("com.talrivan.cupid/account", "isTestEnv", Collections.singletonMap("isTestEnv", false));
        assertFalse(UserInfoPlugin.getIsTestEnv(RuntimeEnvironment.getApplication()));

        // Only text made wholly of Chinese characters passes; the trailing ! makes it false.
        assertEquals(true, dart.call("com.talrivan.cupid/account", "checkIsChineseCharacter", Collections.singletonMap("content", "你好")).value);
        assertEquals(false, dart.call("com.talrivan.cupid/account", "checkIsChineseCharacter", Collections.singletonMap("content", "你好!")).value);
    }

    @Test
    public void loggerRecordsAtTheLevelAndAnswersThePlatform() {
        Dart dart = Dart.start();
        Map<String, Object> args = new HashMap<>();
        // Level 2 is expected to come out as Log.WARN under the tag Flutter-Cupid.
        args.put("level", 2);
        args.put("log", "from dart");
        assertTrue(dart.call("logger", "log", args).answered);
        // waitFor allows the log line to appear after the call has been answered.
        assertTrue(Dart.waitFor(() -> ShadowLog.getLogsForTag("Flutter-Cupid").stream()
                .anyMatch(line -> line.type == Log.WARN && "from dart".equals(line.msg))));
        assertEquals("Android " + Build.VERSION.RELEASE, dart.call("logger", "getPlatformVersion", null).value);
        // Unknown methods are answered with notImplemented.
        assertTrue(dart.call("logger", "nope", null).notImplemented);
    }
}
