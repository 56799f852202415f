package io.rong.push.pushconfig;

/**
 * Stand-in for RongCloud push's PushConfig: the vendor keys RongCloud registers with.
 */
public class PushConfig {
    private final String oppoAppKey;
    private final String oppoAppSecret;

    public PushConfig(String oppoAppKey, String oppoAppSecret) {
        this.oppoAppKey = oppoAppKey;
        this.oppoAppSecret = oppoAppSecret;
    }

    public String getOppoAppKey() {
        return oppoAppKey;
    }

    public String getOppoAppSecret() {
        return oppoAppSecret;
    }
}
