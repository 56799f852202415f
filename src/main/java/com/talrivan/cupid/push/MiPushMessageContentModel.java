package com.talrivan.cupid.push;

/**
 * The content of a Xiaomi push message (Gson): RongCloud's messages carry an appId and rc.
 */
public class MiPushMessageContentModel {
    private String appId;
    private Object rc;

    public String getAppId() {
        return appId;
    }

    public Object getRc() {
        return rc;
    }
}
