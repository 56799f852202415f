package io.rong.push;

import android.content.Context;
import android.util.Log;

import io.rong.push.common.PushCacheHelper;

/**
 * Stand-in for RongCloud push's PushManager (RongCloud's servers are not rebuilt): it caches the
 * vendor token it receives as "type|token", logs errors and records the RongCloud notifications
 * that reach it.
 */
public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private String lastClickedMessage;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void onReceiveToken(Context context, PushType type, String token) {
        PushCacheHelper.getInstance().saveTokenInfo(context, type.getName() + "|" + token);
    }

    public void onErrorResponse(Context context, PushType type, String action, long code) {
        Log.e("RongPush", type.getName() + " " + action + " failed: " + code);
    }

    public void onNotificationMessageArrived(Context context, PushType type, String content) {
        Log.i("RongPush", type.getName() + " arrived: " + content);
    }

    public void onNotificationMessageClicked(Context context, PushType type, String content) {
        lastClickedMessage = content;
    }

    public String getLastClickedMessage() {
        return lastClickedMessage;
    }
}
