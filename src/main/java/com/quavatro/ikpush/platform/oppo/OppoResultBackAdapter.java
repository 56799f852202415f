/*
 * Implements each callback of the OPPO push SDK's result interface by forwarding its arguments
 * unchanged to an optional wrapped implementation. Code can therefore always hand the SDK a
 * non-null callback object, whether or not it has a handler of its own.
 */
package com.quavatro.ikpush.platform.oppo;

import com.heytap.msp.push.callback.ICallBackResultService;

/**
 * Passes every OPPO push callback on to the wrapped one (if any).
 */
public class OppoResultBackAdapter implements ICallBackResultService {
    /**
     * May be null. Every method checks it first, so with no wrapped callback each result is
     * silently dropped.
     */
    private final ICallBackResultService mWrapped;

    public OppoResultBackAdapter(ICallBackResultService wrapped) {
        mWrapped = wrapped;
    }

    /**
     * Register results, like every other result here, reach the wrapped callback with the same
     * arguments and on the thread the SDK used.
     */
    @Override
    public void onRegister(int responseCode, String registerID) {
        if (mWrapped != null) {
            mWrapped.onRegister(responseCode, registerID);
        }
    }

    @Override
    public void onUnRegister(int responseCode) {
        if (mWrapped != null) {
            mWrapped.onUnRegister(responseCode);
        }
    }

    @Override
    public void onSetPushTime(int responseCode, String pushTime) {
        if (mWrapped != null) {
            mWrapped.onSetPushTime(responseCode, pushTime);
        }
    }

    @Override
    public void onGetPushStatus(int responseCode, int status) {
        if (mWrapped != null) {
            mWrapped.onGetPushStatus(responseCode, status);
        }
    }

    @Override
    public void onGetNotificationStatus(int responseCode, int status) {
        if (mWrapped != null) {
            mWrapped.onGetNotificationStatus(responseCode, status);
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        if (mWrapped != null) {
            mWrapped.onError(errorCode, message);
        }
    }
}
