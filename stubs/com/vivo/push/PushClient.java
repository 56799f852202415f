package com.vivo.push;

import android.content.Context;
import android.os.Build;

import com.vivo.push.util.VivoPushException;

/**
 * Stand-in for the vivo push SDK's PushClient (the vendor service is not rebuilt). Push is
 * supported on vivo devices. After turnOnPush the vendor hands the reg id through onRegId, which
 * keeps it and tells the waiting listener.
 */
public class PushClient {
    private static PushClient sInstance;
    private boolean initialized;
    private String regId;
    private IPushActionListener turnOnListener;

    public static synchronized PushClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushClient();
        }
        return sInstance;
    }

    public boolean isSupport() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public void initialize() throws VivoPushException {
        if (!isSupport()) {
            throw new VivoPushException("vivo push is not supported on this device");
        }
        initialized = true;
    }

    public String getRegId() {
        return regId;
    }

    public void turnOnPush(IPushActionListener listener) {
        turnOnListener = initialized ? listener : null;
        if (!initialized) {
            listener.onStateChanged(-1);
        }
    }

    /** The vendor hands the reg id for push that was turned on. */
    public void onRegId(String id) {
        if (turnOnListener != null) {
            regId = id;
            turnOnListener.onStateChanged(0);
            turnOnListener = null;
        }
    }
}
