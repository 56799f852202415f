package io.flutter.plugins.webviewflutter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import java.io.File;

/**
 * Holds the H5 page's waiting file-chooser callback and answers it with the chooser's result, and
 * holds the log callback that page console messages go to.
 */
public class WebViewFlutterPlugin {
    /** Where the camera writes its photo when it is chosen. */
    public static String mCameraFilePath;
    public static ValueCallback<Uri> sUploadCallBack;
    public static ValueCallback<Uri[]> sUploadCallBackAboveL;
    private static IKLogCallback sIKLogCallback;

    public interface IKLogCallback {
        void log(String message);
    }

    public static IKLogCallback getIKLogCallback() {
        return sIKLogCallback;
    }

    public static void setIKLogCallback(IKLogCallback callback) {
        sIKLogCallback = callback;
    }

    /**
     * Answers the waiting callback with the chooser's result: the picked file, or the camera's
     * file when the result carries none; nothing on cancel. False for other request codes.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FlutterWebWebChromeClient.REQUEST_CODE_FILE_CHOOSER) {
            return false;
        }
        Uri result = null;
        if (resultCode == Activity.RESULT_OK) {
            result = data != null && data.getData() != null ? data.getData() : Uri.fromFile(new File(mCameraFilePath));
        }
        answer(result);
        return true;
    }

    /** Answers the waiting callback, if any, with the file or with nothing. */
    public static void answer(Uri result) {
        if (sUploadCallBackAboveL != null) {
            sUploadCallBackAboveL.onReceiveValue(result == null ? null : new Uri[]{result});
        }
        if (sUploadCallBack != null) {
            sUploadCallBack.onReceiveValue(result);
        }
        sUploadCallBackAboveL = null;
        sUploadCallBack = null;
    }
}
