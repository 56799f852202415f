/*
 * Singleton overlay for an incoming call, built on FloatWindow. It fills the shared avatar, title
 * and desc and labels the call as voice or video. It wires the whole view and the hang-up and
 * answer buttons to the CallListener, then shows the view in place of any window this instance
 * already shows.
 */
package com.talrivan.cupid.push.floatwindow;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.talrivan.cupid.R;

/**
 * The floating window of an incoming call: caller, call type, hang-up and answer.
 */
public final class CallNotificationWindowManager extends FloatWindow {
    private static final CallNotificationWindowManager INSTANCE = new CallNotificationWindowManager();

    private CallNotificationWindowManager() {
    }

    public static CallNotificationWindowManager getInstance() {
        return INSTANCE;
    }

    /** type: 1 video call, 2 voice call. */
    public void showNotificationWindow(Context context, String title, String desc, String icon, String deepLink,
                                       int type, CallListener listener) {
        // Only type 2 gets the voice label; 1 and any other value show the video label.
        View view = inflate(context, R.layout.ap_float_call_window, title, desc, icon);
        ((TextView) view.findViewById(R.id.ap_float_call_type))
                .setText(type == 2 ? R.string.ap_float_call_voice : R.string.ap_float_call_video);
        view.setOnClickListener(v -> listener.onContentClick());
        view.findViewById(R.id.ap_float_hang_up).setOnClickListener(v -> listener.onHangUp());
        view.findViewById(R.id.ap_float_answer).setOnClickListener(v -> listener.onAnswer());
        show(context, view);
    }
}
