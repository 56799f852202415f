package io.rong.common.rlog;

import android.util.Log;

/**
 * Stand-in for RongCloud's RLog: writes to the Android log.
 */
public class RLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
