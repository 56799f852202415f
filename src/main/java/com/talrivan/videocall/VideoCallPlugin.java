/*
 * Every FlutterPlugin and ActivityAware callback goes straight on to one PermissionController, so
 * it sees the same attach, detach and reattach sequence that Flutter delivers to the plugin.
 */
package com.talrivan.videocall;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

/**
 * The plugin of this package that the app registers: it creates the controllers and hands them
 * the engine and the activity.
 */
public class VideoCallPlugin implements FlutterPlugin, ActivityAware {
    /**
     * Made together with the plugin, so it exists before Flutter calls onAttachedToEngine.
     */
    private final PermissionController mPermissionController = new PermissionController();

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        mPermissionController.onAttachedToEngine(binding);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        mPermissionController.onDetachedFromEngine(binding);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        mPermissionController.onAttachedToActivity(binding);
    }

    /**
     * During a configuration change, Flutter follows this with
     * onReattachedToActivityForConfigChanges, carrying the new activity.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        mPermissionController.onDetachedFromActivityForConfigChanges();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        mPermissionController.onReattachedToActivityForConfigChanges(binding);
    }

    /**
     * Sent when the activity goes for good rather than for a configuration change.
     */
    @Override
    public void onDetachedFromActivity() {
        mPermissionController.onDetachedFromActivity();
    }
}
