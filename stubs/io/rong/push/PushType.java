package io.rong.push;

/**
 * Stand-in for RongCloud push's PushType: the vendor push channels RongCloud knows.
 */
public enum PushType {
    HUAWEI("HW"), XIAOMI("MI"), OPPO("OPPO");

    private final String name;

    PushType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
