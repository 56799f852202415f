/*
 * Stands in as the io.rong push processor for PushType.OPPO, registering the device with the
 * Heytap push SDK and passing each SDK callback on to the io.rong PushManager and to one injected
 * listener. injection is the only way to create an instance and install it with PushFactory. On
 * register, an unsupported device is reported as an error and nothing else happens. Otherwise
 * registration starts with the PushConfig credentials, and on Android O and later a default
 * notification channel is created. SimpleCallBackResultService is a do-nothing base, so a listener
 * overrides only the callbacks it needs.
 */
package com.quavatro.ikpush.platform.oppo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;

import io.rong.common.fwlog.FwLog;
import io.rong.common.rlog.RLog;
import io.rong.push.PushErrorCode;
import io.rong.push.PushManager;
import io.rong.push.PushType;
import io.rong.push.platform.IPush;
import io.rong.push.pushconfig.PushConfig;
import io.rong.push.pushconfig.PushFactory;

public class RongOppoPushProxy implements IPush {

    /**
     * Listener set at construction and possibly null, so every forward checks it first.
     */
    private final ICallBackResultService mICallBackResultService;

    private RongOppoPushProxy(ICallBackResultService callBackResultService) {
        mICallBackResultService = callBackResultService;
    }

    public static void injection(ICallBackResultService callBackResultService) {
        PushFactory.setPushProcessor(PushType.OPPO, new RongOppoPushProxy(callBackResultService));
    }

    @Override
    public void register(final Context context, PushConfig pushConfig, long delayTime) {

        FwLog.info(FwLog.LogTag.L_PUSH_CONFIG_REGISTER_T, FwLog.param("id", delayTime)
                .add("pushType", PushType.OPPO.getName())
                .add("info", "start register"));

        // The SDK is initialised here before the support check, so this path does not rely on an
        // earlier init call.
        HeytapPushManager.init(context, true);
        if (!HeytapPushManager.isSupportPush(context)) {
            RLog.e("OppoPush", "the phone is not support oppo push!");
            PushManager.getInstance().onErrorResponse(context, PushType.OPPO, "request_token", PushErrorCode
                    .NOT_SUPPORT_BY_OFFICIAL_PUSH.getCode());
        } else {
            RLog.d("OppoPush", "Oppo push start to register");

            ICallBackResultService iCallBackResultService = new ICallBackResultService() {
                @Override
                public void onRegister(int responseCode, String registerID) {
                    RLog.d("OppoPush", "Oppo Push onRegister responseCode " + responseCode + ",registerID:" + registerID);
                    // responseCode 0 means success; any other code is passed to PushManager as the
                    // error code. The listener gets both outcomes, so it must filter failures
                    // itself.
                    if (responseCode == 0) {
                        PushManager.getInstance().onReceiveToken(context, PushType.OPPO, registerID);
                    } else {
                        PushManager.getInstance().onErrorResponse(context, PushType.OPPO, "request_token", responseCode);
                    }
                    if (null != mICallBackResultService) {
                        mICallBackResultService.onRegister(responseCode, registerID);
                    }
                }

                @Override
                public void onUnRegister(int responseCode) {
                    RLog.d("OppoPush", "OPPO Push onUnRegister - responseCode:" + responseCode);
                    if (null != mICallBackResultService) {
                        mICallBackResultService.onUnRegister(responseCode);
                    }
                }

                @Override
                public void onSetPushTime(int responseCode, String pushTime) {
                    RLog.d("OppoPush", "OPPO Push onSetPushTime - responseCode:" + responseCode + ",pushTime:" + pushTime);
                    if (null != mICallBackResultService) {
                        mICallBackResultService.onSetPushTime(responseCode, pushTime);
                    }
                }

                @Override
                public void onGetPushStatus(int responseCode, int status) {
                    RLog.d("OppoPush", "OPPO Push onGetPushStatus - responseCode:" + responseCode + ",status:" + status);
                    if (null != mICallBackResultService) {
                        mICallBackResultService.onGetPushStatus(responseCode, status);
                    }
                }

                @Override
                public void onGetNotificationStatus(int responseCode, int status) {
                    RLog.d("OppoPush", "OPPO Push onGetNotificationStatus - responseCode:" + responseCode + ",status:" + status);
                    if (null != mICallBackResultService) {
                        mICallBackResultService.onGetNotificationStatus(responseCode, status);
                    }
                }

                // Errors are only logged and, unlike the other callbacks, are not forwarded to the
                // listener.
                @Override
                public void onError(int errorCode, String message) {
                    RLog.e("OppoPush", "OPPO Push onError - msg:" + message);
                }
            };
            // Uses the application context and the key and secret from PushConfig rather than
            // manifest metadata. The result arrives later through the callback above.
            HeytapPushManager.register(context.getApplicationContext(), pushConfig.getOppoAppKey(), pushConfig.getOppoAppSecret(), iCallBackResultService);

            // NotificationChannel exists only from API 26, so older versions skip channel
            // creation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    String id = "rc_notification_id";
                    // The channel name is looked up by resource name at run time, so the app must
                    // define a string named rc_notification_channel_name. Otherwise getIdentifier
                    // returns 0 and getString throws Resources.NotFoundException.
                    String name = context.getResources().getString(context.getResources().getIdentifier("rc_notification_channel_name", "string", context.getPackageName()));

                    NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.GREEN);

                    // Creating a channel whose id already exists does not add a second one, so
                    // repeated register calls reuse rc_notification_id.
                    manager.createNotificationChannel(notificationChannel);
                }
            }
        }
    }

    /**
     * Every method is empty, so subclasses such as the listener in OppoPushLoader override only
     * onRegister.
     */
    public static class SimpleCallBackResultService implements ICallBackResultService {

        @Override
        public void onRegister(int responseCode, String registerID) {

        }

        @Override
        public void onUnRegister(int responseCode) {

        }

        @Override
        public void onSetPushTime(int responseCode, String pushTime) {

        }

        @Override
        public void onGetPushStatus(int responseCode, int status) {

        }

        @Override
        public void onGetNotificationStatus(int responseCode, int status) {

        }

        @Override
        public void onError(int errorCode, String message) {

        }
    }

}
