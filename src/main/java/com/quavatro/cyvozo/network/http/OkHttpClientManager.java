package com.quavatro.cyvozo.network.http;

import com.quavatro.cyvozo.base.utils.guava.Supplier;
import com.quavatro.cyvozo.base.utils.guava.Suppliers;
import com.quavatro.cyvozo.ikdnsoptimize.adapter.DnsOptimizeAdapter;
import com.talrivan.network.talrivan_network.FlutterHttp;

import okhttp3.OkHttpClient;

/**
 * The app's one shared OkHttpClient, built on first use from FlutterHttp's default builder
 * (timeouts, interceptors, SSL, dispatcher) with the DNS optimizer as its resolver.
 */
public final class OkHttpClientManager {
    private static final Supplier<OkHttpClient> CLIENT = Suppliers.memoize(new Supplier<OkHttpClient>() {
        @Override
        public OkHttpClient get() {
            return FlutterHttp.DEFAULT_CLIENT_BUILDER_SUPPLIER.get().dns(new DnsOptimizeAdapter()).build();
        }
    });

    private OkHttpClientManager() {
    }

    public static OkHttpClient getClient() {
        return CLIENT.get();
    }
}
