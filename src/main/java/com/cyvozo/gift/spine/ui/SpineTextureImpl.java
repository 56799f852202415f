/*
 * Plays spine animation bundles one at a time on a Cocos2dxView that draws into a Flutter surface
 * texture. runAnim queues a bundle path with its head entities, and outQueue starts the next one
 * whenever nothing is playing. The view's completion callback clears isPlaying, passes the
 * finished path to the outer listener and dequeues again. stopAnim empties the queue and clears
 * the current animation. After release, isReleased makes runAnim and outQueue return at once and
 * stops the completion callback before the listener.
 */
package com.cyvozo.gift.spine.ui;

import android.content.Context;
import android.util.Log;

import com.cyvozo.gift.cocoscustom.Cocos2dxView;

import io.flutter.view.TextureRegistry;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import org.cocos2dx.lib.SpineHeadEntity;

import rx.functions.Action1;

public class SpineTextureImpl {
    private static final String TAG = "Spine";
    /**
     * Pending bundles in arrival order; only outQueue takes from it, and stopAnim empties it.
     */
    private final Queue<AnimModel> mAnimQueue = new ArrayDeque<>();
    private TextureRegistry.SurfaceTextureEntry mSurfaceTextureEntry;
    private Action1<String> mOutOnAnimListener;
    private Cocos2dxView mCocosView;
    /**
     * Gates outQueue. It is set when a bundle starts and cleared by the completion callback or by
     * stopAnim.
     */
    private boolean isPlaying;
    /**
     * Set by release and never cleared; runAnim, outQueue and the completion callback check it.
     */
    private boolean isReleased;
    public SpineTextureImpl(Context context, TextureRegistry.SurfaceTextureEntry surfaceTextureEntry) {
        this.mSurfaceTextureEntry = surfaceTextureEntry;
        initView(context);
    }

    private void initView(Context context) {
        mCocosView = new Cocos2dxView(context, mSurfaceTextureEntry);
        mCocosView.setCompleteListener((path) -> {
            Log.i(TAG, "onPlayComplete. isReleased:" + isReleased);
            isPlaying = false;
            if (isReleased) return;

            if (mOutOnAnimListener != null) mOutOnAnimListener.call(path);
            outQueue();
        });
        if (mCocosView != null) mCocosView.prepare();

        // 延迟 2 秒后再尝试出队一次
        mCocosView.mHandler.postDelayed(() -> {
            // The null check skips this retry once release has dropped the view.
            if (mCocosView != null) outQueue();
        }, 2000L);
    }

    public void release() {
        Log.i(TAG, "JAVA Spine release called.");
        isReleased = true;

        if (mCocosView != null) {
            mCocosView.setCompleteListener(null);
            mCocosView.doExitView();
            mCocosView = null;
        }
    }

    public void setOnAnimListener(Action1<String> listener) {
        mOutOnAnimListener = listener;
    }

    public void callAnimEnd() {
        if (mOutOnAnimListener != null) {
            // An empty path tells the listener that an animation ended without a bundle playing;
            // SpineTextureWrapper.playUrl uses this when a download holds no bundle.
            mOutOnAnimListener.call("");
        }
    }

    public void runAnim(String bundlePath, List<SpineHeadEntity> entities) {
        Log.i(TAG, "runAnim called. path:" + bundlePath);
        if (isReleased) {
            Log.i(TAG, "runAnim isReleased, return ");
            return;
        }
        mAnimQueue.add(new AnimModel(bundlePath, entities));
        outQueue();
    }

    public void stopAnim() {
        Log.i(TAG, "stopAnim size :" + mAnimQueue.size());
        mAnimQueue.clear();
        // clearCurAnim runs only while something plays; after release the view is null and the
        // call is skipped.
        if (isPlaying && mCocosView != null) mCocosView.clearCurAnim();
        isPlaying = false;
    }

    private void outQueue() {
        Log.i(TAG, "outQueue called. ");
        if (isReleased) {
            return;
        }
        if (isPlaying) {
            Log.i(TAG, "outQueue isPlaying. return ");
            return;
        }
        Log.i(TAG, "outQueue size :" + mAnimQueue.size());
        AnimModel animModel = mAnimQueue.poll();
        if (animModel != null) {
            Log.i(TAG, "outQueue startPlay path=" + animModel.bundlePath);
            isPlaying = true;
            // mCocosView is non-null here: release sets isReleased before nulling it, and that
            // case has already returned above.
            mCocosView.runAnim(animModel.bundlePath, animModel.entities);
        } else {
            // The queue is empty and isPlaying is already false here, so stopAnim only clears state
            // and never calls clearCurAnim.
            stopAnim();
        }
    }

    private static class AnimModel {
        public String bundlePath;
        public List<SpineHeadEntity> entities;

        public AnimModel(String bundlePath, List<SpineHeadEntity> entities) {
            this.bundlePath = bundlePath;
            this.entities = entities;
        }
    }

}
