/*
 * Foreground service started by LaunchForegroundServiceHelper with title, desc and deeplink
 * extras. On Android O and later, each start command creates a low-importance channel named after
 * the app. It then builds a notification from the extras, whose tap opens MainActivity with the
 * link as cupidDeepLink, and promotes itself to the foreground. Nothing can bind to it.
 */
package com.talrivan.cupid.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.talrivan.cupid.MainActivity;
import com.talrivan.cupid.R;

/**
 * A foreground service whose notification shows the title and desc it is started with; a tap
 * opens MainActivity with the deep link.
 */
public class LaunchForegroundService extends Service {
    private static final String CHANNEL_ID = "LaunchForegroundService";
    // Apart from the ids that NotificationPlugin posts under (1000 and the uids).
    private static final int NOTIFICATION_ID = Integer.MAX_VALUE;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Creating an already existing channel does not fail, so this can run on every start
        // command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
        }
        // The link is moved from the helper's deeplink key to cupidDeepLink, the key MainActivity
        // reads.
        Intent open = new Intent(this, MainActivity.class)
                .putExtra("cupidDeepLink", intent.getStringExtra(LaunchForegroundServiceHelper.EXTRA_DEEPLINK))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ap_ic_launcher)
                .setContentTitle(intent.getStringExtra(LaunchForegroundServiceHelper.EXTRA_TITLE))
                .setContentText(intent.getStringExtra(LaunchForegroundServiceHelper.EXTRA_DESC))
                .setContentIntent(PendingIntent.getActivity(this, 1, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        // The fixed id means a later start updates the one notification instead of adding another.
        startForeground(NOTIFICATION_ID, notification);
        // After the process is killed the service is not recreated, so onStartCommand is not
        // called again with a null intent.
        return START_NOT_STICKY;
    }
}
