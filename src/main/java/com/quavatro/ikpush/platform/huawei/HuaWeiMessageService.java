/*
 * Receives HMS callbacks. Each new token is kept in sTOKEN for HuaWeiPushLoader and registered at
 * once for the current user, or for the device when the loader has asked for that. Data messages
 * are passed on as pass-through content.
 */
package com.quavatro.ikpush.platform.huawei;

import android.text.TextUtils;

import com.huawei.hms.push.RemoteMessage;
import com.quavatro.ikpush.handler.passthrough.PassThroughHandler;
import com.quavatro.ikpush.register.RegisterHelper;
import com.quavatro.cyvozo.logger.IKLog;

import io.rong.push.platform.hms.HMSPushService;

/**
 * HuaWei推送
 */

public class HuaWeiMessageService extends HMSPushService {
    private static final String TAG = "HuaWeiMessageService";

    /**
     * Last non-empty token; HuaWeiPushLoader reads it when registration is requested after the
     * token has arrived.
     */
    protected static String sTOKEN;

    @Override
    public void onNewToken(String token) {
        IKLog.d(TAG, "onNewToken: token = " + token);
        super.onNewToken(token);

        if (TextUtils.isEmpty(token)) {
            return;
        }

        sTOKEN = token;
        if (HuaWeiPushLoader.sUId > 0) {
            RegisterHelper.register(getApplicationContext(), HuaWeiPushLoader.sUId, HuaWeiPushLoader.PUSH_TYPE_HMS, token);
        }

        // The flag stays set until unRegisterByDeviceId, so each later token is registered by
        // device id too.
        if (HuaWeiPushLoader.sRegisterByDeviceId) {
            RegisterHelper.registerByDeviceId(getApplicationContext(), HuaWeiPushLoader.PUSH_TYPE_HMS, token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        IKLog.d(TAG, "onMessageReceived: ");
        super.onMessageReceived(remoteMessage);
        String content = remoteMessage.getData();
        if (TextUtils.isEmpty(content)) {
            return;
        }
        PassThroughHandler.handle(getApplicationContext(), HuaWeiPushLoader.PUSH_TYPE_HMS, content);
    }
}
