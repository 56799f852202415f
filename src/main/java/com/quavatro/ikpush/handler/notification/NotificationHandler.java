/*
 * Handles a tapped push notification. It pulls the "link" field from the content's JSON and hands
 * it to each registered push listener.
 */
package com.quavatro.ikpush.handler.notification;

import android.content.Context;
import android.text.TextUtils;

import com.quavatro.cyvozo.logger.IKLog;
import com.quavatro.ikpush.PushFacade;
import com.quavatro.ikpush.PushListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知点击：把内容里的链接（JSON的"link"）交给每个监听者
 */
public final class NotificationHandler {
    private static final String TAG = "NotificationHandler";

    private NotificationHandler() {
    }

    public static void handle(Context context, int type, String content) {
        String link;
        try {
            // optString gives "" when "link" is absent. A null content makes the constructor throw
            // NullPointerException, which is caught alongside malformed JSON.
            link = new JSONObject(content).optString("link");
        } catch (JSONException | NullPointerException e) {
            link = null;
        }
        // A missing, empty or unparsable link is only logged, and no listener hears of the tap.
        if (TextUtils.isEmpty(link)) {
            IKLog.e(TAG, "type " + type + " content carries no link: " + content);
            return;
        }
        // Listeners are called in the facade's order, on the thread that called handle.
        for (PushListener listener : PushFacade.getInstance().getPushListeners()) {
            listener.onNotification(context, type, link);
        }
    }
}
