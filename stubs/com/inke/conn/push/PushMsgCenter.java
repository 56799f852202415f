package com.inke.conn.push;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Stand-in for the long-connection SDK's PushMsgCenter: hands each message that arrives on the
 * connection to every registered observer.
 */
public class PushMsgCenter {
    private static final PushMsgCenter INSTANCE = new PushMsgCenter();
    private final List<PushMsgObserver> observers = new CopyOnWriteArrayList<>();

    public static PushMsgCenter getInstance() {
        return INSTANCE;
    }

    public void registerMsgObserver(PushMsgObserver observer) {
        observers.add(observer);
    }

    public void dispatch(JSONObject msg) {
        for (PushMsgObserver observer : observers) {
            observer.onNewMsg(msg);
        }
    }
}
