package io.rong.common.fwlog;

import android.util.Log;

/**
 * Stand-in for RongCloud's FwLog (its framework log): writes tagged key-value lines to the
 * Android log.
 */
public class FwLog {
    public enum LogTag {
        L_PUSH_CONFIG_REGISTER_T
    }

    public static Param param(String key, Object value) {
        return new Param().add(key, value);
    }

    public static void info(LogTag tag, Param param) {
        Log.i("FwLog", tag + " " + param.text);
    }

    public static class Param {
        private final StringBuilder text = new StringBuilder();

        public Param add(String key, Object value) {
            text.append(key).append('=').append(value).append(' ');
            return this;
        }
    }
}
