package com.quavatro.cyvozo.network.http;

import okhttp3.Call;

/**
 * Hears how far the transfer of a body has gone.
 */
public interface ProgressListener {
    /**
     * @param totalBytes     the body's length, -1 when unknown
     * @param remainingBytes bytes still to come (when the length is known)
     * @param progress       0 to 1 (when the length is known, else -1)
     * @param speed          bytes per second so far
     */
    void update(long totalBytes, long remainingBytes, float progress, long speed);

    /**
     * The transfer failed; call is null when the failure came while reading the body.
     */
    void onFailure(Call call, Throwable t);
}
