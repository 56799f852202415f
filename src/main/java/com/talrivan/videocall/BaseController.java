/*
 * Shared base for the plugin controllers. On engine attach it keeps the application context and
 * handles a method channel whose name each subclass supplies. On activity attach it keeps the
 * activity and observes that activity's lifecycle. onMethodCall and onStateChanged do nothing here
 * and are meant for subclasses to override.
 */
package com.talrivan.videocall;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * base 类，持有 MethodChannel 并监听 Activity 生命周期
 */
abstract class BaseController implements FlutterPlugin, ActivityAware, LifecycleEventObserver, MethodChannel.MethodCallHandler {

    protected Activity mActivity;

    protected Context mContext;

    protected Lifecycle mLifecycle;

    protected MethodChannel mMethodChannel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        mContext = binding.getApplicationContext();

        // getMethodChannelName is called here during engine attach, so a subclass must return its
        // name without relying on state set later.
        mMethodChannel = new MethodChannel(binding.getBinaryMessenger(), getMethodChannelName());
        mMethodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        mMethodChannel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        mActivity = binding.getActivity();
        // The binding's lifecycle is unwrapped from Flutter's HiddenLifecycleReference to get the
        // AndroidX Lifecycle this class observes.
        mLifecycle = ((HiddenLifecycleReference) binding.getLifecycle()).getLifecycle();
        mLifecycle.addObserver(this);
    }

    @Override
    public void onDetachedFromActivity() {
        // Removing the observer keeps the old activity's lifecycle from calling back into this
        // controller after detach.
        mLifecycle.removeObserver(this);
        mActivity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // A configuration change is handled as a full detach followed by a fresh attach, so the
        // observer moves to the new activity's lifecycle.
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {

    }

    abstract String getMethodChannelName();
}
