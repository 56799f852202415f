package com.talrivan.cupid.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;

/**
 * Bitmaps for notifications and floating windows.
 */
public final class BitmapUtil {
    private BitmapUtil() {
    }

    /**
     * The avatar as a bitmap, from a local file or content uri, or null. Callers run on the main
     * thread, so a remote address is not fetched and gives null too.
     */
    public static Bitmap getLargeIcon(Context context, String icon) {
        if (TextUtils.isEmpty(icon)) {
            return null;
        }
        Uri uri = Uri.parse(icon);
        if (uri.getScheme() == null) {
            uri = Uri.fromFile(new File(icon));
        }
        if (!"file".equals(uri.getScheme()) && !"content".equals(uri.getScheme())) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
