/*
 * Plays a video over the host activity for Flutter. A start call records the file path, makes sure
 * a player exists and lazily adds a transparent full-screen TextureView to the activity's content.
 * Playback begins in the view's surface-available callback, or directly in start when the surface
 * is already ready; both read the shared mVideoPath. Player events become maps with a code and a
 * message, pushed to Flutter on the UI thread through the event stream. Destroying the surface
 * tears down the player and the view, so a later start rebuilds both.
 */
package com.talrivan.videogift;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.talrivan.videogift.player.VideoGiftPlayer;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public class VideoGiftPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    public static final String PLUGIN_NAME = "com.talrivan.cupid/videogift";
    public static final String EVENT_NAME = "com.talrivan.cupid/videogift_event";

    private Activity mActivity;
    private MethodChannel mMethodChannel;
    private EventChannel mEventChannel;
    private EventChannel.EventSink mEventSink;

    /**
     * Path from the last start, read when the surface becomes available; stop clears it so a late
     * surface callback starts nothing.
     */
    private String mVideoPath;
    private VideoGiftPlayer videoGiftPlayer;
    private TextureView mTextureView;

    /**
     * True between surface-available and surface-destroyed, and tells start whether it can play at
     * once or must wait for the callback.
     */
    private boolean isSurfaceReady = false;


    /**
     * Codes the player reports to the listener, passed on in the map's code field; for example,
     * playComplete reaches Flutter as code 3 with a message.
     */
    public static final int GiftPlayerEventCode_playSuccess = 0;   // 播放成功
    public static final int GiftPlayerEventCode_fileNotExist = 1;   //文件不存在
    public static final int GiftPlayerEventCode_formatError = 2;   //文件格式错误
    public static final int GiftPlayerEventCode_playComplete = 3;    //播放完成

    public VideoGiftPlugin() {
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        mMethodChannel = new MethodChannel(binding.getBinaryMessenger(), PLUGIN_NAME);
        mMethodChannel.setMethodCallHandler(this);

        mEventChannel = new EventChannel(binding.getBinaryMessenger(), EVENT_NAME);
        mEventChannel.setStreamHandler(this);
    }


    /**
     * Legacy Registrar entry point, which wires the same two channels and takes the activity
     * straight from the registrar.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        //此处activity为registrar.activity()
        VideoGiftPlugin plugin = new VideoGiftPlugin();
        plugin.mActivity = registrar.activity();
        //通道建立部分
        MethodChannel methodChannel = new MethodChannel(registrar.messenger(), PLUGIN_NAME);
        methodChannel.setMethodCallHandler(plugin);

        plugin.mEventChannel = new EventChannel(registrar.messenger(), EVENT_NAME);
        plugin.mEventChannel.setStreamHandler(plugin);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

        switch (call.method) {
            case "start":
                Log.d("ljc", "start onMethodCall");
                // Stored first so the surface callback, which may run later, sees the new path.
                mVideoPath = call.argument("filePath");

                // Called before the view exists so a player is ready for the first surface
                // callback; it does nothing if a player already exists.
                initVideoGiftPlayer();

                // The view is built once, and later starts reuse it and rely on the direct-play
                // branch below.
                if (mTextureView == null) {
                    mTextureView = new TextureView(mActivity);
                    // The view covers the whole content area.
                    mActivity.addContentView(mTextureView, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    // Non-opaque, so the view can show what lies beneath it wherever frames are
                    // transparent.
                    mTextureView.setOpaque(false);

                    mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

                        @Override
                        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                            // An earlier surface destruction may have dropped the player, so it is
                            // rebuilt here.
                            if (videoGiftPlayer == null) {
                                initVideoGiftPlayer();
                            }
                            videoGiftPlayer.setDisplaySurface(new Surface(surfaceTexture), width, height);

                            isSurfaceReady = true;
                            String filePath = mVideoPath;
                            Log.d("ljc", "onSurfaceTextureAvailable filePath=" + filePath + "===width=" + width + "===height=" + height);

                            // An empty or null path, as after stop, leaves the surface attached
                            // but idle.
                            if (!TextUtils.isEmpty(filePath)) {
                                videoGiftPlayer.setVideoPath(filePath);
                                videoGiftPlayer.startPlay();
                            }
                        }

                        @Override
                        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                        }

                        @Override
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                            Log.d("ljc", "onSurfaceTextureDestroyed");
                            isSurfaceReady = false;
                            // The player is stopped, unbound from the surface and dropped, so the
                            // next start builds a new player and a new view.
                            if (videoGiftPlayer != null) {
                                videoGiftPlayer.stopPlay();
                                videoGiftPlayer.setDisplaySurface(null, 0, 0);
                                videoGiftPlayer.setEventListener(null);
                                videoGiftPlayer = null;
                            }
                            mTextureView = null;
                            // Returning true lets the TextureView release the SurfaceTexture
                            // itself.
                            return true;
                        }

                        @Override
                        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                        }
                    });
                }

                // Covers repeat starts on a view whose surface already exists, where the available
                // callback will not fire again.
                if (isSurfaceReady && videoGiftPlayer != null) {
                    String filePath = mVideoPath;
                    if (!TextUtils.isEmpty(filePath)) {
                        videoGiftPlayer.setVideoPath(filePath);
                        videoGiftPlayer.startPlay();
                    }
                }
                // Success is returned before playback begins, and problems arrive later as events.
                result.success(null);
                break;
            case "stop":
                // With no player there is nothing to stop, but the path is cleared either way.
                if (videoGiftPlayer != null) {
                    videoGiftPlayer.stopPlay();
                }
                mVideoPath = null;
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private void initVideoGiftPlayer() {
        if (videoGiftPlayer == null) {
            videoGiftPlayer = new VideoGiftPlayer(mActivity);
            videoGiftPlayer.setEventListener(new VideoGiftPlayer.EventListener() {
                @Override
                public void onVideoEvent(int eventCode, int networkStatus) {
                    // Each event gets a fresh map, captured by its Runnable, so later events
                    // cannot overwrite it.
                    final Map data = new HashMap();
                    data.put("code", eventCode);
                    switch (eventCode) {
                        // Success events are not forwarded to Flutter.
                        case GiftPlayerEventCode_playSuccess:
                            break;
                        case GiftPlayerEventCode_fileNotExist: {
                            data.put("message", "文件不存在");
                            // The sink is used on the UI thread, where Flutter expects event
                            // channel messages, and is null-checked inside the Runnable because
                            // the listener may cancel before it runs.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mEventSink != null) {
                                        mEventSink.success(data);
                                    }
                                }
                            });
                            break;
                        }
                        case GiftPlayerEventCode_formatError: {
                            data.put("message", "播放失败");
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mEventSink != null) {
                                        mEventSink.success(data);
                                    }
                                }
                            });
                            break;
                        }
                        case GiftPlayerEventCode_playComplete: {
                            data.put("message", "播放完成");
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mEventSink != null) {
                                        mEventSink.success(data);
                                    }
                                }
                            });
                            break;
                        }
                        // Unknown codes are dropped.
                        default:
                            break;
                    }
                }
            });

        }
    }


    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // A new subscription replaces the previous sink; only one listener is held.
        mEventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        mEventSink = null;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        mMethodChannel.setMethodCallHandler(null);
        mEventChannel.setStreamHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // This activity hosts the TextureView added by start and is used to build players.
        mActivity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        mActivity = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change is handled as a full detach followed by attaching the new
        // activity.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }
}
