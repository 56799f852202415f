package com.vivo.push;

/**
 * Stand-in for the vivo push SDK's IPushActionListener: the state of a push action (0 is success).
 */
public interface IPushActionListener {
    void onStateChanged(int state);
}
