/*
 * Starts Xiaomi push in the main process, with the app id and key from PushUtils.getMetaData, and
 * routes the SDK's log output to android.util.Log. The regId is read from MiPushClient when a user
 * or the device registers. If it is not ready yet, MiMessageReceiver registers the user once it
 * arrives, using sUID.
 */
package com.quavatro.ikpush.platform.mi;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.quavatro.ikpush.platform.PushLoader;
import com.quavatro.ikpush.register.RegisterHelper;
import com.quavatro.ikpush.utils.PushUtils;
import com.quavatro.cyvozo.logger.IKLog;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.Arrays;
import java.util.List;

public class MiPushLoader extends PushLoader {
    
    private static final String TAG = "MiPushLoader";
    public static final int PUSH_TYPE_MI_PUSH = 3;

    /**
     * Uid of the logged-in user, zero when none; MiMessageReceiver registers a newly received
     * regId only while this is positive.
     */
    protected static int sUID = 0;

    @Override
    public void init(Context context) {
        // registerPush runs only in the main process, and is skipped when no metadata bundle is
        // found.
        if (PushUtils.isMainProcess(context)) {
            Bundle bundle = PushUtils.getMetaData(context);
            if (bundle != null) {
                MiPushClient.registerPush(context, bundle.getString("MI_APP_ID"), bundle.getString("MI_APP_KEY"));
            }
        }

        // Installed in every process, outside the main-process check.
        Logger.setLogger(context, new LoggerInterface() {
            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                Log.d(TAG, content, t);
            }

            @Override
            public void log(String content) {
                Log.d(TAG, content);
            }
        });
    }

    @Override
    public void register(Context context, int uid) {
        sUID = uid;
        String regId = MiPushClient.getRegId(context);
        if (!TextUtils.isEmpty(regId)) {
            RegisterHelper.register(context, uid, PUSH_TYPE_MI_PUSH, regId);
        }
    }

    @Override
    public void unRegister(Context context, int uid) {
        // Clears only a matching uid, so logging out a stale user keeps the current one.
        if(uid == sUID){
            sUID = 0;
        }
    }

    @Override
    public void registerByDeviceId(Context context) {
        IKLog.d("PushUtils", "MiPushLoader registerByDeviceId");
        String regId = MiPushClient.getRegId(context);
        // Unlike the user path, an empty regId leaves nothing pending: neither this class nor
        // MiMessageReceiver registers by device id afterwards.
        if (!TextUtils.isEmpty(regId)) {
            RegisterHelper.registerByDeviceId(context, PUSH_TYPE_MI_PUSH, regId);
        }
    }

    @Override
    public void unRegisterByDeviceId(Context context) {
        IKLog.d("PushUtils", "MiPushLoader unRegisterByDeviceId");
    }

    @Override
    public List<String> getSupportLaunchers() {
        return Arrays.asList(
                "com.miui.miuilite",
                "com.miui.home",
                "com.miui.miuihome",
                "com.miui.miuihome2",
                "com.miui.mihome",
                "com.miui.mihome2",
                "com.i.miui.launcher"
        );
    }
}
