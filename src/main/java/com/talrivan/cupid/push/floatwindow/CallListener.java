package com.talrivan.cupid.push.floatwindow;

/**
 * What the user does on a floating notification window.
 */
public interface CallListener {
    void onHangUp();

    void onAnswer();

    void onContentClick();

    void onDismissFloatPop();
}
