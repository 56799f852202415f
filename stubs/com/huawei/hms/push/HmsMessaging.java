package com.huawei.hms.push;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Huawei HMS Push Kit's HmsMessaging (the vendor push service is not rebuilt).
 * Only records whether automatic token fetching is on; the token itself reaches the app's
 * HMS service through onNewToken, as the vendor delivers it.
 */
public class HmsMessaging {
    private static HmsMessaging sInstance;
    private boolean autoInitEnabled;

    private HmsMessaging() {
    }

    public static synchronized HmsMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HmsMessaging();
        }
        return sInstance;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
        Log.i("HmsMessaging", "auto init " + enabled);
    }
}
