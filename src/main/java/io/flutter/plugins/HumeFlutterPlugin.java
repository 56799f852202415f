/*
 * In reply to "getChannel", returns over a Flutter method channel whatever HumeSDK.getChannel
 * gives for the stored context; other methods are logged and reported as not implemented. mContext
 * is the activity under registerWith or the application context under onAttachedToEngine, and it
 * is the only context getChannel ever receives.
 */
package io.flutter.plugins;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bytedance.hume.readapk.HumeSDK;

import io.flutter.app.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class HumeFlutterPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private static final String NAME = "com.talrivan.cupid/hume";
    private Context mContext;
    private MethodChannel channel;

    /**
     * Plugin registration.
     */
    public static void registerWith(FlutterActivity activity) {
        if (activity.hasPlugin(NAME)) {
            return;
        }
        HumeFlutterPlugin instance = new HumeFlutterPlugin();
        // The legacy path passes the activity itself as the context for later getChannel calls.
        instance.mContext = activity;
        final MethodChannel channel = new MethodChannel(activity.getFlutterView(), NAME);
        channel.setMethodCallHandler(instance);
    }


    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (call.method.equals("getChannel")) {
            result.success(HumeSDK.getChannel(mContext));
        } else {
            // Logs the unknown method name before the not-implemented reply.
            Log.e("flutter", "方法未实现! InkeSearchFlutterPlugin method=" + call.method);
            result.notImplemented();
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), NAME);
        channel.setMethodCallHandler(this);
        // On the engine path the application context is used for every getChannel call.
        mContext = binding.getApplicationContext();
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }
}
