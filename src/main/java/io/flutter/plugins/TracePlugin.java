/*
 * Lets Dart read timing data held by Tracer. dumpTraceEvent, dumpFirstEventBeginTime and
 * dumpHotStartStatus each reply with the matching Tracer value, and any other name gets
 * notImplemented; the plugin keeps no state besides its channel.
 */
package io.flutter.plugins;

import androidx.annotation.NonNull;

import com.talrivan.cupid.utils.Tracer;

import io.flutter.app.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

public class TracePlugin implements FlutterPlugin, MethodCallHandler {
    private static final String CHANNEL_NAME = "com.talrivan.cupid/trace_plugin";
    private MethodChannel channel;

    /**
     * Plugin registration.
     */
    public static void registerWith(FlutterActivity activity) {
        // Older embedding path: it skips setup when the activity already has a plugin under the
        // channel name, and it stores no channel for a later detach.
        if (!activity.hasPlugin(CHANNEL_NAME)) {
            final MethodChannel channel = new MethodChannel(activity.getFlutterView(), CHANNEL_NAME);
            channel.setMethodCallHandler(new TracePlugin());
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(this);

    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        if (call.method.equals("dumpTraceEvent")) {
            result.success(Tracer.dumpTraceEvent());
        } else if (call.method.equals("dumpFirstEventBeginTime")) {
            result.success(Tracer.TracerStatus.dumpFirstEventBeginTime());
        } else if (call.method.equals("dumpHotStartStatus")) {
            result.success(Tracer.TracerStatus.isHotStart());
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // Only onAttachedToEngine sets channel, so this detach belongs to that path.
        channel.setMethodCallHandler(null);
    }
}
