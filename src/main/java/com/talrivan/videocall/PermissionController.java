/*
 * Answers Flutter calls that check or request the floating-window permission, and reports a
 * request's outcome through an event channel. A request call answers true straight away. The real
 * state is sent later as a boolean on the event stream, when the activity resumes. That happens
 * only once a request has been made and only while Flutter is listening.
 */
package com.talrivan.videocall;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.talrivan.videocall.permission.FloatPermissionUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * 请求权限的类
 */
class PermissionController extends BaseController implements EventChannel.StreamHandler {

    private static final String EVENT_NAME = "com.talrivan.cupid/event_talrivan_videocall_permissions";

    private EventChannel mEventChannel;

    private EventChannel.EventSink mEventSink;

    /**
     * Set by the first request and never cleared, so from then on every resume pushes the current
     * permission state.
     */
    private boolean isRequestPermissions = false;

    @Override
    String getMethodChannelName() {
        return "com.talrivan.cupid/method_talrivan_videocall_permissions";
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // The base class has already set up the method channel, and the event channel is added
        // here on the same messenger.
        super.onAttachedToEngine(binding);

        mEventChannel = new EventChannel(binding.getBinaryMessenger(), EVENT_NAME);
        mEventChannel.setStreamHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        super.onDetachedFromEngine(binding);
        mEventChannel.setStreamHandler(null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "checkFloatPermission":
                // 检查悬浮窗权限
                handleCheckFloatPermission(result);
                break;
            case "requestFloatPermission":
                // 请求悬浮窗权限
                handleRequestFloatPermission(result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private void handleCheckFloatPermission(MethodChannel.Result result) {
        // mActivity is whatever the last activity attach stored, and it is null while no activity
        // is attached.
        boolean hasPermission = FloatPermissionUtil.checkFloatPermission(mActivity);
        result.success(hasPermission);
    }

    private void handleRequestFloatPermission(MethodChannel.Result result) {
        FloatPermissionUtil.requestFloatPermission(mActivity);
        // true only means the request was started, not that permission was granted; the grant
        // shows up later on the event stream.
        result.success(true);

        isRequestPermissions = true;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Only one listener is kept, and a new subscription replaces the earlier sink.
        mEventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        mEventSink = null;
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_RESUME) {
            // Nothing is sent if Flutter has not subscribed or no request has been made yet.
            if (mEventSink != null && isRequestPermissions) {
                boolean hasPermission = FloatPermissionUtil.checkFloatPermission(mActivity);
                mEventSink.success(hasPermission);
            }
        }
    }
}
