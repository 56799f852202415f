/*
 * Sends local files to the upload server in config as multipart POSTs, through a process-wide
 * singleton that init must configure first. An upload is checked on the calling thread, then
 * enqueued on the shared OkHttp client. The answer is parsed on OkHttp's callback thread, and the
 * file's MD5 is computed there too. Progress, success and failure are each posted through a
 * main-looper Handler, so the listener is called on the main thread. The body class reports bytes
 * as they leave the file, and it uses the manager's handler, which is why it is an inner class.
 */
package com.quavatro.cyvozo.file.upload.manager;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavatro.cyvozo.network.http.OkHttpClientManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Uploads files to the upload server that the config names: a multipart POST with the fields
 * "type", "opt" and "file". The server answers JSON {"url": ...}, the file's address; the listener
 * gets the progress of the sending, then that url and the file's MD5, or a failure: -1 not
 * initialised, -2 no such file, -3 network error, -4 an answer without url, else the HTTP status.
 */
public class IKUploadManager {
    private static final IKUploadManager INSTANCE = new IKUploadManager();
    private static final MediaType STREAM = MediaType.parse("application/octet-stream");

    /**
     * Bound to the main looper, so every posted callback runs on the main thread whatever thread
     * posts it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so that a config set by init on one thread is seen by uploads started on another.
     * It stays null until init, which gives failure -1.
     */
    private volatile UploadConfig config;

    public static IKUploadManager getInstance() {
        return INSTANCE;
    }

    public void init(UploadConfig uploadConfig) {
        config = uploadConfig;
    }

    public void uploadResourceWithTypeAndOpt(String type, String filePath, String opt, final UploadListener listener) {
        final File file = new File(filePath);
        // onStart runs directly on the calling thread before any check. Failures are posted, so
        // they always arrive after onStart has returned.
        listener.onStart();
        if (config == null) {
            fail(listener, -1, "upload not initialised");
            return;
        }
        // isFile is false both for a missing path and for a directory, and both cases give -2.
        if (!file.isFile()) {
            fail(listener, -2, "no such file: " + filePath);
            return;
        }
        // String.valueOf sends a null type as the text "null", while a null opt becomes an empty
        // field.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("type", String.valueOf(type))
                .addFormDataPart("opt", opt == null ? "" : opt)
                .addFormDataPart("file", file.getName(), new FileBody(file, listener))
                .build();
        Request request = new Request.Builder().url(config.getServerUrl()).post(body).build();
        // enqueue returns at once; the callbacks below run on OkHttp's threads, not the caller's.
        OkHttpClientManager.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures such as DNS, connection or timeout errors give -3. A null
                // exception message is sent as "null".
                fail(listener, -3, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The finally block closes the response on every path, the early returns included.
                try {
                    if (!response.isSuccessful()) {
                        fail(listener, response.code(), response.message());
                        return;
                    }
                    // A body that is not a JSON object makes the parser or getAsJsonObject throw,
                    // and the catch turns that into -4.
                    JsonObject answer = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    // A "url" value that is not a string-like primitive makes getAsString throw,
                    // which also ends in -4.
                    final String url = answer.has("url") ? answer.get("url").getAsString() : null;
                    if (url == null) {
                        fail(listener, -4, "no url in the answer");
                        return;
                    }
                    // The hash is computed from the local file on this background thread after the
                    // server has answered. A read failure here also ends in -4.
                    final String md5 = md5(file);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(url, md5);
                        }
                    });
                } catch (Exception e) {
                    fail(listener, -4, String.valueOf(e.getMessage()));
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Posts to the main thread, so failures are delivered on the same thread as successes.
     */
    private void fail(final UploadListener listener, final int code, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(code, message);
            }
        });
    }

    private static String md5(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        }
        // Signum 1 reads the digest as a positive number. %032x pads it back to 32 digits, because
        // a digest that begins with 0x00 would otherwise print fewer.
        return String.format("%032x", new BigInteger(1, digest.digest()));
    }

    /**
     * The file's bytes, telling the listener after each chunk sent.
     */
    private final class FileBody extends RequestBody {
        private final File file;
        private final UploadListener listener;

        FileBody(File file, UploadListener listener) {
            this.file = file;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return STREAM;
        }

        @Override
        public long contentLength() {
            // A known length lets OkHttp size the multipart request instead of streaming it with
            // an unknown length.
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The total is read once, at the time of sending, and reported with every progress
            // callback.
            final long total = contentLength();
            try (Source source = Okio.source(file)) {
                long sent = 0;
                long count;
                // Up to 8192 bytes go from the file straight into the sink's buffer. emit then
                // pushes complete buffered data on to the underlying sink, so progress follows
                // bytes handed on rather than bytes sitting in the buffer.
                while ((count = source.read(sink.getBuffer(), 8192)) != -1) {
                    sink.emit();
                    sent += count;
                    // A fresh final copy is needed because sent keeps changing while each posted
                    // Runnable must report the value at its own chunk.
                    final long consumed = sent;
                    // One post per chunk. For example, a 20000-byte file read as 8192, 8192 and
                    // 3616 bytes reports consumed 8192, 16384 and 20000.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(total, consumed);
                        }
                    });
                }
            }
        }
    }
}
