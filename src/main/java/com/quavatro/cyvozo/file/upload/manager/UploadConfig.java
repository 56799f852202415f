package com.quavatro.cyvozo.file.upload.manager;

/**
 * Where IKUploadManager sends files: the upload server's URL.
 */
public class UploadConfig {
    private final String serverUrl;

    public UploadConfig(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
