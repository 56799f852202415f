package com.cyvozo.gift.spine.ui;

import com.quavatro.cyvozo.logger.IKLog;

import rx.Subscriber;

/**
 * Ends a chain that works through its side effects; an error is logged under the chain's name.
 */
public class DefaultSubscriber extends Subscriber<Object> {
    private final String mName;

    public DefaultSubscriber(String name) {
        mName = name;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        IKLog.e(mName, "onError: " + e);
    }

    @Override
    public void onNext(Object o) {
    }
}
