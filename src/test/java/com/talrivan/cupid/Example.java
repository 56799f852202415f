package com.talrivan.cupid;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example, no test: starts MainActivity under Robolectric and, as the Dart side, calls a few
 * channels and prints what comes back. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        Dart dart = Dart.start();
        print(dart, "logger", "getPlatformVersion", null);
        print(dart, "com.talrivan.cupid/account", "checkIsChineseCharacter", Collections.singletonMap("content", "你好"));
        print(dart, "com.talrivan.cupid/trace_plugin", "dumpTraceEvent", null);
        print(dart, "com.talrivan.cupid/trace_plugin", "dumpHotStartStatus", null);
        print(dart, "plugins.yitaorelian.com/device", "getScreenWidth", null);
        print(dart, "plugins.yitaorelian.com/webview", "canLaunch", Collections.singletonMap("url", "https://h5.example/"));
        print(dart, "com.talrivan.cupid/talrivan_push", "getPlatformVersion", null);
    }

    private static void print(Dart dart, String channel, String method, Object arguments) {
        Dart.Answer answer = dart.call(channel, method, arguments);
        System.out.println(channel + " " + method + " -> " + (answer.errorCode != null
                ? "error " + answer.errorCode + " " + answer.errorMessage : answer.value));
    }
}
