package com.talrivan.idcard_detector;

import android.app.Activity;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The ID-card scanner on the "idcard_detector" channel. Dart calls "startDetect" (no arguments):
 * NewDetectActivity opens through DetectorManager, and the call is answered with the path of the
 * saved card image (a PNG under the cache's detect/ folder), or null when the user goes back.
 * With no activity attached it answers error "no_activity".
 */
public class IdcardDetectorPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private MethodChannel mChannel;
    private Activity mActivity;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        mChannel = new MethodChannel(binding.getBinaryMessenger(), "idcard_detector");
        mChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        mChannel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (!"startDetect".equals(call.method)) {
            result.notImplemented();
        } else if (mActivity == null) {
            result.error("no_activity", "no activity to start the scanner from", null);
        } else {
            DetectorManager.getInstance().startDetect(mActivity, result);
        }
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        mActivity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        mActivity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        mActivity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        mActivity = null;
    }
}
