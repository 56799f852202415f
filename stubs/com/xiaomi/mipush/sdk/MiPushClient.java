package com.xiaomi.mipush.sdk;

import android.content.Context;

/**
 * Stand-in for the Xiaomi push SDK's MiPushClient (the vendor service is not rebuilt): it keeps
 * the app's reg id once the vendor has delivered a successful register result.
 */
public class MiPushClient {
    private static final String PREFS = "mipush";

    public static void registerPush(Context context, String appId, String appKey) {
        Logger.log("registerPush appId=" + appId);
    }

    public static String getRegId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("regId", null);
    }

    static void saveRegId(Context context, String regId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("regId", regId).apply();
    }
}
