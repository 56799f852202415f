package io.rong.push;

/**
 * Stand-in for RongCloud push's PushErrorCode.
 */
public enum PushErrorCode {
    NOT_SUPPORT_BY_OFFICIAL_PUSH(-3);

    private final int code;

    PushErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
