package com.quavatro.cyvozo.logger.recorder;

import android.util.Log;

/**
 * Records lines at their level, whether or not the debug log is shown.
 */
public final class IKLogRecorder {
    private IKLogRecorder() {
    }

    public static void d(String tag, String message) {
        Log.println(Log.DEBUG, tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        Log.println(Log.INFO, tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        Log.println(Log.WARN, tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.println(Log.ERROR, tag, String.valueOf(message));
    }
}
