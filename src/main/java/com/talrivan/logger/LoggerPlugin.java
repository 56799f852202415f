/*
 * A Flutter plugin that takes "log" calls on the "logger" channel and queues each message to its
 * own background HandlerThread. There, handleMessage writes the message through IKLogRecorder at
 * the requested level. The reply is sent as soon as the message is queued, not after it is
 * written. The thread starts in the constructor, and its looper quits on detach once queued
 * messages are handled.
 */
package com.talrivan.logger;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.quavatro.cyvozo.logger.recorder.IKLogRecorder;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * LoggerPlugin
 */
public class LoggerPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, Handler.Callback {
    /**
     * Each instance's own channel, so detaching one engine leaves another engine's logging alone.
     */
    private MethodChannel channel;

    /**
     * These levels are sent as Message.what; any other value is dropped in handleMessage.
     */
    private static final int LEVEL_DEBUG = 0;
    private static final int LEVEL_INFO = 1;
    private static final int LEVEL_WARN = 2;
    private static final int LEVEL_ERROR = 3;

    private static final String CUPID_FLUTTER_TAG = "Flutter-Cupid";

    /**
     * Bound to the plugin thread's looper, so log writes run off the channel's calling thread.
     */
    private final Handler mHandler;

    public LoggerPlugin() {
        HandlerThread thread = new HandlerThread("LoggerPlugin_Thread");
        thread.start();
        mHandler = new Handler(thread.getLooper(), this);
    }


    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // The channel name has to match the one the Dart side uses.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "logger");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        // The engine is gone for good, so the logging thread ends once its queued writes are done.
        mHandler.getLooper().quitSafely();
    }

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "logger");
        // Each legacy registration builds a separate plugin instance with its own logging thread.
        channel.setMethodCallHandler(new LoggerPlugin());
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("log")) {
            ikLog(call, result);
        } else {
            result.notImplemented();
        }
    }

    private void ikLog(MethodCall call, MethodChannel.Result result) {
        // A missing level falls back to debug; any supplied value must be an Integer or the cast
        // throws.
        int level = call.argument("level") != null ? (Integer) call.argument("level") : LEVEL_DEBUG;
        String log = call.argument("log");

        // Queues the message with the level as what and the text as obj. Success is replied before
        // the write happens.
        Message.obtain(mHandler, level, log).sendToTarget();
        result.success(null);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The text is null when the call had no "log" argument.
        String log = (String) msg.obj;

        switch (msg.what) {
            case LEVEL_DEBUG:
                IKLogRecorder.d(CUPID_FLUTTER_TAG, log);

                break;
            case LEVEL_INFO:
                IKLogRecorder.i(CUPID_FLUTTER_TAG, log);

                break;
            case LEVEL_WARN:
                IKLogRecorder.w(CUPID_FLUTTER_TAG, log);

                break;
            case LEVEL_ERROR:
                IKLogRecorder.e(CUPID_FLUTTER_TAG, log);

                break;
            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage run too.
        return false;
    }
}
