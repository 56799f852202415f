/*
 * Holds the Huawei push state shared with HuaWeiMessageService. If the token is already known, a
 * registration request calls RegisterHelper at once. Otherwise the stored uid or device-id flag
 * lets onNewToken make the call when the token arrives.
 */
package com.quavatro.ikpush.platform.huawei;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.push.HmsMessaging;
import com.quavatro.ikpush.platform.PushLoader;
import com.quavatro.ikpush.register.RegisterHelper;
import com.quavatro.cyvozo.logger.IKLog;

import java.util.Arrays;
import java.util.List;

public class HuaWeiPushLoader extends PushLoader {

    public static final int PUSH_TYPE_HMS = 8;

    protected static boolean sRegisterByDeviceId = false;
    /**
     * Zero means no user is logged in; HuaWeiMessageService registers new tokens for a user only
     * while this is positive.
     */
    protected static int sUId = 0;

    @Override
    public void init(Context context) {
        // Lets HMS obtain a token on its own rather than waiting for an explicit token request.
        HmsMessaging.getInstance(context).setAutoInitEnabled(true);
    }

    @Override
    public void register(Context context, int uid) {
        sUId = uid;
        if (!TextUtils.isEmpty(HuaWeiMessageService.sTOKEN)) {
            RegisterHelper.register(context, uid, PUSH_TYPE_HMS, HuaWeiMessageService.sTOKEN);
        }

    }

    @Override
    public void unRegister(Context context, int uid) {
        // Clears only a matching uid, so a logout for a stale user keeps the current one.
        if(sUId == uid) {
            sUId = 0;
        }
    }

    @Override
    public void registerByDeviceId(Context context) {
        IKLog.d("PushUtils", "HuaWeiPushLoader registerByDeviceId");
        if (!TextUtils.isEmpty(HuaWeiMessageService.sTOKEN)) {
            RegisterHelper.registerByDeviceId(context, PUSH_TYPE_HMS, HuaWeiMessageService.sTOKEN);
        }else {
            // No token yet, so the request is left as a flag for onNewToken to honour.
            sRegisterByDeviceId = true;
        }
    }

    @Override
    public void unRegisterByDeviceId(Context context) {
        IKLog.d("PushUtils", "HuaWeiPushLoader unRegisterByDeviceId");
        sRegisterByDeviceId = false;
    }

    @Override
    public List<String> getSupportLaunchers() {
        return Arrays.asList(
                "com.huawei.android.launcher",
                "com.hihonor.android.launcher"
        );
    }

}
