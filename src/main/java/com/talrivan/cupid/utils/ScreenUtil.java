/*
 * Each call reads the default display's real size, system bar areas included, for the width and
 * height getters.
 */
package com.talrivan.cupid.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * The size of the device's screen in pixels, system bars included.
 */
public final class ScreenUtil {
    private ScreenUtil() {
    }

    public static int getScreenWidth(Context context) {
        return getRealSize(context).x;
    }

    public static int getScreenHeight(Context context) {
        return getRealSize(context).y;
    }

    private static Point getRealSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // getRealSize does not subtract system bars the way getSize does; a new Point per call
        // keeps callers apart.
        windowManager.getDefaultDisplay().getRealSize(size);
        return size;
    }
}
