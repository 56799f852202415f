package io.rong.push.platform.hms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.huawei.hms.push.RemoteMessage;

import io.rong.push.PushManager;
import io.rong.push.PushType;

/**
 * Stand-in for RongCloud's HMS push service (over Huawei's messaging service), a Service that the
 * vendor hands tokens and messages to. A new token goes to RongCloud's PushManager. The vendor
 * delivers by starting the service with the extra "token" or "message".
 */
public class HMSPushService extends Service {

    public void onNewToken(String token) {
        PushManager.getInstance().onReceiveToken(getApplicationContext(), PushType.HUAWEI, token);
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("token")) {
            onNewToken(intent.getStringExtra("token"));
        }
        if (intent != null && intent.hasExtra("message")) {
            onMessageReceived(new RemoteMessage(intent.getStringExtra("message")));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
