/*
 * Each of the three answers is posted to the main looper and passed on to the wrapped result
 * there. post queues the call even when it comes from the main thread, so the answer always
 * arrives after the caller's current work.
 */
package com.talrivan.network.talrivan_network;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

/**
 * Answers a method call on the main thread, as Flutter requires, from whichever thread the answer
 * comes.
 */
class MethodResultWrapper implements MethodChannel.Result {
    private final MethodChannel.Result methodResult;
    /**
     * Bound to the main looper when the wrapper is made, so the wrapper works from whichever
     * thread creates it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    MethodResultWrapper(MethodChannel.Result result) {
        methodResult = result;
    }

    @Override
    public void success(final Object result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                methodResult.success(result);
            }
        });
    }

    @Override
    public void error(final String errorCode, final String errorMessage, final Object errorDetails) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                methodResult.error(errorCode, errorMessage, errorDetails);
            }
        });
    }

    @Override
    public void notImplemented() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                methodResult.notImplemented();
            }
        });
    }
}
