package com.talrivan.idcard_detector;

import android.app.Activity;
import android.content.Intent;

import com.talrivan.idcard_detector.myapplication.NewDetectActivity;

import io.flutter.plugin.common.MethodChannel;

/**
 * Opens NewDetectActivity for a caller and hands it the scan's result: the saved card image's
 * path, or null when the user went back. Each start is answered once.
 */
public class DetectorManager {
    private static final DetectorManager INSTANCE = new DetectorManager();

    private MethodChannel.Result mResult;

    public static DetectorManager getInstance() {
        return INSTANCE;
    }

    public void startDetect(Activity activity, MethodChannel.Result result) {
        mResult = result;
        activity.startActivity(new Intent(activity, NewDetectActivity.class));
    }

    public void executeResult(String path) {
        MethodChannel.Result result = mResult;
        mResult = null;
        if (result != null) {
            result.success(path);
        }
    }
}
