package com.talrivan.cupid.webview.model;

import java.io.Serializable;

/**
 * What the H5 page activity shows, handed over in its intent.
 */
public class InKeH5ActivityParams implements Serializable {
    public String url;
    public String title;
    /** Adds the client's common parameters to the URL. */
    public boolean needAtom;
    public boolean needShowNativeTitleBar;
    /** Fits the content to the system bars; otherwise the page draws behind them. */
    public boolean fitSystemUI;
}
