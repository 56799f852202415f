// Stand-in for the Cocos2d-x view that renders Spine bundles into a Flutter surface texture (the
// engine and its renderer are not rebuilt). It draws nothing: runAnim holds the bundle for
// PLAY_MILLIS, then reports completion with its path on the main thread.
package com.cyvozo.gift.cocoscustom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.view.TextureRegistry;

import java.util.List;

import org.cocos2dx.lib.SpineHeadEntity;

public class Cocos2dxView {
    public interface CompleteListener {
        void onComplete(String path);
    }

    public static final long PLAY_MILLIS = 1000;
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    private CompleteListener mListener;
    private Runnable mCurrent;

    public Cocos2dxView(Context context, TextureRegistry.SurfaceTextureEntry entry) {
    }

    public void setCompleteListener(CompleteListener listener) {
        mListener = listener;
    }

    public void prepare() {
    }

    public void runAnim(String path, List<SpineHeadEntity> heads) {
        clearCurAnim();
        mCurrent = () -> {
            mCurrent = null;
            if (mListener != null) mListener.onComplete(path);
        };
        mHandler.postDelayed(mCurrent, PLAY_MILLIS);
    }

    public void clearCurAnim() {
        if (mCurrent != null) mHandler.removeCallbacks(mCurrent);
        mCurrent = null;
    }

    public void doExitView() {
        clearCurAnim();
    }
}
