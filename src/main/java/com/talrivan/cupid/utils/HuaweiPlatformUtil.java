package com.talrivan.cupid.utils;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.quavatro.cyvozo.base.utils.GlobalContext;
import com.quavatro.cyvozo.logger.recorder.IKLogRecorder;

/**
 * Huawei device check, and the install track id that Huawei AppGallery keeps for this app.
 */
public final class HuaweiPlatformUtil {
    /** AppGallery's install referrer data; queried with the app's package name. */
    private static final Uri APP_GALLERY_REFERRER = Uri.parse("content://com.huawei.appmarket.commondata/item/5");
    /** Columns: referrer, click time, install time, ..., track id. */
    private static final int TRACK_ID_COLUMN = 4;

    private HuaweiPlatformUtil() {
    }

    public static boolean isSupportHuaweiPlatform() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The track id, or null when AppGallery is missing or holds none for this app. */
    public static String getMarketTrackId() {
        String packageName = GlobalContext.getAppContext().getPackageName();
        try (Cursor cursor = GlobalContext.getAppContext().getContentResolver()
                .query(APP_GALLERY_REFERRER, null, null, new String[]{packageName}, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() > TRACK_ID_COLUMN) {
                return cursor.getString(TRACK_ID_COLUMN);
            }
        } catch (RuntimeException e) {
            IKLogRecorder.w("HuaweiPlatformUtil", "AppGallery referrer query failed: " + e);
        }
        return null;
    }
}
