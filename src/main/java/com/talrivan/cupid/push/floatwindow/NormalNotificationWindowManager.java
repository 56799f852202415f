/*
 * Singleton overlay for a message, built on FloatWindow. It shows avatar, title and desc, sends
 * taps on the window to onContentClick and the close button to onDismissFloatPop, and replaces any
 * window this instance already shows.
 */
package com.talrivan.cupid.push.floatwindow;

import android.content.Context;
import android.view.View;

import com.talrivan.cupid.R;

/**
 * The floating window of a message: sender and text, tapped to open, or closed.
 */
public final class NormalNotificationWindowManager extends FloatWindow {
    private static final NormalNotificationWindowManager INSTANCE = new NormalNotificationWindowManager();

    private NormalNotificationWindowManager() {
    }

    public static NormalNotificationWindowManager getInstance() {
        return INSTANCE;
    }

    public void showNotificationWindow(Context context, String title, String desc, String icon, String deepLink,
                                       CallListener listener) {
        View view = inflate(context, R.layout.ap_float_normal_window, title, desc, icon);
        view.setOnClickListener(v -> listener.onContentClick());
        // The close button only notifies the listener; the window stays until
        // dismissNotificationWindow is called.
        view.findViewById(R.id.ap_float_close).setOnClickListener(v -> listener.onDismissFloatPop());
        show(context, view);
    }
}
