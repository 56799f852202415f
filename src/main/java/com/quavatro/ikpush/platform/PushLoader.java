/*
 * Contract each push platform implements: init, user and device-id registration hooks, and the
 * launcher packages PushFacade matches to decide whether the platform is enabled.
 */
package com.quavatro.ikpush.platform;

import android.content.Context;

import java.util.List;

/**
 * 推送平台抽象
 */
public abstract class PushLoader {

    public abstract void init(Context context);

    public abstract void register(Context context, int uid);

    public abstract void unRegister(Context context, int uid);

    public abstract void registerByDeviceId(Context context);

    public abstract void unRegisterByDeviceId(Context context);

    public abstract List<String> getSupportLaunchers();
}
