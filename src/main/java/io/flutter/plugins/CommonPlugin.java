/*
 * Exposes a Flutter method channel whose only handled call, "callPhone", opens the system dialer
 * with a number filled in. The channel is set up either by the legacy registerWith path or by
 * onAttachedToEngine. The activity comes from registerWith or from the ActivityAware callbacks,
 * and callPhone needs it at call time or the dial request is dropped. Config-change detach and
 * reattach reuse the plain detach and attach paths, so the activity reference is cleared and then
 * restored.
 */
package io.flutter.plugins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import io.flutter.app.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class CommonPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler ,ActivityAware {
    private static final String NAME = "com.talrivan.cupid/common";
    private MethodChannel channel;
    private Activity mActivity;

    /**
     * Plugin registration.
     */
    public static void registerWith(FlutterActivity activity) {
        // Legacy registration returns early when the activity already reports a plugin under NAME,
        // so calling it twice does not install a second handler.
        if (activity.hasPlugin(NAME)) {
            return;
        }
        CommonPlugin plugin = new CommonPlugin();
        // The activity is assigned directly on this path so that callPhone has one to start the
        // dialer from.
        plugin.mActivity = activity;
        final MethodChannel channel = new MethodChannel(activity.getFlutterView(), NAME);
        channel.setMethodCallHandler(plugin);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), NAME);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Clearing the handler stops the channel from routing further calls to this instance.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "callPhone":
                String phone = call.argument("phoneNumber");
                // A missing or empty number skips dialing, but the call still reports success with
                // null, so the Dart side gets the same reply either way.
                if (!TextUtils.isEmpty(phone)) {
                    callPhone(phone);
                }
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    public void callPhone(String phone) {
        // ACTION_DIAL only opens the dialer with the number filled in and the user places the
        // call; for example "12345" becomes the URI tel:12345.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone));
        // With no attached activity the intent is built but never started, and no error is raised.
        if (mActivity != null) {
            mActivity.startActivity(intent);
        }
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        mActivity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        mActivity = null;
    }
}
