/*
 * Wraps android.util.Log for three levels. All three are gated by one mutable flag in a shared
 * config object, so turning showLog off silences d, i and e together.
 */
package com.quavatro.cyvozo.logger;

import android.util.Log;

/**
 * Debug log: writes to the Android log while the logger config's showLog is on.
 */
public final class IKLog {
    public static final class LoggerConfig {
        /**
         * Volatile so that a change made on one thread applies at once to logging on every other
         * thread. Logging is on by default.
         */
        public volatile boolean showLog = true;
    }

    private static final LoggerConfig sConfig = new LoggerConfig();

    private IKLog() {
    }

    public static LoggerConfig getLoggerConfig() {
        return sConfig;
    }

    public static void d(String tag, String message) {
        if (sConfig.showLog) {
            // String.valueOf turns a null message into the text "null" before it reaches Log.
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void i(String tag, String message) {
        if (sConfig.showLog) {
            Log.i(tag, String.valueOf(message));
        }
    }

    public static void e(String tag, String message) {
        if (sConfig.showLog) {
            Log.e(tag, String.valueOf(message));
        }
    }
}
