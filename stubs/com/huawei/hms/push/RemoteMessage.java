package com.huawei.hms.push;

/**
 * Stand-in for Huawei HMS Push Kit's RemoteMessage: a data message as the vendor hands it over.
 */
public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
