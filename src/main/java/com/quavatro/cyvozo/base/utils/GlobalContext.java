package com.quavatro.cyvozo.base.utils;

import android.content.Context;

/**
 * The application context, set once by the Application at start.
 */
public final class GlobalContext {
    private static Context sAppContext;

    private GlobalContext() {
    }

    public static void setAppContext(Context context) {
        sAppContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
