package com.quavatro.cyvozo.file.upload.manager;

/**
 * Hears one upload; IKUploadManager calls it on the main thread.
 */
public interface UploadListener {
    void onStart();

    void onProgress(long total, long consumed);

    void onSuccess(String url, String md5);

    void onFailure(int code, String message);
}
