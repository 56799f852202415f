package com.talrivan.cupid.webview.model;

/**
 * A message that the H5 page's script sent.
 */
public class JSCallEvent {
    public final String data;

    public JSCallEvent(String data) {
        this.data = data;
    }
}
