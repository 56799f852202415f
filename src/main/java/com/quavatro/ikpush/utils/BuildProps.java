package com.quavatro.ikpush.utils;

import android.os.Build;

/**
 * What kind of device this is.
 */
public final class BuildProps {
    private BuildProps() {
    }

    public static boolean isXiaomi() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
