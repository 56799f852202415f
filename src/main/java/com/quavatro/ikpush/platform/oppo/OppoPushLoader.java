/*
 * Connects user and device push registration to the Heytap push SDK, sending tokens through
 * RegisterHelper with type code PUSH_TYPE_OPPO. init must run first: it initialises the SDK,
 * requests notification permission on the first resumed activity, and installs a RongOppoPushProxy
 * listener that caches tokens in rongOppoToken and forwards them for the current uid. Token lookup
 * tries the SDK register ID, then the cached io.rong token. Only registerByDeviceId falls back to
 * a fresh registration using manifest metadata.
 */
package com.quavatro.ikpush.platform.oppo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.quavatro.ikpush.platform.PushLoader;
import com.quavatro.ikpush.register.RegisterHelper;
import com.quavatro.ikpush.utils.PushUtils;
import com.quavatro.cyvozo.logger.IKLog;

import io.rong.push.PushType;
import io.rong.push.common.PushCacheHelper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class OppoPushLoader extends PushLoader {

    /**
     * Type code sent with every RegisterHelper call from this loader.
     */
    public static final int PUSH_TYPE_OPPO = 9;

    /**
     * Last non-empty token from the proxy callback, read first by getRongCloudOppoCacheToken.
     */
    private String rongOppoToken;
    /**
     * -1 means no user (register() has not run yet, or unRegister logged the user out), and the
     * proxy callback in init only forwards tokens while a user is set.
     */
    private int uid = -1;

    @Override
    public void init(Context context) {
        //初始化OPPO推推SDK，本地为OPPO机型不会初始化。
        HeytapPushManager.init(context, true);
        //所有机型都检测，只会在oppo上请求通知权限
        if (!HeytapPushManager.isSupportPush(context)) {
            return;
        }
        ((Application)context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override
            public void onActivityStarted(Activity activity) {}
            @Override
            public void onActivityResumed(Activity activity) {
                //引导用户到设置中去进行设置
                HeytapPushManager.requestNotificationPermission();
                ((Application)context).unregisterActivityLifecycleCallbacks(this);
            }
            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivityStopped(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override
            public void onActivityDestroyed(Activity activity) {}
        });

        // Only a non-empty token is checked, not responseCode. With no user set, the token is just
        // cached for a later register call.
        RongOppoPushProxy.injection(new RongOppoPushProxy.SimpleCallBackResultService() {

            @Override
            public void onRegister(int responseCode, String token) {
                if (!TextUtils.isEmpty(token)) {
                    rongOppoToken = token;
                    if (uid != -1) {
                        RegisterHelper.register(context, uid, PUSH_TYPE_OPPO, token);
                    }
                }
            }
        });
    }

    @Override
    public void register(Context context, int id) {
        // uid is stored first so that a token arriving later through the proxy callback is
        // registered for this user.
        uid = id;
        if (!HeytapPushManager.isSupportPush(context)) {
            return;
        }
        String deviceToken = HeytapPushManager.getRegisterID();
        if (TextUtils.isEmpty(deviceToken)) {
            deviceToken = getRongCloudOppoCacheToken(context);
        }
        // With no token from either source, nothing is sent now; the proxy callback in init
        // handles it when one arrives.
        if (!TextUtils.isEmpty(deviceToken)) {
            RegisterHelper.register(context, id, PUSH_TYPE_OPPO, deviceToken);
        }
    }

    @Override
    public void unRegister(Context context, int id) {
        // A non-matching id leaves the current user set.
        if (id == uid) {
            uid = -1;
        }
    }

    @Override
    public void registerByDeviceId(Context context) {

        IKLog.d("PushUtils", "OppoPushLoader registerByDeviceId isSupportPush:" + HeytapPushManager.isSupportPush(context));
        if (!HeytapPushManager.isSupportPush(context)) {
            return;
        }
        String registerId = HeytapPushManager.getRegisterID();
        if (!TextUtils.isEmpty(registerId)) {
            RegisterHelper.registerByDeviceId(context, PUSH_TYPE_OPPO, registerId);
        } else {
            String rongCloudOppoToken = getRongCloudOppoCacheToken(context);
            if (!TextUtils.isEmpty(rongCloudOppoToken)) {
                RegisterHelper.registerByDeviceId(context, PUSH_TYPE_OPPO,
                        rongCloudOppoToken);
            } else {
                // 注册接口
                Bundle metaData = PushUtils.getMetaData(context);
                // Without metadata there are no credentials, so the method returns without
                // registering or logging.
                if(metaData == null)
                    return;
                //参数2：AppKey，参数3：AppSecret
                HeytapPushManager.register(context,
                        metaData.getString("OPPO_APP_KEY"),
                        metaData.getString("OPPO_APP_SECRET"),
                        new OppoResultBackAdapter(HeytapPushManager.getPushCallback()) {

                    // Only responseCode 0 with a non-empty token is registered; other results are
                    // just logged.
                    @Override
                    public void onRegister(int responseCode, String token) {
                        super.onRegister(responseCode, token);
                        IKLog.d("PushUtils", String.format(Locale.getDefault(), "OppoPushLoader onRegister:  responseCode %d, token = %s ", responseCode, token));
                        if (responseCode == 0 && !TextUtils.isEmpty(token)) {
                            RegisterHelper.registerByDeviceId(context, PUSH_TYPE_OPPO, token);
                        } else {
                            IKLog.d("PushUtils", String.format(Locale.getDefault(), "OppoPushLoader register fail, errorCode = %d", responseCode));
                        }
                    }
                });
            }
        }

    }

    private String getRongCloudOppoCacheToken(Context context) {
        // Cached io.rong info is split on '|'. A string of the OPPO type name, then '|', then
        // tok123 yields tok123. Another push type, a string with no '|', or a trailing '|' yields
        // the empty string, never null; in the last case split drops the empty tail and leaves
        // length 1.
        if (!TextUtils.isEmpty(rongOppoToken)) {
            return rongOppoToken;
        }
        String rongCloudPush = PushCacheHelper.getInstance().getCachedTokenInfo(context);
        if (!TextUtils.isEmpty(rongCloudPush)) {
            String[] pushInfo = rongCloudPush.split("\\|");
            //判断是融云推送的oppo token
            if (pushInfo.length > 1 && TextUtils.equals(pushInfo[0], PushType.OPPO.getName()) && !TextUtils.isEmpty(pushInfo[1])) {
                return pushInfo[1];
            }
        }
        return "";
    }

    @Override
    public void unRegisterByDeviceId(Context context) {
        // Only logs; nothing is unregistered.
        IKLog.d("PushUtils", "OppoPushLoader unRegisterByDeviceId");
    }

    @Override
    public List<String> getSupportLaunchers() {
        // Single OPPO launcher package treated as supported.
        return Collections.singletonList("com.oppo.launcher");
    }
}
