/*
 * Streams an HTTP GET body into a file through the shared OkHttp client. It reports percent
 * progress while writing, then either finish or failure, all on the thread that called download.
 */
package com.quavatro.cyvozo.base.utils.io;

import com.cyvozo.gift.spine.ui.DownLoadCallback;
import com.quavatro.cyvozo.network.http.OkHttpClientManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a URL to a file on the calling thread and tells the callback how it went.
 */
public final class DownloadManager {
    private DownloadManager() {
    }

    /**
     * Blocks until the whole body is written or the transfer fails. Exactly one of downLoadFinish
     * or downLoadFailed is called.
     */
    public static void download(String url, File file, DownLoadCallback callback) {
        try (Response response = OkHttpClientManager.getClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // A non-2xx status reports that status and returns before the file is opened, so an
            // existing file is left untouched.
            if (!response.isSuccessful()) {
                callback.downLoadFailed(response.code(), file);
                return;
            }
            ResponseBody body = response.body();
            // contentLength is -1 when the server sends no length; in that case the progress
            // callbacks are skipped and only the finish callback arrives.
            long total = body.contentLength();
            long done = 0;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // done is multiplied in long arithmetic before dividing. For example, 4096 of
                    // 16384 bytes gives 25. Several chunks can report the same percent.
                    if (total > 0) callback.downLoadProgress((int) (done * 100 / total), file);
                }
            }
            // Runs after the streams are closed, so the file is complete when the callback sees
            // it.
            callback.downLoadFinish(file);
        } catch (IOException e) {
            // A partial file would later pass for a finished download.
            file.delete();
            callback.downLoadFailed(-1, file);
        }
    }
}
