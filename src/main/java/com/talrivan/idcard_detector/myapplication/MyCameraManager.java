/*
 * Callers set the fps and expected size before startPreview, since openCamera reads them only when
 * it opens the camera. startPreview and surface creation may come in either order: a preview
 * started with no surface runs without a display, and surfaceCreated calls startPreview again to
 * attach it. stopPreview keeps the camera open; only surfaceDestroyed releases it.
 */
package com.talrivan.idcard_detector.myapplication;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * The back camera's preview through android.hardware.Camera: shown on the SurfaceView that
 * getCameraSurfaceView makes, each preview frame (NV21) handed to the listener with its size.
 * The camera opens on startPreview and is released when the surface goes away; a new surface
 * reopens it while the preview is wanted.
 */
public class MyCameraManager {
    private static final String TAG = "MyCameraManager";

    /**
     * Width and height are the preview size in the sensor's axes; when isRotated is true they are
     * swapped against the screen.
     */
    public interface OnPreviewFrameListener {
        void onPreviewFrame(byte[] data, int width, int height);
    }

    private final Activity mActivity;
    private final WindowManager mWindowManager;
    private OnPreviewFrameListener mListener;
    /**
     * openCamera compares it times 1000 with the supported ranges; if no range contains it, the
     * camera's default range stays.
     */
    private int mFps;
    private int mExpectedWidth;
    private int mExpectedHeight;
    private Camera mCamera;
    private SurfaceHolder mHolder;
    /**
     * Set by startPreview and cleared by stopPreview; a newly created surface reopens the camera
     * only while it is set.
     */
    private boolean mPreviewWanted;
    private boolean mRotated;
    private int mPreviewWidth;
    private int mPreviewHeight;

    public MyCameraManager(Activity activity, WindowManager windowManager) {
        mActivity = activity;
        mWindowManager = windowManager;
    }

    public void setOnPreviewFrameListener(OnPreviewFrameListener listener) {
        mListener = listener;
    }

    public void setFps(int fps) {
        mFps = fps;
    }

    /** The size of the view that shows the preview; the closest preview size is chosen. */
    public void setExpectedPreviewSize(int height, int width) {
        mExpectedHeight = height;
        mExpectedWidth = width;
    }

    /**
     * The internal callback tracks the holder and opens or releases the camera; the caller's
     * callback is added to the same holder beside it.
     */
    public SurfaceView getCameraSurfaceView(SurfaceHolder.Callback callback) {
        SurfaceView view = new SurfaceView(mActivity);
        view.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mHolder = holder;
                if (mPreviewWanted) {
                    startPreview();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mHolder = null;
                if (mCamera != null) {
                    // The frame callback is cleared before release so that no frame from a
                    // released camera reaches the listener.
                    mCamera.setPreviewCallback(null);
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                }
            }
        });
        view.getHolder().addCallback(callback);
        return view;
    }

    /**
     * Opens the camera when none is open, which also covers reopening after surfaceDestroyed.
     */
    public void startPreview() {
        mPreviewWanted = true;
        if (mCamera == null) {
            openCamera();
        }
        if (mHolder != null) {
            try {
                mCamera.setPreviewDisplay(mHolder);
            } catch (IOException e) {
                Log.e(TAG, "setPreviewDisplay", e);
            }
        }
        mCamera.startPreview();
    }

    public void stopPreview() {
        mPreviewWanted = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /** Whether frames are turned a quarter against the screen (width and height swap). */
    public boolean isRotated() {
        return mRotated;
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    public void enableFlash(boolean enable) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        List<String> modes = params.getSupportedFlashModes();
        if (modes == null) { // no flash
            return;
        }
        String on = modes.contains(Camera.Parameters.FLASH_MODE_TORCH) ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_ON;
        params.setFlashMode(enable ? on : Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(params);
    }

    private void openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int id = 0;
        // Walking from the last id down to 0 leaves the lowest-numbered back camera in id; with no
        // back camera, camera 0 is opened.
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                id = i;
            }
        }
        Camera.getCameraInfo(id, info);
        mCamera = Camera.open(id);
        // Surface.ROTATION_0 .. ROTATION_270 are 0 .. 3.
        int orientation = (info.orientation - mWindowManager.getDefaultDisplay().getRotation() * 90 + 360) % 360;
        mRotated = orientation % 180 != 0;
        mCamera.setDisplayOrientation(orientation);

        Camera.Parameters params = mCamera.getParameters();
        // The expected size in the sensor's axes.
        int width = mRotated ? mExpectedHeight : mExpectedWidth;
        int height = mRotated ? mExpectedWidth : mExpectedHeight;
        Camera.Size best = null;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            if (best == null || score(size, width, height) < score(best, width, height)) {
                best = size;
            }
        }
        params.setPreviewSize(best.width, best.height);
        int[] fpsRange = null;
        for (int[] range : params.getSupportedPreviewFpsRange()) {
            // Keeps the narrowest range that contains the wanted rate. Example: fps 15 is 15000;
            // of [7500, 30000] and [15000, 15000], the second wins because it is 0 wide against
            // 22500.
            if (range[0] <= mFps * 1000 && mFps * 1000 <= range[1]
                    && (fpsRange == null || range[1] - range[0] < fpsRange[1] - fpsRange[0])) {
                fpsRange = range;
            }
        }
        if (fpsRange != null) {
            params.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        mCamera.setParameters(params);
        mPreviewWidth = best.width;
        mPreviewHeight = best.height;
        mCamera.setPreviewCallback((data, camera) -> {
            if (mListener != null) {
                mListener.onPreviewFrame(data, mPreviewWidth, mPreviewHeight);
            }
        });
    }

    /** Lower is closer: the aspect ratio counts first, then the width. */
    private static double score(Camera.Size size, int width, int height) {
        // Example: for a wanted 1920 x 1080, 1280 x 720 has the same ratio and scores 640, while
        // 1440 x 1080 scores about 44444 + 480 = 44924. A height of 0 drops the ratio term.
        double ratio = height > 0 ? Math.abs((double) size.width / size.height - (double) width / height) : 0;
        return ratio * 100000 + Math.abs(size.width - width);
    }
}
