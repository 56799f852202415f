package com.inke.conn.push;

import org.json.JSONObject;

/**
 * Stand-in for the long-connection SDK's PushMsgObserver: hears each push message.
 */
public interface PushMsgObserver {
    void onNewMsg(JSONObject msgObj);
}
