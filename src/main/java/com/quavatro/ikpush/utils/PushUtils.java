/*
 * Static helpers for push setup. One tells whether the running process is the package-named main
 * process by finding its own pid in the running process list. The other reads the application's
 * manifest meta-data bundle.
 */
package com.quavatro.ikpush.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;

import java.util.List;

public final class PushUtils {
    private PushUtils() {
    }

    /**
     * Whether this process is the app's main process (named after the package).
     */
    public static boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager and a null process list both answer false rather than
        // throwing.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        int pid = Process.myPid();
        // Only the entry with our pid decides; a secondary process such as package:remote has
        // another name and gives false, as does a pid not found.
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == pid) {
                return context.getPackageName().equals(info.processName);
            }
        }
        return false;
    }

    /**
     * The application's manifest meta-data, or null without any.
     */
    public static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup returns null, the same answer as an app without meta-data.
            return null;
        }
    }
}
