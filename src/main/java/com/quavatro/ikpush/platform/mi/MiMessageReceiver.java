/*
 * Handles Xiaomi push callbacks. Pass-through content goes to PassThroughHandler. A click is
 * handled locally or by the superclass, depending on the parsed content. A successful register
 * result is reported for the logged-in user through RegisterHelper.
 */
package com.quavatro.ikpush.platform.mi;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.talrivan.cupid.push.LxXMPushMessageReceiver;
import com.talrivan.cupid.push.MiPushMessageContentModel;
import com.quavatro.ikpush.handler.notification.NotificationHandler;
import com.quavatro.ikpush.handler.passthrough.PassThroughHandler;
import com.quavatro.ikpush.register.RegisterHelper;
import com.quavatro.ikpush.utils.BuildProps;
import com.quavatro.cyvozo.logger.IKLog;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.List;

/**
 * 小米推送
 */

public class MiMessageReceiver extends LxXMPushMessageReceiver {
    private static final String TAG = "MiMessageReceiver";

    // onReceivePassThroughMessage是用来接收服务器发来的透传消息
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        PassThroughHandler.handle(context, MiPushLoader.PUSH_TYPE_MI_PUSH, message.getContent());
    }

    // 用来接收服务器推送的通知消息，用户点击后触发的回调函数。
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        IKLog.i(TAG, "onNotificationMessageClicked: miPushMessage = " + miPushMessage);
        // If the content does not parse to a model with a non-empty app id and an rc value,
        // NotificationHandler handles it here and the superclass never sees it. Gson returns null
        // for empty content, which takes this path.
        MiPushMessageContentModel miMessageContentModel = new Gson().fromJson(miPushMessage.getContent(), MiPushMessageContentModel.class);
        if(miMessageContentModel == null || TextUtils.isEmpty(miMessageContentModel.getAppId()) || miMessageContentModel.getRc() == null){
            NotificationHandler.handle(context, MiPushLoader.PUSH_TYPE_MI_PUSH, miPushMessage.getContent());
            return;
        }

        super.onNotificationMessageClicked(context, miPushMessage);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageArrived(context, miPushMessage);
        IKLog.d(TAG, "onNotificationMessageArrived: " + miPushMessage.getContent());
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        // The superclass sees register results only when BuildProps.isXiaomi holds.
        if (BuildProps.isXiaomi()) {
            super.onReceiveRegisterResult(context, miPushCommandMessage);
        }
        String command = miPushCommandMessage.getCommand();
        List<String> arguments = miPushCommandMessage.getCommandArguments();
        String regId = null;
        // The regId is the first command argument; a null or empty argument list leaves it null,
        // so nothing is registered.
        if (arguments != null && arguments.size() > 0) {
            regId = arguments.get(0);
        }

        // Requires the register command, result code 0, a regId and a logged-in user. If the regId
        // arrives before login, MiPushLoader.register reads it from MiPushClient instead.
        if ("register".equals(command)
                && miPushCommandMessage.getResultCode() == 0L
                && !TextUtils.isEmpty(regId) && MiPushLoader.sUID > 0) {
            RegisterHelper.register(context, MiPushLoader.sUID, MiPushLoader.PUSH_TYPE_MI_PUSH, regId);
        }
    }

}
