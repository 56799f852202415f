package com.quavatro.cyvozo.network.http;

import okhttp3.OkHttpClient;

/**
 * Temporary placeholder until the network work lands: one shared client.
 */
public final class OkHttpClientManager {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private OkHttpClientManager() {
    }

    public static OkHttpClient getClient() {
        return CLIENT;
    }
}
