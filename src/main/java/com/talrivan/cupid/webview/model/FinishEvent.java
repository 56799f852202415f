package com.talrivan.cupid.webview.model;

/**
 * Asks the open H5 page to close.
 */
public class FinishEvent {
}
