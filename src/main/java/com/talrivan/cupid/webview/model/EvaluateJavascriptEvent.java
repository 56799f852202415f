package com.talrivan.cupid.webview.model;

/**
 * Asks the open H5 page to run a script.
 */
public class EvaluateJavascriptEvent {
    public final String jscode;

    public EvaluateJavascriptEvent(String jscode) {
        this.jscode = jscode;
    }
}
