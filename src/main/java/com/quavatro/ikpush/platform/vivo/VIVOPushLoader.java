/*
 * Registers user and device push tokens with PushClient through RegisterHelper under type code
 * PUSH_TYPE_VIVO, and does nothing on devices where PushClient reports no support. init starts the
 * client and, if no regId exists yet, turns push on. register and registerByDeviceId later read
 * whatever regId the client holds and send it only when non-empty, with no retry.
 */
package com.quavatro.ikpush.platform.vivo;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quavatro.ikpush.platform.PushLoader;
import com.quavatro.ikpush.register.RegisterHelper;
import com.quavatro.cyvozo.logger.IKLog;
import com.vivo.push.PushClient;
import com.vivo.push.util.VivoPushException;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class VIVOPushLoader extends PushLoader {

    private static final String TAG = "VIVOPushLoader";

    public static final int PUSH_TYPE_VIVO = 10;

    /**
     * Current user id shared across all instances; 0 means no user, unlike the OPPO loader's -1.
     */
    protected static int sUID;

    @Override
    public void init(Context context) {
        IKLog.d("PushUtils", "VIVOPushLoader init: ");
        if (!PushClient.getInstance(context).isSupport()) {
            return;
        }
        try {
            PushClient.getInstance(context).initialize();
            String regId = PushClient.getInstance(context).getRegId();
            IKLog.i("PushUtils", "VIVOPushLoader init: regId " + regId);

            // The turnOnPush callback only logs. The new regId is not sent from here and is picked
            // up by a later register or registerByDeviceId call.
            if (TextUtils.isEmpty(regId)) {
                //建议对turnOnPush设置回调
                PushClient.getInstance(context).turnOnPush(state -> IKLog.i("PushUtils", "VIVOPushLoader onStateChanged: " + state));
            }
        } catch (VivoPushException e) {
            // A VivoPushException is logged and swallowed, so init never throws it to the caller.
            IKLog.e("PushUtils", Log.getStackTraceString(e));
        }

    }

    @Override
    public void register(Context context, int id) {
        // Stored before the support check, so unRegister can still clear it.
        sUID = id;
        if (!PushClient.getInstance(context).isSupport()) {
            IKLog.e("PushUtils", "VIVOPushLoader register: vivo push is not support");
            return;
        }

        String regId = PushClient.getInstance(context).getRegId();
        IKLog.i("PushUtils", String.format(Locale.getDefault(), "%s register id = %d, regId = %s", TAG, id, regId));
        if (!TextUtils.isEmpty(regId)) {
            RegisterHelper.register(context, id, PUSH_TYPE_VIVO, regId);
        }
    }

    @Override
    public void unRegister(Context context, int id) {
        // A non-matching id leaves the current user set.
        if (sUID == id) {
            sUID = 0;
        }
    }

    @Override
    public void registerByDeviceId(Context context) {
        IKLog.d("PushUtils", "VIVOPushLoaderregisterByDeviceId isSupport:" + PushClient.getInstance(context).isSupport());
        if (!PushClient.getInstance(context).isSupport()) {
            return;
        }
        String registerId = PushClient.getInstance(context).getRegId();
        if (!TextUtils.isEmpty(registerId)) {
            RegisterHelper.registerByDeviceId(context, PUSH_TYPE_VIVO, registerId);
        }
    }

    @Override
    public void unRegisterByDeviceId(Context context) {
        IKLog.d("PushUtils", "VIVOPushLoaderunRegisterByDeviceId");
    }

    @Override
    public List<String> getSupportLaunchers() {
        return Arrays.asList("com.bbk.launcher2", "com.vivo.launcher", "com.vivo.simplelauncher");
    }
}
