/*
 * A `WebChromeClient` for the Flutter `WebView` that handles three jobs: file uploads, fullscreen
 * video and console logs. For uploads, each `openFileChooser` and `onShowFileChooser` variant
 * stores the page's callback in a static field of `WebViewFlutterPlugin`. It then checks storage
 * and camera permission and either requests them or launches a chooser that offers a gallery pick
 * plus a camera capture. Fullscreen video is handled by `onShowCustomView`/`onHideCustomView`,
 * which add and remove the view on the window's decor and save and restore the system UI flags.
 * Console messages go to the plugin's log callback when one is set.
 */
package io.flutter.plugins.webviewflutter;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

public class FlutterWebWebChromeClient extends WebChromeClient {
    private static final String TAG = "FlutterChromeClient";

    private Activity mActivity;
    // 大小屏幕切换
    private WebView mWebView;
    /**
     * The request codes identify the chooser result and the permission request when they come back
     * to the activity.
     */
    public static final int REQUEST_CODE_FILE_CHOOSER = 12312424;
    public static final int REQUEST_CODE_REQUEST_PERMISSION = 1;

    private View mCustomView;
    private CustomViewCallback mCustomViewCallback;
    /**
     * Saved in `onShowCustomView` and written back in `onHideCustomView`, so the bars return to
     * their state before fullscreen.
     */
    private int normalSystemUiVisibility;

    public FlutterWebWebChromeClient(Activity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    /**
     * After this, `onShowCustomView` and `onHideCustomView` return early because `mActivity` is
     * null.
     */
    public void dispose() {
        this.mActivity = null;
    }

    private void checkPermission(Activity activity) {
        // Below Android 6.0 permissions are granted at install, so the chooser opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, CAMERA) == PERMISSION_GRANTED) {
                showFileChooser();
            } else {
                String[] permissions = new String[]{WRITE_EXTERNAL_STORAGE, CAMERA};
                // When either permission is missing both are requested and this method does not
                // open the chooser.
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE_REQUEST_PERMISSION);
            }
        } else {
            showFileChooser();
        }
    }

    /**
     * 打开相机和相册
     * showFileChooser
     */
    private void showFileChooser() {
        Intent selectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        selectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        selectionIntent.setType("image/*");
        // 凭借照相机
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo file is named by the current time in milliseconds at the root of external
        // storage; its path is stored statically so the captured image can be found after the
        // camera returns.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri photoOutputUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".flutter.image_provider", new File(path));
            //将拍取的照片保存到指定URI
            WebViewFlutterPlugin.mCameraFilePath = path;
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoOutputUri);
        } else {
            Uri photoOutputUri = Uri.fromFile(new File(path));
            WebViewFlutterPlugin.mCameraFilePath = path;
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoOutputUri);
        }
        // The gallery pick is the chooser's main intent and the camera is offered as an extra
        // initial choice.
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        chooser.putExtra(Intent.EXTRA_INTENT, selectionIntent);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        mActivity.startActivityForResult(chooser, REQUEST_CODE_FILE_CHOOSER);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        Log.i(TAG, String.format("onShowCustomView: view width = %d, height = %d", view.getWidth(), view.getHeight()));

        // if a view already exists then immediately terminate the new one
        if (mCustomView != null || mActivity == null) {
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        mCustomView.setBackgroundColor(Color.BLACK);
        mCustomViewCallback = callback;

        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        normalSystemUiVisibility = decor.getWindowSystemUiVisibility();
        decor.addView(mCustomView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The `WebView` is hidden so only the fullscreen view shows over the decor.
        mWebView.setVisibility(View.GONE);

        // Hides the status and navigation bars in sticky immersive mode while content lays out
        // under them.
        decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
        super.onShowCustomView(view, callback);
    }

    /**
     * 视频播放退出全屏会被调用的
     */
    @Override
    public void onHideCustomView() {
        // The `WebView` is made visible again before the checks, so it reappears even when no
        // custom view is held.
        mWebView.setVisibility(View.VISIBLE);
        if (mCustomView == null || mActivity == null) {
            return;
        }
        mCustomView.setVisibility(View.GONE);

        // Remove the custom view from its container.
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        decor.removeView(mCustomView);
        // The callback is told only after the view has left the decor, and the field is cleared so
        // a new custom view can be shown.
        mCustomViewCallback.onCustomViewHidden();
        mCustomView = null;

        super.onHideCustomView();
        // The saved flags are written back after the super call.
        decor.setSystemUiVisibility(normalSystemUiVisibility);
    }

    /**
     * These `openFileChooser` overloads are not overrides; each stores a single-`Uri` callback
     * where `onShowFileChooser` stores a `Uri[]` one.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        WebViewFlutterPlugin.sUploadCallBack = uploadMsg;
        checkPermission(mActivity);
    }

    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        WebViewFlutterPlugin.sUploadCallBack = uploadMsg;
        checkPermission(mActivity);// 权限判断
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        WebViewFlutterPlugin.sUploadCallBack = uploadMsg;
        checkPermission(mActivity);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Returning true tells the `WebView` this client owns the request and will answer through
        // `filePathCallback`.
        WebViewFlutterPlugin.sUploadCallBackAboveL = filePathCallback;
        checkPermission(mActivity);// 权限判断
        return true;
    }
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // The message is built only when a log callback is set, as source file, line number and
        // text with Chinese labels.
        if (WebViewFlutterPlugin.getIKLogCallback() != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("源文件名：").append(consoleMessage.sourceId())
                    .append("：行号：").append(consoleMessage.lineNumber())
                    .append(":log内容：").append(consoleMessage.message());
            WebViewFlutterPlugin.getIKLogCallback().log(sb.toString());
        }
        // The return value of the super call decides whether the `WebView` still handles the
        // message itself.
        return super.onConsoleMessage(consoleMessage);
    }
}
