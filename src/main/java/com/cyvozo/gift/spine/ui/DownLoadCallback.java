package com.cyvozo.gift.spine.ui;

import java.io.File;

/**
 * Hears how a download to a file goes.
 */
public interface DownLoadCallback {
    void downLoadFinish(File file);

    /** progress is in percent */
    void downLoadProgress(int progress, File file);

    /** code is the HTTP status, or -1 when the request or the write failed */
    void downLoadFailed(int code, File file);
}
