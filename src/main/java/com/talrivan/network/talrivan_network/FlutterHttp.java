/*
 * Runs HTTP calls requested from Flutter through OkHttp. Each public request method posts a task
 * to one background HandlerThread, which builds the Request, records any per-request timeouts and
 * enqueues the call with the caller's Callback. Those timeouts pass through the static
 * sTimeoutRequestMap, keyed by the request's URL string: applyRequestTimeout writes an entry
 * before enqueueing, and DynamicTimeoutInterceptor removes it and applies it to the chain.
 * download uses a derived client that carries that interceptor, saves the body to a file and
 * answers a MethodChannel.Result itself. handleFailedResponse maps transport errors to numbered
 * Flutter errors and counts connection failures.
 */
package com.talrivan.network.talrivan_network;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.quavatro.cyvozo.base.utils.concurrent.ThreadPools;
import com.quavatro.cyvozo.base.utils.guava.Supplier;
import com.quavatro.cyvozo.base.utils.guava.Suppliers;
import com.quavatro.cyvozo.ikdnsoptimize.adapter.DnsOptimizeAdapter;
import com.quavatro.cyvozo.json.Jsons;
import com.quavatro.cyvozo.logger.IKLog;
import com.quavatro.cyvozo.network.http.OkHttpClientManager;
import com.quavatro.cyvozo.network.http.ProgressListener;
import com.quavatro.cyvozo.network.http.SSLFactory;
import com.tencent.mars.xlog.Xlog;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class FlutterHttp {
    /**
     * Content type for Map bodies serialized with Jsons; byte arrays and files are sent with
     * STREAM instead.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType STREAM = MediaType.parse("application/octet-stream; charset=utf-8");

    /**
     * Counts failures that handleFailedResponse classifies as -1, -2 or -3. It is only increased,
     * inside that synchronized method, and once it is above 3 DNS optimization is switched off.
     */
    private static int sErrorCount = 0;
    /**
     * Read inside the supplier's get(), so a change made after a builder has been produced does
     * not alter that builder's proxy setting.
     */
    private static boolean sIsDebug = false;

    /**
     * 默认请求客户端创建配置
     */
    public static final Supplier<OkHttpClient.Builder> DEFAULT_CLIENT_BUILDER_SUPPLIER = Suppliers.synchronizedSupplier(Suppliers.memoize(new Supplier<OkHttpClient.Builder>() {
        // Builds a client builder with the shared SSL socket factory and trust manager and a
        // dispatcher over the shared IO pool. Its default timeouts are 10 s to connect and 20 s to
        // read and write. DynamicTimeoutInterceptor is added before the logging interceptor, so it
        // runs first. The logging field is declared below this supplier but has been assigned by
        // the time get() runs after class initialization.
        @Override
        public OkHttpClient.Builder get() {

            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .sslSocketFactory(SSLFactory.sslContext.getSocketFactory(), SSLFactory.trustManager)
                    .dispatcher(new Dispatcher(ThreadPools.IO_THREAD_POOL.get()))
                    .connectTimeout(10000, TimeUnit.MILLISECONDS)
                    .readTimeout(20000, TimeUnit.MILLISECONDS)
                    .writeTimeout(20000, TimeUnit.MILLISECONDS)
                    .addInterceptor(new DynamicTimeoutInterceptor())
                    .addInterceptor(logging);
            // Outside debug mode every URI is answered with Proxy.NO_PROXY, so any proxy
            // configured on the device is bypassed; in debug mode OkHttp's default proxy selection
            // applies.
            if (!sIsDebug) {
                builder.proxySelector(new ProxySelector() {
                    @Override
                    public List<Proxy> select(URI uri) {
                        return Collections.singletonList(Proxy.NO_PROXY);
                    }

                    // Nothing to record, because with NO_PROXY there is no proxy to mark as
                    // failed.
                    @Override
                    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                    }
                });
            }
            return builder;
        }
    }));
    /**
     * Sends OkHttp log lines to IKLog. The static block below sets Level.NONE, so nothing is
     * printed unless the level is raised elsewhere.
     */
    private static final HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
        @Override
        public void log(String message) {
            IKLog.i("okhttp:%s", message);
        }
    });


    static {
        logging.level(HttpLoggingInterceptor.Level.NONE);
    }

    /**
     * 设置Debug
     *
     * @param isDebug
     */
    public static void setDebug(boolean isDebug) {
        sIsDebug = isDebug;
    }

    /**
     * 设置日志是否开启
     *
     * @param isEnable
     */
    public static void setLogEnable(boolean isEnable) {
        // Writes the flag into the IKLog config, then copies that config value into the Xlog
        // console switch, so both follow one setting.
        IKLog.getLoggerConfig().showLog = isEnable;
        Xlog.setConsoleLogOpen(IKLog.getLoggerConfig().showLog);
    }

    /**
     * 请求超时管理，flutter端可为单个请求自定义超时时间
     *
     * @see #post(String, Object, Map, Map, Callback, int, int, int)
     * @see #get(String, Map, Map, Callback, int, int, int)
     * @see #put(String, Map, Map, Map, Callback, int, int, int)
     * @see #upload(String, String, Map, Map, Callback, int, int, int)
     */
    private static final Map<String, RequestTimeout> sTimeoutRequestMap = new ConcurrentHashMap<>();

    /**
     * Holds three millisecond timeouts for one request. A value of 0 or less leaves the chain's
     * current timeout for that phase. The constructor takes connect, write, read in that order.
     */
    private static class RequestTimeout {
        private final int mConnectTimeout;
        private final int mWriteTimeout;
        private final int mReadTimeout;

        RequestTimeout(int connectTimeout, int writeTimeout, int readTimeout) {
            mConnectTimeout = connectTimeout;
            mWriteTimeout = writeTimeout;
            mReadTimeout = readTimeout;
        }

        int getConnectTimeout() {
            return mConnectTimeout;
        }

        int getWriteTimeout() {
            return mWriteTimeout;
        }

        int getReadTimeout() {
            return mReadTimeout;
        }

        @Override
        public String toString() {
            return "RequestTimeout{" +
                    "mConnectTimeout=" + mConnectTimeout +
                    ", mWriteTimeout=" + mWriteTimeout +
                    ", mReadTimeout=" + mReadTimeout +
                    '}';
        }
    }

    /**
     * Application interceptor that applies and consumes a per-URL timeout entry. It acts only in
     * clients built with it: the default builder above and newProgressClient.
     */
    private static class DynamicTimeoutInterceptor implements Interceptor {

        private static final String TAG = "DynamicTimeoutIntercept";

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String url = request.url().toString();
            if (sTimeoutRequestMap.containsKey(url)) {
                try {
                    // remove rather than get makes each entry apply to one call only. The null
                    // check covers another thread removing the same key between containsKey and
                    // remove.
                    RequestTimeout timeout = sTimeoutRequestMap.remove(url);
                    if (timeout != null) {
                        Log.i(TAG, String.format("DynamicTimeoutInterceptor intercept: url = %s, timeout = %s", url, timeout.toString()));
                        // Example: RequestTimeout(5000, 0, 0) changes only the connect timeout to
                        // 5 s and keeps the chain's read and write timeouts.
                        if (timeout.getConnectTimeout() > 0) {
                            chain = chain.withConnectTimeout(timeout.getConnectTimeout(), TimeUnit.MILLISECONDS);
                        }
                        if (timeout.getReadTimeout() > 0) {
                            chain = chain.withReadTimeout(timeout.getReadTimeout(), TimeUnit.MILLISECONDS);
                        }
                        if (timeout.getWriteTimeout() > 0) {
                            chain = chain.withWriteTimeout(timeout.getWriteTimeout(), TimeUnit.MILLISECONDS);
                        }
                    }
                } catch (Exception e) {
                    // A failure while applying the entry is logged, and the request still proceeds
                    // with the chain's timeouts.
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }

            // The request itself is unchanged; only the chain's timeouts may differ.
            return chain.proceed(request);
        }
    }

    /**
     * A single background looper. Request building and timeout registration run here in posting
     * order, away from the thread that called into FlutterHttp.
     */
    private static final Handler sHandler;

    static {
        HandlerThread t = new HandlerThread("FlutterHttp");
        t.start();
        sHandler = new Handler(t.getLooper());
    }

    /**
     * Get请求
     *
     * @param requestUrl     请求路径
     * @param headers        头部信息
     * @param queryParams    请求参数，拼接在Url中
     * @param callback       请求回调
     * @param connectTimeout 连接超时，为0忽略
     * @param readTimeout    读超时，为0忽略
     * @param writeTimeout   写超时，为0忽略
     */
    public static void get(final String requestUrl, final Map<String, ?> headers, final Map<String, ?> queryParams,
                           final Callback callback, final int connectTimeout, final int readTimeout, final int writeTimeout) {
        // Returns at once; OkHttp later invokes the Callback on one of its dispatcher threads.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                // queryParams is read here on the handler thread; post, put and upload copy it on
                // the calling thread first.
                String url = UrlUtils.buildGetUrl(requestUrl, queryParams, "");
                Request.Builder builder = new Request.Builder().url(url).headers(trans2Headers(headers));
                Request request = builder.get().build();
                // Registered after build and before enqueue, so the entry already exists when the
                // interceptor looks for it.
                applyRequestTimeout(request, connectTimeout, readTimeout, writeTimeout);
                getClient().newCall(request).enqueue(callback);
            }
        });
    }

    /**
     * Post 请求 可上传文件
     *
     * @param requestUrl     请求路径
     * @param body           请求体
     * @param queryParams    请求参数
     * @param headers        请求头
     * @param callback       回调
     * @param connectTimeout 连接超时，为0忽略
     * @param readTimeout    读超时，为0忽略
     * @param writeTimeout   写超时，为0忽略
     */
    public static void post(final String requestUrl, final Object body, final Map<String, ?> queryParams,
                            final Map<String, ?> headers, final Callback callback, final int connectTimeout, final int readTimeout, final int writeTimeout) {

        // Snapshots queryParams on the calling thread. ConcurrentHashMap rejects null keys and
        // values, so such entries throw NullPointerException here.
        final ConcurrentHashMap finalConcurrentHashMap = convertConcurrentHashMap(queryParams);
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestBody requestBody;
                // 字节数组按二进制流上传，否则按json提交
                if (body instanceof byte[]){
                    requestBody = RequestBody.create(STREAM, (byte[]) body);
                }else {
                    // Any body that is not a byte[] must be a Map; otherwise this cast throws
                    // ClassCastException on the handler thread.
                    requestBody = RequestBody.create(JSON, toJson((Map<String, ?>) body));
                }

                Request request = new Request.Builder()
                        .url(UrlUtils.buildPostUrl(requestUrl, finalConcurrentHashMap, ""))
                        .post(requestBody).headers(trans2Headers(headers)).build();
                applyRequestTimeout(request, connectTimeout, readTimeout, writeTimeout);

                getClient().newCall(request).enqueue(callback);
            }
        });
    }

    /**
     * Put请求
     *
     * @param requestUrl     请求路径
     * @param body           请求体
     * @param queryParams    请求参数
     * @param headers        请求头部
     * @param callback       回调
     * @param connectTimeout 连接超时，为0忽略
     * @param readTimeout    读超时，为0忽略
     * @param writeTimeout   写超时，为0忽略
     */
    public static void put(final String requestUrl, final Map<String, ?> body, final Map<String, ?> queryParams,
                           final Map<String, ?> headers, final Callback callback, final int connectTimeout, final int readTimeout, final int writeTimeout) {

        final ConcurrentHashMap finalConcurrentHashMap = convertConcurrentHashMap(queryParams);
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Request.Builder builder = new Request.Builder().url(UrlUtils.buildPostUrl(requestUrl, finalConcurrentHashMap, ""));
                // PUT always sends its Map body as JSON.
                Request request = builder.put(RequestBody.create(JSON, toJson(body))).headers(trans2Headers(headers)).build();
                applyRequestTimeout(request, connectTimeout, readTimeout, writeTimeout);

                getClient().newCall(request).enqueue(callback);
            }
        });
    }

    /**
     * 上传文件
     *
     * @param requestUrl     请求路径
     * @param filePath       文件路径
     * @param queryParams    请求参数
     * @param headers        请求头部
     * @param callback       回调
     * @param connectTimeout 连接超时，为0忽略
     * @param readTimeout    读超时，为0忽略
     * @param writeTimeout   写超时，为0忽略
     */
    public static void upload(final String requestUrl, final String filePath, final Map<String, ?> queryParams,
                              final Map<String, ?> headers, final Callback callback, final int connectTimeout, final int readTimeout, final int writeTimeout) {

        final ConcurrentHashMap finalConcurrentHashMap = convertConcurrentHashMap(queryParams);
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath);
                // The file is opened only when OkHttp writes the body, so a missing or unreadable
                // file shows up as a failed call through the callback rather than here.
                final RequestBody fileBody = RequestBody.create(STREAM, file);
                Request request = new Request.Builder()
                        .url(UrlUtils.buildPostUrl(requestUrl, finalConcurrentHashMap, ""))
                        .post(fileBody).headers(trans2Headers(headers)).build();
                applyRequestTimeout(request, connectTimeout, readTimeout, writeTimeout);

                getClient().newCall(request).enqueue(callback);

            }
        });

    }

    /**
     * 下载文件
     *
     * @param url            文件网络链接
     * @param filePath       下载保存路径
     * @param result         下载回调
     * @param connectTimeout 连接超时，为0忽略
     * @param readTimeout    读超时，为0忽略
     * @param writeTimeout   写超时，为0忽略
     */
    public static void download(final String url, final String filePath, final MethodChannel.Result result, final int connectTimeout, final int readTimeout, final int writeTimeout) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                // A bare GET with no headers or query parameters; the URL is used as given.
                Request request = new Request.Builder().url(url).build();
                // Derived client with the base client's configuration plus two extra interceptors.
                // The listener here only writes to the debug log.
                OkHttpClient progressClient = newProgressClient(getClient(), new ProgressListener() {
                    @Override
                    public void update(long totalBytes, long remainingBytes, float progress, long speed) {
                        Log.d("---->download--->", totalBytes + "/" + remainingBytes);

                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        Log.d("---->download--->", t.getMessage());

                    }
                });
                // The extra DynamicTimeoutInterceptor in newProgressClient consumes this entry for the
                // download URL.
                applyRequestTimeout(request, connectTimeout, readTimeout, writeTimeout);

                progressClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Transport errors get the numbered codes from handleFailedResponse.
                        handleFailedResponse(e, result);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        InputStream inputStream = null;
                        FileOutputStream fileOutputStream = null;
                        try {
                            // An error status answers onFailure and leaves the target file as it
                            // was.
                            if (!response.isSuccessful()) {
                                // Example: a 404 reaches the catch below and answers
                                // result.error("onFailure", "error HTTP 404", null).
                                throw new IOException("HTTP " + response.code());
                            }
                            // Copies the body 1024 bytes at a time, so the whole file is never
                            // held in memory.
                            byte[] bytes = new byte[1024];
                            inputStream = response.body().byteStream();
                            File file = new File(filePath);
                            // 检测父目录是否存在，不存在则创建
                            if (!file.getParentFile().exists()) {
                                file.getParentFile().mkdirs();
                            }
                            // 去检测文件是否存在，不存在则创建
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                            // FileOutputStream truncates an existing file, so a finished download
                            // replaces its old content.
                            fileOutputStream = new FileOutputStream(file);
                            int len;
                            while ((len = inputStream.read(bytes)) != -1) {
                                fileOutputStream.write(bytes, 0, len);
                            }
                            inputStream.close();
                            // Replies with the source URL, not the saved path.
                            result.success(url);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Read and write errors after the status check reach Flutter with the
                            // fixed code onFailure, not the numbered codes.
                            result.error("onFailure", "error " + e.getMessage(), null);
                        } finally {
                            // Closes the body's stream and the connection on every path.
                            response.close();
                            // Runs after response.close(); the output stream is flushed and closed
                            // only if it was opened.
                            if (fileOutputStream != null) {
                                fileOutputStream.flush();
                                fileOutputStream.close();
                            }
                        }

                    }
                });
            }
        });
    }


    /**
     * Appends two application interceptors after the base client's own. The first wraps each
     * response body in ProgressResponseBody with the listener; the second applies any per-URL
     * timeout.
     */
    static OkHttpClient newProgressClient(OkHttpClient client, final ProgressListener progressListener) {

        return client.newBuilder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                ProgressResponseBody progressResponseBody = new ProgressResponseBody(response.body(), progressListener);
                return response.newBuilder().body(progressResponseBody).build();
            }

        })
                .addInterceptor(new DynamicTimeoutInterceptor())
                .build();
    }


    private static String toJson(Map<String, ?> map) {
        return Jsons.toJson(map);
    }


    private static OkHttpClient getClient() {
        return OkHttpClientManager.getClient();
    }

    /**
     * A null map gives an empty header set. Keys are cast to String, and each value goes through
     * String.valueOf, so 30 becomes "30" and a null value becomes "null". Headers.Builder.add
     * throws IllegalArgumentException for names or values with illegal characters.
     */
    private static Headers trans2Headers(Map headers) {
        Headers.Builder builder = new Headers.Builder();
        if (headers == null) {
            return builder.build();
        }

        Set keySet = headers.keySet();
        Iterator it = keySet.iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            builder.add(key, String.valueOf(headers.get(key)));
        }
        return builder.build();
    }

    /**
     * 处理错误数据
     *
     * @param e
     * @param result
     */
    public static synchronized void handleFailedResponse(IOException e, MethodChannel.Result result) {
        // Checks run in this order: ConnectException; a message containing the exact lowercase
        // text "failed to connect to"; SocketTimeoutException; then any other IOException as -4.
        // SocketTimeoutException is itself an IOException, so it must stay before the -4 branch.
        // Only -1, -2 and -3 are counted, and synchronized keeps the count exact across dispatcher
        // threads.
        if (e instanceof ConnectException) {
            result.error("-1", "连接失败，请检查手机是否已联网", null);
            sErrorCount++;
        } else if (e.getMessage() != null && e.getMessage().contains("failed to connect to")) {
            result.error("-2", "无法连接服务器，请稍候重试或联系客服", null);
            sErrorCount++;
        } else if (e instanceof SocketTimeoutException) {
            result.error("-3", "连接超时，请保障网络畅通再重试", null);
            sErrorCount++;
        } else if (e instanceof IOException) {
            result.error("-4", "请求超时, 请保障网络畅通再重试", null);
        } else {
            result.error("-5", "网络连接错误，请联系客服", null);
        }
        // Example: three counted failures leave the count at 3 and DNS optimization on. The fourth
        // makes it 4 and disables it, and every later failure calls setEnable(false) again, since
        // nothing here lowers the count.
        if (sErrorCount > 3) {
            DnsOptimizeAdapter.setEnable(false);
        }
    }

    private static void applyRequestTimeout(Request request, int connectTimeout, int readTimeout, int writeTimeout) {
        // When all three are zero or below, nothing is stored and the client's own timeouts apply.
        if (connectTimeout > 0 || readTimeout > 0 || writeTimeout > 0) {
            // Arguments are reordered to match the constructor's connect, write, read order.
            sTimeoutRequestMap.put(request.url().toString(), new RequestTimeout(connectTimeout, writeTimeout, readTimeout));
        }
    }

    private static ConcurrentHashMap<String, ?> convertConcurrentHashMap(Map<String, ?> srcMap) {
        // A null map passes through as null.
        if (srcMap != null) {
            return new ConcurrentHashMap<>(srcMap);
        } else {
            return null;
        }
    }
}
