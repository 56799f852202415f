/*
 * Answers one Flutter method-channel call, "getMarketTrackId". It replies with the track id from
 * HuaweiPlatformUtil when that utility reports platform support, and otherwise with an error whose
 * code is "-1". Any other method is reported as not implemented. Registration goes through
 * registerWith on the legacy embedding or through onAttachedToEngine, and the instance keeps no
 * state besides the channel.
 */
package io.flutter.plugins;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.talrivan.cupid.utils.HuaweiPlatformUtil;
import com.quavatro.cyvozo.logger.recorder.IKLogRecorder;

import io.flutter.app.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class HuaweiMarketChannelPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private static final String NAME = "com.talrivan.cupid/huawei_market_channel";
    private static final String TAG = "HuaweiMarketChannelPlug";
    private MethodChannel channel;

    /**
     * Plugin registration.
     */
    @SuppressWarnings("deprecation")
    public static void registerWith(FlutterActivity activity) {
        // A plugin already registered under NAME on this activity makes the legacy path return
        // without creating another channel.
        if (activity.hasPlugin(NAME)) {
            return;
        }
        final MethodChannel channel = new MethodChannel(activity.getFlutterView(), NAME);
        channel.setMethodCallHandler(new HuaweiMarketChannelPlugin());
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), NAME);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (TextUtils.equals("getMarketTrackId", call.method)) {
            if (HuaweiPlatformUtil.isSupportHuaweiPlatform()) {
                String marketTrackId = HuaweiPlatformUtil.getMarketTrackId();
                // The reply is sent before logging and passes the value through exactly as
                // HuaweiPlatformUtil returned it.
                result.success(marketTrackId);
                IKLogRecorder.i(TAG, "getMarketTrackId : " + marketTrackId);
            } else {
                IKLogRecorder.w(TAG, "getMarketTrackId error, current OS platform not support Huawei.");
                // The error carries code "-1" and a message but no details object.
                result.error("-1", "current OS platform not support Huawei.", null);
            }
        } else {
            result.notImplemented();
        }
    }
}
