/*
 * Answers Flutter method-channel calls about the device and the current window. Screen width and
 * height come from ScreenUtil using mContext, which is the activity under registerWith or the
 * engine's application context. Blocking or allowing screen capture works by toggling FLAG_SECURE
 * on the window of the activity held in the ActivityPluginBinding. Accessibility services are
 * returned as JSON, DevCheck reports on development mode and adb, and the developer-options
 * settings page can be opened. Window and settings calls need a binding held between attach and
 * detach and do nothing without one. The channel sits in a static field, so the latest
 * registration replaces it for every instance.
 */
package io.flutter.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import com.google.gson.Gson;
import com.talrivan.cupid.security.AccessibilityCheck;
import com.talrivan.cupid.security.AccessibilityInfo;
import com.talrivan.cupid.security.DevCheck;
import com.talrivan.cupid.utils.ScreenUtil;
import com.quavatro.cyvozo.base.utils.GlobalContext;

import io.flutter.app.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

public class DevicePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private static final String NAME = "plugins.yitaorelian.com/device";
    /**
     * Static, so each registration overwrites it and any instance's onDetachedFromEngine clears
     * the handler on whichever channel was stored last.
     */
    static MethodChannel methodChannel;
    private Context mContext;
    private ActivityPluginBinding activityPluginBinding;

    /**
     * Plugin registration.
     */
    public static void registerWith(FlutterActivity activity) {
        methodChannel = new MethodChannel(activity.getFlutterView(), NAME);
        DevicePlugin instance = new DevicePlugin();
        instance.mContext = activity;
        methodChannel.setMethodCallHandler(instance);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), NAME);
        methodChannel.setMethodCallHandler(this);
        // The application context is enough for the screen-size queries, which are the only users
        // of mContext.
        mContext = flutterPluginBinding.getApplicationContext();
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        methodChannel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        this.activityPluginBinding = binding;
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
        this.activityPluginBinding = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "getScreenWidth":
                int screenWidth = ScreenUtil.getScreenWidth(mContext);
                Log.e("DevicePlugin", "getScreenWidth======" + screenWidth);
                result.success(screenWidth);
                break;
            case "getScreenHeight":
                int screenHeight = ScreenUtil.getScreenHeight(mContext);
                Log.e("DevicePlugin", "getScreenHeight======" + screenHeight);
                result.success(screenHeight);
                break;
            case "unGuardCaptureScreen":
                unGuardScreen();
                // Reports true even when no activity is bound and the flag was left unchanged.
                result.success(true);
                break;
            case "guardCaptureScreen":
                guardScreen(true);
                result.success(true);
                break;
            case "getInstalledAccessibilityServiceList":
                result.success(getInstalledAccessibilityServiceList());
                break;
            case "checkDevelopment":
                // Both DevCheck calls take GlobalContext's app context rather than mContext, so
                // they work on either registration path.
                result.success(DevCheck.checkDevelopment(GlobalContext.getAppContext()));
                break;
            case "checkAdb":
                result.success(DevCheck.checkAdb(GlobalContext.getAppContext()));
                break;
            case "jumpToDevelopmentPage":
                result.success(jumpToDevelopmentPage());
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Returns true only when the settings activity was started; it returns false with no bound
     * activity or when startActivity throws, for example if nothing handles the action.
     */
    boolean jumpToDevelopmentPage() {
        boolean ret = false;
        try {
            if (activityPluginBinding != null && activityPluginBinding.getActivity() != null) {
                activityPluginBinding.getActivity().startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Clears FLAG_SECURE directly, without the state check and decor-view re-add that guardScreen
     * performs.
     */
    void unGuardScreen() {
        try {
            if (activityPluginBinding != null && activityPluginBinding.getActivity() != null) {
                activityPluginBinding.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds FLAG_SECURE when guard is true and clears it when false, returning early if the window
     * already has the requested state.
     */
    void guardScreen(boolean guard) {
        try {
            if (activityPluginBinding != null && activityPluginBinding.getActivity() != null) {
                Activity activity = activityPluginBinding.getActivity();
                Window window = activity.getWindow();
                WindowManager windowManager = activity.getWindowManager();
                WindowManager.LayoutParams attrs = window.getAttributes();
                int flags = attrs.flags;
                // For example, flags that include the FLAG_SECURE bit give a nonzero AND and
                // isSecure is true, so guard=true then returns at once.
                boolean isSecure = (flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
                if (guard && isSecure) {
                    return;
                } else if (!guard && !isSecure) {
                    return;
                }
                if (guard) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
                // For a decor view already on screen it is removed and added back with the updated
                // attributes so the window manager receives the new flag. An unattached view gets
                // the flag when it is first added.
                if (ViewCompat.isAttachedToWindow(window.getDecorView())) {
                    windowManager.removeViewImmediate(window.getDecorView());
                    windowManager.addView(window.getDecorView(), window.getAttributes());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the Gson JSON of the AccessibilityInfo list, or an empty string if the lookup or
     * serialization throws; a null list would serialize as the text "null".
     */
    String getInstalledAccessibilityServiceList() {
        String ret = "";
        try {
            List<AccessibilityInfo> list = AccessibilityCheck.getInstalledAccessibilityServiceList(GlobalContext.getAppContext());
            ret = new Gson().toJson(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
