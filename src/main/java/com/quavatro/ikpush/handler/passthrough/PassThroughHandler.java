/*
 * Parses a pass-through push message's content as a JSON object and hands that object to each
 * registered push listener.
 */
package com.quavatro.ikpush.handler.passthrough;

import android.content.Context;

import com.quavatro.cyvozo.logger.IKLog;
import com.quavatro.ikpush.PushFacade;
import com.quavatro.ikpush.PushListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 透传消息：内容按JSON解析后交给每个监听者
 */
public final class PassThroughHandler {
    private static final String TAG = "PassThroughHandler";

    private PassThroughHandler() {
    }

    public static void handle(Context context, int type, String content) {
        JSONObject msg;
        try {
            // Null content throws NullPointerException and is handled like content that is not
            // JSON.
            msg = new JSONObject(content);
        } catch (JSONException | NullPointerException e) {
            IKLog.e(TAG, "type " + type + " content is not JSON: " + content);
            return;
        }
        // Each listener receives the same JSONObject instance, on the caller's thread.
        for (PushListener listener : PushFacade.getInstance().getPushListeners()) {
            listener.onReceive(context, type, msg);
        }
    }
}
