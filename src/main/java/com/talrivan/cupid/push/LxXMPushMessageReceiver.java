/*
 * Xiaomi push receiver. It passes notification taps and arrivals, with their content, to the
 * io.rong PushManager as the XIAOMI type. It turns the register command result into a token or a
 * request_token error. Each callback then continues to the superclass.
 */
package com.talrivan.cupid.push;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import io.rong.push.PushManager;
import io.rong.push.PushType;

/**
 * The app's Xiaomi push receiver: hands RongCloud's messages, arrivals and the register result to
 * RongCloud, then to the Xiaomi SDK.
 */
public class LxXMPushMessageReceiver extends PushMessageReceiver {

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        PushManager.getInstance().onNotificationMessageClicked(context, PushType.XIAOMI, message.getContent());
        super.onNotificationMessageClicked(context, message);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        PushManager.getInstance().onNotificationMessageArrived(context, PushType.XIAOMI, message.getContent());
        super.onNotificationMessageArrived(context, message);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        // Results of other commands skip PushManager and only reach the superclass.
        if ("register".equals(message.getCommand())) {
            List<String> arguments = message.getCommandArguments();
            // Result code 0 means success and the token is the first argument. A success without
            // arguments is therefore reported as an error with code 0.
            if (message.getResultCode() == 0 && arguments != null && !arguments.isEmpty()) {
                PushManager.getInstance().onReceiveToken(context, PushType.XIAOMI, arguments.get(0));
            } else {
                PushManager.getInstance().onErrorResponse(context, PushType.XIAOMI, "request_token", message.getResultCode());
            }
        }
        super.onReceiveRegisterResult(context, message);
    }
}
