package com.quavatro.ikpush;

import android.content.Context;

import org.json.JSONObject;

/**
 * 推送事件监听：透传消息与通知点击
 */
public interface PushListener {
    /**
     * A pass-through message of the push channel {@code type}.
     */
    void onReceive(Context context, int type, JSONObject msg);

    /**
     * A tapped notification of the push channel {@code type}, with the link it carries.
     */
    void onNotification(Context context, int type, String link);
}
