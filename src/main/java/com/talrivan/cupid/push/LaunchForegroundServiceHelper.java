/*
 * Packs title, desc and deeplink into an intent under the keys LaunchForegroundService reads back
 * and starts the service in the foreground. It uses the application context from GlobalContext,
 * which must be set before the first call.
 */
package com.talrivan.cupid.push;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quavatro.cyvozo.base.utils.GlobalContext;

/**
 * Starts LaunchForegroundService, which keeps the app in the foreground while a notification
 * waits for the user.
 */
public final class LaunchForegroundServiceHelper {
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_DESC = "desc";
    static final String EXTRA_DEEPLINK = "deeplink";

    private LaunchForegroundServiceHelper() {
    }

    public static void startForegroundService(String title, String desc, String deeplink) {
        Context context = GlobalContext.getAppContext();
        Intent intent = new Intent(context, LaunchForegroundService.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_DESC, desc)
                .putExtra(EXTRA_DEEPLINK, deeplink);
        // ContextCompat uses startForegroundService on Android O and later and plain startService
        // before that.
        ContextCompat.startForegroundService(context, intent);
    }
}
