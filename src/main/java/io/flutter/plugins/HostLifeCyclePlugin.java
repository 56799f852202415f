/*
 * Streams the host activity's attach state to Flutter over an event channel as the strings
 * "attached" and "detached". mAttached records the current state and mEventSink the one current
 * listener. Attach and detach send an event only when a sink exists, and onListen replays the
 * current state. Config-change detach and reattach only log, so listeners get no event and
 * mAttached stays true across a configuration change.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;

public class HostLifeCyclePlugin implements FlutterPlugin, ActivityAware, EventChannel.StreamHandler {

    private static final String TAG = "HostLifeCyclePlugin";

    private EventChannel mEventChannel;

    private EventChannel.EventSink mEventSink;

    private boolean mAttached;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        Log.i(TAG, "onAttachedToEngine: ");
        mEventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "host_lifecycle/event");
        mEventChannel.setStreamHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        Log.i(TAG, "onDetachedFromEngine: ");
        mEventChannel.setStreamHandler(null);
        // Dropping the sink keeps later activity callbacks from sending events after the engine
        // detaches.
        mEventSink = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        Log.i(TAG, "onAttachedToActivity: ");
        mAttached = true;
        if (mEventSink != null) {
            mEventSink.success("attached");
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        Log.i(TAG, "onDetachedFromActivityForConfigChanges: ");
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        Log.i(TAG, "onReattachedToActivityForConfigChanges: ");
    }

    @Override
    public void onDetachedFromActivity() {
        Log.i(TAG, "onDetachedFromActivity: ");
        mAttached = false;
        if (mEventSink != null) {
            mEventSink.success("detached");
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        mEventSink = events;
        // A new listener gets "attached" at once while an activity is attached; otherwise the
        // next attach tells it.
        if (mAttached) {
            mEventSink.success("attached");
        }
    }

    @Override
    public void onCancel(Object arguments) {
        // After cancel, attach state is still tracked in mAttached but no longer sent.
        mEventSink = null;
    }
}
