package com.heytap.msp.push;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.heytap.msp.push.callback.ICallBackResultService;

/**
 * Stand-in for the OPPO HeyTap push SDK's HeytapPushManager (the vendor service is not rebuilt).
 * Push is supported on OPPO, realme and OnePlus devices. The vendor answers a register request
 * through onRegisterResult, which keeps a successful register id and calls the register callback.
 */
public class HeytapPushManager {
    private static ICallBackResultService sCallback;
    private static String sRegisterId;

    public static void init(Context context, boolean debug) {
        Log.i("HeytapPushManager", "init");
    }

    public static boolean isSupportPush(Context context) {
        String maker = Build.MANUFACTURER;
        return "OPPO".equalsIgnoreCase(maker) || "realme".equalsIgnoreCase(maker) || "OnePlus".equalsIgnoreCase(maker);
    }

    public static void requestNotificationPermission() {
        Log.i("HeytapPushManager", "requestNotificationPermission");
    }

    public static String getRegisterID() {
        return sRegisterId;
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        sCallback = callback;
    }

    public static ICallBackResultService getPushCallback() {
        return sCallback;
    }

    /** The vendor's answer to the last register request. */
    public static void onRegisterResult(int responseCode, String registerId) {
        if (responseCode == 0) {
            sRegisterId = registerId;
        }
        if (sCallback != null) {
            sCallback.onRegister(responseCode, registerId);
        }
    }
}
