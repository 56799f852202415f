/*
 * Runs a camera preview, passes each frame to the native CardRegion detector, and draws the
 * reported card outline on a RectView laid over the preview. Once the detector reports status 0
 * with confidence, it decodes the detector's image, saves it as a PNG in the cache, hands the path
 * to DetectorManager and closes. The camera starts only after the camera permission is granted,
 * and the overlay views are added the first time the preview surface is created.
 * mIsHandleDetectedArea makes sure a confident detection is handed off only once. Pressing back
 * hands off null instead.
 */
package com.talrivan.idcard_detector.myapplication;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talrivan.idcard_detector.DetectorManager;
import com.talrivan.idcard_detector.R;
import com.quavatro.cyvozo.business.commercial.gain.ocrauth.newDetect.CardRegion;
import com.quavatro.cyvozo.business.commercial.gain.ocrauth.newDetect.DetectInfo;
import com.quavatro.cyvozo.business.commercial.gain.ocrauth.newDetect.MyPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NewDetectActivity extends Activity implements MyCameraManager.OnPreviewFrameListener, View.OnClickListener {

    /**
     * Request code for the camera permission; onRequestPermissionsResult checks it to recognise
     * its own result.
     */
    private int CODE_FOR_CAMERA_PERMISSION = 100;
    private MyCameraManager mMyCameraManager;
    private boolean mIsViewInited;
    private RectView mRectView;
    private SurfaceView mCameraSurfaceView;
    private RelativeLayout mCameraViewContainer;
    private ImageView mImageView;
    /**
     * Gates the hand-off of a confident detection. It is cleared after the first hand-off and when
     * the surface is destroyed, and set again when the surface is created.
     */
    private boolean mIsHandleDetectedArea = true;

    static {
        // Runs at class load, so the native library is present before any CardRegion call.
        System.loadLibrary("CardRegion");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is added, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// 5.0
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.new_detect_layout);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_flash).setOnClickListener(this);

        mCameraViewContainer = findViewById(R.id.cameraViewContainer);
        // The manager delivers frames back to this activity through onPreviewFrame.
        mMyCameraManager = new MyCameraManager(this, getWindowManager());
        mMyCameraManager.setOnPreviewFrameListener(this);
        mMyCameraManager.setFps(15);
        // With the permission already granted the camera starts now; otherwise startup waits for
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            initCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CODE_FOR_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CODE_FOR_CAMERA_PERMISSION) {
            // Request for camera permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. Start camera preview.
                initCamera();
            } else {
                // Permission request was denied.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    // Explain why the permission is needed and offer to request it again.
                    new AlertDialog.Builder(this)
                            .setMessage("需要摄像头权限")
                            .setPositiveButton("OK", (dialog, which) -> {
                                // Asks again with the same request code, so the answer comes back
                                // to this method. When no rationale is to be shown, no dialog
                                // appears and the preview stays off.
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                                        CODE_FOR_CAMERA_PERMISSION);
                            })
                            .setNegativeButton("Cancel", null)
                            .create().show();
                }
            }
        }
    }

    private void initCamera() {
        // Posting defers the work until the container has been laid out, so getHeight and getWidth
        // return real sizes. Note that height is passed first and width second.
        mCameraViewContainer.post(new Runnable() {
            @Override
            public void run() {
                mMyCameraManager.setExpectedPreviewSize(mCameraViewContainer.getHeight(), mCameraViewContainer.getWidth());
                mCameraSurfaceView = mMyCameraManager.getCameraSurfaceView(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        // 初始化预览相关View
                        Log.i("CameraSurfaceView", "surfaceCreated");
                        // initView returns early after its first run, so a recreated surface does
                        // not stack duplicate overlays.
                        initView();
                        mIsHandleDetectedArea = true;
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        Log.i("CameraSurfaceView", "surfaceChanged");
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        // 离开页面时调用
                        Log.i("CameraSurfaceView", "surfaceDestroyed");
                        mIsHandleDetectedArea = false;
                        mImageView.setVisibility(View.GONE);
                        if (mRectView != null) {
                            // The RectView gets a one-element array here rather than null.
                            mRectView.updateDrawData(new int[1]);
                        }
                    }
                });
                // The surface view is added before the overlays that initView adds, and later
                // children draw on top of it.
                mCameraViewContainer.addView(mCameraSurfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mMyCameraManager.startPreview();
            }
        });
    }

    private void initView() {
        if (mIsViewInited) {   // 防止出现叠加view
            return;
        }
        mIsViewInited = true;

        int width = getResources().getDisplayMetrics().widthPixels;
        // Scales the preview to full screen width while keeping its aspect ratio, swapping the
        // preview sides when it is rotated. Example: a screen width of 1080 with a rotated
        // 1920x1080 preview gives 1080 / 1080 * 1920 = 1920. The float result is truncated to an
        // int.
        int height = (int) ((float) width / (mMyCameraManager.isRotated() ?
                mMyCameraManager.getPreviewHeight() : mMyCameraManager.getPreviewWidth())
                * (mMyCameraManager.isRotated() ?
                mMyCameraManager.getPreviewWidth() : mMyCameraManager.getPreviewHeight()));
        ViewGroup.LayoutParams layoutParams = mCameraSurfaceView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        mCameraSurfaceView.setLayoutParams(layoutParams);
        // 覆盖页面
        mRectView = new RectView(this);
        // The overlay uses the same width and height as the resized surface view.
        mCameraViewContainer.addView(mRectView, new ViewGroup.LayoutParams(width, height));
        // 隐藏页面
        mImageView = new ImageView(this);
        mImageView.setVisibility(View.GONE);
        mImageView.setBackgroundColor(Color.BLACK);
        mCameraViewContainer.addView(mImageView, new ViewGroup.LayoutParams(width, height));
    }

    @Override
    public void onPreviewFrame(byte[] data, int width, int height) {
        // Frames that arrive before initView has created the overlays are dropped.
        if (mRectView == null || mImageView == null) {
            return;
        }
        // The detector is initialised again on every frame with the same fixed arguments.
        CardRegion.init(90, 0, 500, 300, 2);
        // The frame's height is passed before its width, the reverse of the callback's order.
        DetectInfo result = CardRegion.detect(data, height, width);
        if (result == null) {
            mRectView.updateDrawData(null);
        } else if (result.status != 0) {
            mRectView.setPaintColor(Color.RED);
            MyPoint[] points = result.points;
            if (points != null && points.length == 4) {
                int[] coordinates = new int[8];
                // j starts at -1 and is pre-incremented, so point i fills indices 2i and 2i+1. For
                // example, point 2 lands at indices 4 and 5. Coordinates are truncated to ints.
                for (int i = 0, j = -1; i < 4; i++) {
                    MyPoint point = points[i];
                    coordinates[++j] = (int) point.x;
                    coordinates[++j] = (int) point.y;
                }
                mRectView.updateDrawData(coordinates);
            }
        } else if (result.confidence) {
            mRectView.updateDrawData(null);
            // Status 0 with confidence: the outline is cleared, and the encoded image is fetched
            // from the native side and decoded.
            byte[] picture = CardRegion.getPicBMP();
            if (picture == null) {
                return;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0,
                    picture.length);
            if (bitmap != null) {
                // Only the first successful decode acts on the result. The preview is stopped
                // before the hand-off and the activity then finishes.
                if (mIsHandleDetectedArea) {
                    mIsHandleDetectedArea = false;
                    if (mMyCameraManager != null) {
                        mMyCameraManager.stopPreview();
                    }
                    // saveBitmapToLocal returns an empty string on failure, so the receiver can
                    // get "" instead of a path.
                    DetectorManager.getInstance().executeResult(saveBitmapToLocal(bitmap));
                    finish();
                }
            }
        } else {
            // Status 0 without confidence draws the outline in white.
            mRectView.setPaintColor(Color.WHITE);

            MyPoint[] points = result.points;
            if (points != null && points.length == 4) {
                int[] coordinates = new int[8];
                for (int i = 0, j = -1; i < 4; i++) {
                    MyPoint point = points[i];
                    coordinates[++j] = (int) point.x;
                    coordinates[++j] = (int) point.y;
                }
                mRectView.updateDrawData(coordinates);
            }
        }
    }

    /**
     * Writes the bitmap to cache/detect/detect_<millis>.png and returns its absolute path. It
     * returns "" for a null bitmap or an IOException. Two saves in the same millisecond would
     * share one file name.
     */
    private String saveBitmapToLocal(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }

        // 获取缓存目录路径
        String cacheDirPath = getCacheDir().getPath();
        Log.d("Save Bitmap", "Ready to save picture");
        // 图片文件路径
        String filePath = cacheDirPath + "/detect/";
        File file = new File(filePath);
        if (!file.exists()) {
            // The result of mkdirs is not checked. If the directory is missing, opening the stream
            // throws FileNotFoundException, which the catch below turns into "".
            file.mkdirs();
        }
        String fileName = "detect_"+System.currentTimeMillis() + ".png";
        file = new File(file, fileName);
        try (FileOutputStream os = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 80 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, os);
            os.flush();
            Log.d("Save Bitmap", "The picture is save to your phone!");
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the native detector's resources when the activity is destroyed.
        CardRegion.release();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            // Hands off null so the waiting caller learns the screen closed without a picture.
            DetectorManager.getInstance().executeResult(null);
            finish();
        } else if (v.getId() == R.id.iv_flash) {
            // isFlashEnable holds the last requested state. It starts false and is flipped only
            // after enableFlash has been called.
            mMyCameraManager.enableFlash(!isFlashEnable);
            isFlashEnable = !isFlashEnable;
        }
    }

    boolean isFlashEnable;
}
