/*
 * Builds, once and at class initialisation, the platform's default X509 trust manager and a TLS
 * SSLContext on top of it, and shares both as public constants. Any failure becomes an
 * IllegalStateException inside static initialisation, so the class fails to initialise instead of
 * returning a half-built context.
 */
package com.quavatro.cyvozo.network.http;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS for the app's clients: the platform's trusted certificates, and a context built on them.
 */
public final class SSLFactory {
    /**
     * Static fields initialise in textual order, so trustManager must stay above sslContext, which
     * is built from it.
     */
    public static final X509TrustManager trustManager = systemTrustManager();
    public static final SSLContext sslContext = newContext(trustManager);

    private SSLFactory() {
    }

    private static X509TrustManager systemTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            // The first X509TrustManager the factory offers is used; any other kind is skipped.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
            throw new IllegalStateException("no X509TrustManager");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SSLContext newContext(X509TrustManager trustManager) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is presented, and a null random source
            // selects the default one.
            context.init(null, new TrustManager[]{trustManager}, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
