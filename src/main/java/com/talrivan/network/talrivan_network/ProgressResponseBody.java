/*
 * source() wraps the original source once and counts the bytes of every read. After each read it
 * calls the listener's update with the total, the remaining bytes, the fraction read and the bytes
 * per second. A read that throws goes to onFailure first and is then rethrown.
 */
package com.talrivan.network.talrivan_network;

import com.quavatro.cyvozo.network.http.ProgressListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * A response body that tells its listener how much of it has been read.
 */
class ProgressResponseBody extends ResponseBody {
    private final ResponseBody responseBody;
    private final ProgressListener progressListener;
    /**
     * Built on the first source() call and reused afterwards, so the byte count is not reset.
     */
    private BufferedSource bufferedSource;

    ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
        this.responseBody = responseBody;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(new ForwardingSource(responseBody.source()) {
                private final long start = System.nanoTime();
                private long read;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long count;
                    try {
                        count = super.read(sink, byteCount);
                    } catch (IOException e) {
                        progressListener.onFailure(null, e);
                        throw e;
                    }
                    // End of stream (-1) adds nothing, though update still runs.
                    if (count != -1) {
                        read += count;
                    }
                    long total = contentLength();
                    // Clamped to 1 ms so that a read right after the start does not divide by
                    // zero. Example: a total of 2000 with 500 read after 250 ms gives remaining
                    // 1500, fraction 0.25 and 2000 bytes per second; an unknown total (-1) gives
                    // -1 for both remaining and fraction.
                    long millis = Math.max(1, (System.nanoTime() - start) / 1000000);
                    progressListener.update(total, total < 0 ? -1 : total - read,
                            total > 0 ? read * 1f / total : -1, read * 1000 / millis);
                    return count;
                }
            });
        }
        return bufferedSource;
    }
}
