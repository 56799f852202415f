/*
 * Exposes spine gift animations to Flutter over the "spine.texture" method channel, each drawn
 * into a Flutter surface texture. A "create" call registers a new texture, wraps it in a
 * SpineTextureWrapper and answers with its texture id. The "play", "stop" and "release" calls then
 * look the player up by that id. When an animation completes, the wrapper's callback sends
 * "animationDidComplete" back with the path and id. Create releases every earlier player, so only
 * one is kept at a time, and leaving the activity releases them all.
 */
package com.cyvozo.gift.spine.api;

import android.app.Activity;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.cyvozo.gift.spine.ui.SpineTextureWrapper;
import com.quavatro.cyvozo.logger.IKLog;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * spine动画纹理插件
 */
public class SpineTexturePlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    /**
     * Default buffer size given to each new surface texture in handleCreate: 720 wide by 1080
     * high.
     */
    public static final int RENDER_HEIGHT = 1080;
    public static final int RENDER_WIDTH = 720;
    /**
     * Channel name; the Dart side must open a MethodChannel with the same string.
     */
    public static final String NAME = "spine.texture";
    private static final String TAG = "SpineTexturePlugin";
    /**
     * Players keyed by the texture registry's id; handleCreate empties it first, so it holds at
     * most one entry.
     */
    private final LongSparseArray<SpineTextureWrapper> mSpineTextures = new LongSparseArray<>();
    private MethodChannel mMethodChannel;
    private FlutterPluginBinding mPluginBinding;
    private ActivityPluginBinding mActivityBinding;

    public SpineTexturePlugin() {
    }

    @Override
    public void onAttachedToEngine(final FlutterPluginBinding flutterPluginBinding) {
        mPluginBinding = flutterPluginBinding;
        // The guard keeps the first channel if the engine attaches again without a detach in
        // between.
        if (mMethodChannel == null) {
            mMethodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), NAME);
            mMethodChannel.setMethodCallHandler(this);
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        if (mMethodChannel != null) {
            // Unhooks the handler so the engine no longer routes calls to this plugin.
            mMethodChannel.setMethodCallHandler(null);
            mMethodChannel = null;
        }
        mPluginBinding = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        IKLog.d(TAG, String.format("onMethodCall: %s", call.method));
        switch (call.method) {
            case "create":
                handleCreate(call, result);
                break;
            case "play":
                handlePlay(call, result);
                break;
            case "stop":
                handleStop(call, result);
                break;
            case "release":
                handleRelease(call, result);
                break;
            default:
                result.notImplemented();
        }
    }

    private void handleCreate(MethodCall call, MethodChannel.Result result) {
        // Create needs the activity for the Cocos view and the engine binding for the texture
        // registry, so it returns early without either.
        if (mActivityBinding == null || mPluginBinding == null) return;
        disposeSpinePlayers();// 删除之前的纹理
        Activity activity = mActivityBinding.getActivity();
        TextureRegistry.SurfaceTextureEntry surfaceTexture = mPluginBinding.getTextureRegistry()
                .createSurfaceTexture();
        surfaceTexture.surfaceTexture().setDefaultBufferSize(RENDER_WIDTH, RENDER_HEIGHT);
        // The registry's id is both the id the Dart Texture widget shows and the key into
        // mSpineTextures.
        long id = surfaceTexture.id();
        // The completion callback captures id, so each player reports its own id; it checks the
        // channel because a completion can arrive after the engine detached.
        SpineTextureWrapper spineTexture = new SpineTextureWrapper(activity, surfaceTexture, (path) -> {
            if (mMethodChannel != null) {
                Map<String, Object> arguments = new HashMap<>();
                arguments.put("path", path);
                arguments.put("id", id);
                mMethodChannel.invokeMethod("animationDidComplete", arguments);
            }
        });
        mSpineTextures.put(id, spineTexture);
        IKLog.i(TAG, String.format("handleCreate: id = %d, texture = %s", id, spineTexture));
        Map<String, Object> ret = new HashMap<>();
        ret.put("id", id);
        result.success(ret);
    }

    private SpineTextureWrapper getSpineItem(MethodCall call) {
        // The id argument must be present and an Integer: it is unboxed to int, then widened to
        // long for the LongSparseArray lookup.
        int id = call.argument("id");
        SpineTextureWrapper spineTexture = mSpineTextures.get(id);
        IKLog.i(TAG, String.format("getSpineItem: id = %d, spineTexture = %s, mSpineTextures size = %d", id, spineTexture, mSpineTextures.size()));
        return spineTexture;
    }

    private void handlePlay(MethodCall call, MethodChannel.Result result) {
        SpineTextureWrapper spineTexture = getSpineItem(call);
        if (spineTexture == null) {
            result.error("handlePlay", "not found", null);
            return;
        }
        String url = call.argument("url");
        String path = call.argument("path");
        String asset = call.argument("asset");
        String senderAvatar = call.argument("sender_avatar");
        String receiveAvatar = call.argument("receive_avatar");
        int id = call.argument("id");
        IKLog.i(TAG, String.format("handlePlay: id = %d, spineTexture = %s, path = %s, url = %s, " + "asset = %s", id,
                spineTexture,
                path, url, asset));
        // Sources are tried in the order url, path, asset; with all three empty nothing plays, yet
        // the call still succeeds.
        if (!TextUtils.isEmpty(url)) {
            spineTexture.playUrl(url, senderAvatar, receiveAvatar);
        } else if (!TextUtils.isEmpty(path)) {
            spineTexture.playPath(path, senderAvatar, receiveAvatar);
        } else if (!TextUtils.isEmpty(asset)) {
            spineTexture.playAssets(asset, senderAvatar, receiveAvatar);
        }
        // Success is sent at once, before any download or loading finishes; the end is reported
        // later through animationDidComplete.
        result.success("");
    }

    private void handleStop(MethodCall call, MethodChannel.Result result) {
        SpineTextureWrapper spineTexture = getSpineItem(call);
        if (spineTexture == null) {
            result.error("handleStop", "not found", null);
            return;
        }
        int id = call.argument("id");
        IKLog.i(TAG, String.format("handleStop: id = %d, spineTexture = %s", id, spineTexture));
        spineTexture.stop();
        result.success("");
    }

    private void handleRelease(MethodCall call, MethodChannel.Result result) {
        SpineTextureWrapper spineTexture = getSpineItem(call);
        if (spineTexture == null) {
            result.error("handleRelease", "not found", null);
            return;
        }
        // Release tears down the Cocos view and pending loads; once the entry is removed, later
        // calls with this id get "not found".
        spineTexture.release();
        int id = call.argument("id");
        IKLog.i(TAG, String.format("handleRelease: id = %d, spineTexure = %s", id, spineTexture));
        mSpineTextures.remove(id);
        result.success("");
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        mActivityBinding = binding;
    }

    /**
     * Players stay alive across configuration changes; the reattach hands over the new activity's
     * binding.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // The new binding is what the next create reads its activity from.
        mActivityBinding = binding;
    }

    @Override
    public void onDetachedFromActivity() {
        // Players are built on the activity, so leaving it for good releases all of them.
        mActivityBinding = null;
        disposeSpinePlayers();
    }

    private void disposeSpinePlayers() {
        // Each player is released by index before clear drops the references.
        for (int i = 0; i < mSpineTextures.size(); i++) {
            mSpineTextures.valueAt(i).release();
        }
        mSpineTextures.clear();
    }

}
