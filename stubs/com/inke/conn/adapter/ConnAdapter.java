package com.inke.conn.adapter;

import android.app.Application;
import android.util.Log;

import com.inke.conn.push.PushMsgCenter;

import org.json.JSONObject;

/**
 * Stand-in for the long-connection SDK's ConnAdapter and its server (neither is rebuilt). init
 * takes the session and the config URL, start connects a user (only after init), stop
 * disconnects. The server delivers a message through onServerMessage, which reaches
 * PushMsgCenter only while connected.
 */
public class ConnAdapter {
    private static String sConfigUrl;
    private static volatile boolean sConnected;

    public static synchronized void init(Application application, long appSessionId, String configUrl) {
        sConfigUrl = configUrl;
        Log.i("ConnAdapter", "init session " + appSessionId + " config " + configUrl);
    }

    public static synchronized void start(int uid) {
        if (sConfigUrl == null) {
            throw new IllegalStateException("ConnAdapter.init must be called before start");
        }
        sConnected = true;
    }

    public static synchronized void stop() {
        sConnected = false;
    }

    /** The server sends a message; false when no connection is up. */
    public static boolean onServerMessage(JSONObject msg) {
        if (!sConnected) {
            return false;
        }
        PushMsgCenter.getInstance().dispatch(msg);
        return true;
    }
}
