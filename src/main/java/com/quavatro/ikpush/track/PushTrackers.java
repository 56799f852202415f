/*
 * Reads whether the user allows notifications for the app through NotificationManagerCompat and
 * writes the result as an on or off line to the IKLog info log.
 */
package com.quavatro.ikpush.track;

import android.app.Application;

import androidx.core.app.NotificationManagerCompat;

import com.quavatro.cyvozo.logger.IKLog;

/**
 * 推送相关的上报
 */
public final class PushTrackers {
    private PushTrackers() {
    }

    /**
     * 上报通知开关状态（写入日志）
     */
    public static void sendPushSwitchStatus(Application application) {
        boolean enabled = NotificationManagerCompat.from(application).areNotificationsEnabled();
        IKLog.i("PushTrackers", "push switch status: " + (enabled ? "on" : "off"));
    }
}
