/*
 * Static helpers for a bundle's files. zipToFile unpacks a zip archive one entry at a time into a
 * directory and rebuilds its folder tree. delete removes a file, or a whole directory tree from
 * the bottom up.
 */
package com.cyvozo.gift.spine.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class GiftFileUtils {
    private GiftFileUtils() {
    }

    /** Unzips the archive into the directory, keeping its folders. */
    public static void zipToFile(String zipPath, String dirPath) throws IOException {
        File dir = new File(dirPath);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            byte[] buffer = new byte[8192];
            // getNextEntry returns null after the last entry. Each read in the inner loop stops at
            // the end of the current entry, so the two loops together walk the archive exactly
            // once.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // An archive can list a file without a separate entry for its folder, so the
                // parent folders are created before the file is opened for writing.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = zip.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }

    /** Deletes the file, or the directory with all it holds. */
    public static void delete(File file) {
        // listFiles gives null for a plain file, which ends the recursion there. Children go first
        // because a directory can only be deleted once it is empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
