/*
 * Single entry point for push: init stores the Application and config, creates the notification
 * channel on Android O and later, and keeps only the platform loaders that match an installed home
 * launcher. Login, logout and device-id calls then fan out to those loaders. When the config's
 * smid is empty, device-id registration polls every two seconds until it is non-empty. init must
 * run first, since the registration paths use the stored context, config and loaders.
 */
package com.quavatro.ikpush;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import com.quavatro.ikpush.platform.PushLoader;
import com.quavatro.ikpush.platform.huawei.HuaWeiPushLoader;
import com.quavatro.ikpush.platform.inke.InKePushLoader;
import com.quavatro.ikpush.platform.mi.MiPushLoader;
import com.quavatro.ikpush.platform.oppo.OppoPushLoader;
import com.quavatro.ikpush.platform.vivo.VIVOPushLoader;
import com.quavatro.ikpush.register.RegisterHelper;
import com.quavatro.ikpush.track.PushTrackers;
import com.quavatro.cyvozo.logger.IKLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 推送入口，提供主要的推送功能、事件监听
 */

public class PushFacade {

    private static PushFacade INSTANCE = new PushFacade();

    /**
     * Copy-on-write, so listeners can be added or removed while another thread iterates the list
     * returned by getPushListeners.
     */
    private List<PushListener> mPushListeners = new CopyOnWriteArrayList<>();
    private PushConfig pushConfig;
    //上下文
    private Application context;
    /**
     * Candidate platforms in the order they are tested; init copies the matching instances
     * themselves into mPushLoaders.
     */
    private List<PushLoader> mDefaultPushLoaders = Collections.unmodifiableList(Arrays.asList(
            new HuaWeiPushLoader(),
            new MiPushLoader(),
            new OppoPushLoader(),
            new VIVOPushLoader(),
            new InKePushLoader()
    ));
    /**
     * Empty until init runs, so register calls made before that reach no platform.
     */
    private List<PushLoader> mPushLoaders = new ArrayList<>();
    //轮询回调服务
    private ScheduledExecutorService smidTimerService;

    private PushFacade() {
    }

    public static PushFacade getInstance() {
        return INSTANCE;
    }

    /**
     * 初始化
     */
    public void init(Application application, PushConfig config) {
        // The context must be set before initPushLoaderWithPlatform, which queries its
        // PackageManager and passes it to each loader's init.
        this.context = application;
        //存储配置对象
        this.pushConfig = config;
        //创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) application
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                config.createNotificationChannel(notificationManager);
            }
        }


        //通过当前设备支持的通知渠道初始化PushLoader
        initPushLoaderWithPlatform();

        //上报开关状态
        PushTrackers.sendPushSwitchStatus(application);
    }

    /**
     * 通过当前设备支持的通知渠道初始化PushLoader
     */
    private void initPushLoaderWithPlatform() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfoList = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // A loader is kept when a home launcher package is in its list, or whenever its list holds
        // "CupidLauncher", which makes InKePushLoader match any launcher. The break adds each
        // loader at most once. Example: with only com.miui.home installed, MiPushLoader and
        // InKePushLoader are kept and HuaWeiPushLoader is not. If no home activity resolves,
        // nothing is kept.
        for (PushLoader loader : mDefaultPushLoaders) {
            for (ResolveInfo resolveInfo : resolveInfoList) {
                String pkg = resolveInfo.activityInfo.packageName;
                if (loader.getSupportLaunchers().contains(pkg) ||
                        loader.getSupportLaunchers().contains("CupidLauncher")) {
                    loader.init(context);
                    mPushLoaders.add(loader);
                    break;
                }
            }
        }
    }

    /**
     * 登陆成功时调用
     */
    public void registerWhenLogin(int userId) {
        // The Huawei and Mi loaders keep this uid, so a token that arrives later is still
        // registered for this user.
        for (PushLoader loader : mPushLoaders) {
            loader.register(context, userId);
        }
    }

    /**
     * 注销时调用，注销在本地存在的信息
     */
    public void unRegisterWhenLogout(int userId) {
        for (PushLoader loader : mPushLoaders) {
            loader.unRegister(context, userId);
        }
        // Runs after the loaders, and also when no loader is enabled, so RegisterHelper always
        // gets this uid on logout.
        RegisterHelper.unRegister(context, userId);
    }

    /**
     * 以设备号的方式进行注册
     */
    public synchronized void registerByDeviceId() {
        // Without a config there is no smid to read, so calling this before init does nothing.
        if(getPushConfig() == null){
            IKLog.d("PushFacade", "registerByDeviceId getPushConfig() is null");
            return;
        }

        String smid = getPushConfig().getSmid();
        IKLog.d("PushFacade", "registerByDeviceId smid:" + smid);
        if(TextUtils.isEmpty(smid)){
            // A poller already waiting for the smid covers this call, so no second one starts.
            if(smidTimerService != null){
                IKLog.d("PushFacade", "registerByDeviceId smidTimerService has run");
                return;
            }

            //SMID为空时每隔2秒轮询判断一次
            smidTimerService = Executors.newSingleThreadScheduledExecutor();
            // The first check runs at once, then every 2 seconds until the smid is non-empty.
            // realRegisterByDeviceId then stops the poller from its own thread. A check that
            // runs after unRegisterByDeviceId stopped the poller registers nothing.
            smidTimerService.scheduleAtFixedRate(() -> {
                // Takes the same monitor as the synchronized methods, so this check never
                // interleaves with the shutdown in realRegisterByDeviceId or unRegisterByDeviceId.
                synchronized (this) {
                    if (smidTimerService != null && !TextUtils.isEmpty(getPushConfig().getSmid())) {
                        realRegisterByDeviceId();
                    }
                }
            }, 0, 2, TimeUnit.SECONDS);
        }else {
            realRegisterByDeviceId();
        }
    }

    /**
     * Always runs holding this object's monitor, called from registerByDeviceId or its poller.
     * Shutdown stops further checks but does not interrupt a run in progress, so when called from
     * the poller the loader loop below still completes. Clearing the field lets a later
     * registerByDeviceId start a new poller.
     */
    private void realRegisterByDeviceId() {
        IKLog.d("PushFacade", "realRegisterByDeviceId");
        ScheduledExecutorService timerService = this.smidTimerService;
        if (timerService != null) {
            timerService.shutdown();
            this.smidTimerService = null;
        }

        for (PushLoader loader : mPushLoaders) {
            loader.registerByDeviceId(context);
        }
    }

    /**
     * 注销该设备号的推送
     */
    public synchronized void unRegisterByDeviceId() {
        IKLog.d("PushFacade", "unRegisterByDeviceId");
        // Stopping the poller here keeps a pending smid check from registering after this
        // unregister.
        ScheduledExecutorService timerService = this.smidTimerService;
        if (timerService != null) {
            timerService.shutdown();
            this.smidTimerService = null;
        }

        for (PushLoader loader : mPushLoaders) {
            loader.unRegisterByDeviceId(context);
        }
        RegisterHelper.unRegisterByDeviceId(context);
    }

    public void registerPushListener(PushListener pushListener) {
        mPushListeners.add(pushListener);
    }

    public void unRegisterPushListener(PushListener pushListener) {
        mPushListeners.remove(pushListener);
    }

    /**
     * The live list, not a copy.
     */
    public List<PushListener> getPushListeners() {
        return mPushListeners;
    }

    public PushConfig getPushConfig() {
        return pushConfig;
    }

    public Context getContext() {
        return context;
    }

    /**
     * 推送配置
     */
    public interface PushConfig {
        /**
         * api endpoint
         */
        String getRegisterUrl();

        /**
         * 获取唯一设备ID
         */
        String getSmid();

        /**
         * 获取应用名字
         */
        String getAppName();

        /**
         * 绑定设备与推送标识的接口
         */
        String getDeviceRegisterUrl();

        /**
         * 获取atom相关的信息
         *
         * @return key-value
         */
        Map<String, String> getAtomMap();

        /**
         * 创建通知栏渠道
         */
        void createNotificationChannel(NotificationManager manager);
    }
}
