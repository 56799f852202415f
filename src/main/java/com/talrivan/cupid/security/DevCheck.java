package com.talrivan.cupid.security;

import android.content.Context;
import android.provider.Settings;

/**
 * Whether developer options and USB debugging are switched on, from the system settings.
 */
public final class DevCheck {
    private DevCheck() {
    }

    public static boolean checkDevelopment(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }

    public static boolean checkAdb(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
    }
}
