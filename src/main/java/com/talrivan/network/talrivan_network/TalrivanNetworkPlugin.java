/*
 * Connects the Flutter channel talrivan_network to the networking code. onMethodCall dispatches by
 * method name, reads the call's arguments and hands them to FlutterHttp, or to IKUploadManager for
 * uploadWithType, with the Result wrapped in MethodResultWrapper. Replies come back on background
 * threads through callbacks that answer that wrapper. Upload progress goes out as floats from 0 to
 * 1 on a separate BasicMessageChannel, which registerWith creates; until then progress values are
 * dropped.
 */
package com.talrivan.network.talrivan_network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.quavatro.cyvozo.file.upload.manager.IKUploadManager;
import com.quavatro.cyvozo.file.upload.manager.UploadConfig;
import com.quavatro.cyvozo.file.upload.manager.UploadListener;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 网络插件
 */

public class TalrivanNetworkPlugin implements MethodCallHandler {

    /**
     * Each constructor call replaces it, so it holds the messenger of the most recent instance.
     */
    static BinaryMessenger binaryMessenger;
    /**
     * Null until registerWith runs; sendProgress checks for that.
     */
    private static BasicMessageChannel<Object> progressSender;

    private static Gson gson = new Gson();
    /**
     * Flutter channel messages are sent on the platform's main thread, so progress goes out
     * through this handler.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public TalrivanNetworkPlugin(BinaryMessenger messenger) {
        binaryMessenger = messenger;

    }

    /**
     * * {@link TalrivanNetworkPlugin registerWith} 将插件注册到flutter
     *
     * @param registrar
     */
    public static void registerWith(Registrar registrar) {
        // The method channel and the progress channel are created on the same messenger.
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "talrivan_network");
        channel.setMethodCallHandler(new TalrivanNetworkPlugin(registrar.messenger()));

        // 用于上传文件回调进度
        progressSender = new BasicMessageChannel<>(registrar.messenger(),
                "upload_with_type_progress", new StandardMessageCodec());
    }

    /**
     * Configures the shared IKUploadManager instance that uploadWithType calls later.
     */
    public static void init(Context ctx, UploadConfig uploadConfig) {
        IKUploadManager.getInstance().init(uploadConfig);
    }


    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // Each handler returns right after queuing work, and unknown method names are answered
        // with notImplemented.
        switch (call.method) {
            case "setLogEnable":
                setLogEnable(call, result);
                break;
            case "get":
                ikHttpGet(call, result);
                break;
            case "post":
                ikHttpPost(call, result);
                break;
            case "put":
                ikHttpPut(call, result);
                break;
            case "upload":
                ikHttpUpload(call, result);
                break;
            case "download":
                ikHttpDownload(call, result);
                break;
            case "uploadWithType":
                uploadWithType(call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private void setLogEnable(MethodCall call, final Result result) {
        // The argument is unboxed, so a missing or null enableLog throws NullPointerException.
        boolean enableLog = call.argument("enableLog");
        FlutterHttp.setLogEnable(enableLog);
        result.success(null);
    }

    /**
     * Get形式网络请求
     *
     * @param call
     * @param result
     */
    private void ikHttpGet(MethodCall call, final Result result) {
        String url = call.argument("url");
        Map<String, ?> headers = call.argument("headers");
        Map<String, ?> params = call.argument("queryParams");
        int connectTimeout = getTimeout(call, "connectTimeout");
        int readTimeout = getTimeout(call, "readTimeout");
        int writeTimeout = getTimeout(call, "writeTimeout");
        // The wrapper is answered later from an OkHttp dispatcher thread, not from this one.
        final MethodResultWrapper resultWrapper = new MethodResultWrapper(result);


        FlutterHttp.get(url, headers, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                FlutterHttp.handleFailedResponse(e, resultWrapper);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only transport failures reach onFailure. A non-2xx status or a missing body is
                // answered as success with an empty string, so a 500 reply gives "".
                String responseStr = "";
                if (response.isSuccessful() && response.body() != null) {
                    // string() reads the whole body into memory before the response is closed.
                    responseStr = response.body().string();
                }
                response.close();
                resultWrapper.success(responseStr);
            }
        }, connectTimeout, readTimeout, writeTimeout);
    }


    /**
     * @param call
     * @param result
     */
    private void ikHttpPost(MethodCall call, final Result result) {
        String url = call.argument("url");
        // 默认为Map<String, ?>,,上传文件为byte构成的字节集
        Object body = call.argument("body");
        Map<String, ?> params = call.argument("queryParams");
        Map<String, ?> headers = call.argument("headers");
        int connectTimeout = getTimeout(call, "connectTimeout");
        int readTimeout = getTimeout(call, "readTimeout");
        int writeTimeout = getTimeout(call, "writeTimeout");

        final MethodResultWrapper resultWrapper = new MethodResultWrapper(result);
        // Same reply rules as ikHttpGet: an HTTP error status is answered as success with an empty
        // string.
        FlutterHttp.post(url, body, params, headers, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                FlutterHttp.handleFailedResponse(e, resultWrapper);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseStr = "";
                if (response.isSuccessful() && response.body() != null) {
                    responseStr = response.body().string();
                }
                response.close();
                resultWrapper.success(responseStr);
            }
        }, connectTimeout, readTimeout, writeTimeout);
    }


    /**
     * @param call
     * @param result
     */
    private void ikHttpPut(MethodCall call, final Result result) {
        String url = call.argument("url");

        // Must decode to a Map, because FlutterHttp.put always sends the body as JSON.
        Map<String, ?> body = call.argument("body");
        Map<String, ?> params = call.argument("queryParams");
        Map<String, ?> headers = call.argument("headers");
        int connectTimeout = getTimeout(call, "connectTimeout");
        int readTimeout = getTimeout(call, "readTimeout");
        int writeTimeout = getTimeout(call, "writeTimeout");
        final MethodResultWrapper resultWrapper = new MethodResultWrapper(result);
        FlutterHttp.put(url, body, params, headers, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                FlutterHttp.handleFailedResponse(e, resultWrapper);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseStr = "";
                if (response.isSuccessful() && response.body() != null) {
                    responseStr = response.body().string();
                }
                response.close();
                resultWrapper.success(responseStr);
            }
        }, connectTimeout, readTimeout, writeTimeout);
    }

    /**
     * @param call
     * @param result
     */
    private void ikHttpUpload(MethodCall call, final Result result) {
        String url = call.argument("url");
        String filePath = call.argument("filePath");
        Map<String, ?> params = call.argument("queryParams");
        Map<String, ?> headers = call.argument("headers");
        int connectTimeout = getTimeout(call, "connectTimeout");
        int readTimeout = getTimeout(call, "readTimeout");
        int writeTimeout = getTimeout(call, "writeTimeout");
        final MethodResultWrapper resultWrapper = new MethodResultWrapper(result);
        // The file at filePath is sent as the raw request body, not as multipart.
        FlutterHttp.upload(url, filePath, params, headers, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                FlutterHttp.handleFailedResponse(e, resultWrapper);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseStr = "";
                if (response.isSuccessful() && response.body() != null) {
                    responseStr = response.body().string();
                }
                response.close();
                resultWrapper.success(responseStr);
            }
        }, connectTimeout, readTimeout, writeTimeout);
    }

    /**
     * 下载文件
     *
     * @param call
     * @param result
     */
    private void ikHttpDownload(MethodCall call, final Result result) {
        String url = call.argument("url");
        String filePath = call.argument("filePath");
        int connectTimeout = getTimeout(call, "connectTimeout");
        int readTimeout = getTimeout(call, "readTimeout");
        int writeTimeout = getTimeout(call, "writeTimeout");
        final MethodResultWrapper resultWrapper = new MethodResultWrapper(result);
        // download answers the wrapper itself: the URL on success, result.error otherwise.
        FlutterHttp.download(url, filePath, resultWrapper, connectTimeout, readTimeout, writeTimeout);
    }

    /**
     * 按类型上传文件，通过progressSender回调上传进度
     *
     * @param call
     * @param result
     */
    private void uploadWithType(MethodCall call, final Result result) {
        //取出参数
        String type = call.argument("type");
        String filePath = call.argument("filePath");
        String opt = call.argument("opt");
        String task = call.argument("task");

        HashMap<String, String> tags = new HashMap<>();
        tags.put("task", task);
        final MethodResultWrapper resultWrapper = new MethodResultWrapper(result);

        // Every outcome answers success with a JSON string, and the Flutter side tells results
        // apart by dm_error, which is 0 on success.
        IKUploadManager.getInstance().uploadResourceWithTypeAndOpt(type, filePath, opt, new UploadListener() {
            @Override
            public void onStart() {
                sendProgress(0);
            }

            @Override
            public void onProgress(long total, long consumed) {
                // Example: 512 of 2048 bytes gives 0.25. A total of 0 gives 0.
                float progress = total > 0 ? consumed * 1.0f / total : 0;
                sendProgress(progress);
            }


            @Override
            public void onSuccess(String url, String md5) {
                // The reply has keys dm_error, err_msg and data, with data holding url and md5.
                // Progress 1 is sent after the reply.
                HashMap<String, Object> resultParams = new HashMap<>();
                resultParams.put("dm_error", 0);
                resultParams.put("err_msg", "上传成功");
                HashMap<String, String> data = new HashMap<>();
                data.put("url", url);
                data.put("md5", md5);
                resultParams.put("data", data);
                String json = gson.toJson(resultParams);
                resultWrapper.success(json);
                sendProgress(1f);
            }

            @Override
            public void onFailure(int code, String message) {
                // The manager's code and message become dm_error and err_msg, and progress is
                // reset to 0.
                HashMap<String, Object> resultParams = new HashMap<>();
                resultParams.put("dm_error", code);
                resultParams.put("err_msg", message);
                String json = gson.toJson(resultParams);
                resultWrapper.success(json);
                sendProgress(0);
            }


        });


    }

    private void sendProgress(final float progress) {
        // Each value is posted separately to the main looper, so values arrive in the order they
        // were sent.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressSender != null) {
                    progressSender.send(progress);
                }
            }
        });
    }

    /**
     * 获取timout
     *
     * @param call
     * @param key
     * @return
     */
    private int getTimeout(MethodCall call, String key) {
        // A missing or null argument gives 0, which FlutterHttp takes as keeping the client's own
        // timeout. The value must fit in 32 bits, since StandardMessageCodec decodes larger Dart
        // ints as Long and the Integer cast would throw.
        int time = 0;
        if (call.hasArgument(key)) {
            Integer timeout = call.argument(key);
            time = timeout == null ? 0 : timeout.intValue();
        }
        return time;
    }

}
