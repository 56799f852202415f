package com.talrivan.videocall.permission.rom;

import android.os.Build;

/**
 * Which system ROM and version the device runs.
 */
public final class RomUtils {
    private RomUtils() {
    }

    public static boolean checkIsVivoRom() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isEqualOrOverOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
