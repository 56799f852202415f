package io.rong.push.platform;

import android.content.Context;

import io.rong.push.pushconfig.PushConfig;

/**
 * Stand-in for RongCloud push's IPush: a vendor processor that RongCloud asks to register.
 */
public interface IPush {
    void register(Context context, PushConfig pushConfig, long delayTime);
}
