package io.rong.push.pushconfig;

import java.util.EnumMap;
import java.util.Map;

import io.rong.push.PushType;
import io.rong.push.platform.IPush;

/**
 * Stand-in for RongCloud push's PushFactory: the processor RongCloud uses for each vendor.
 */
public class PushFactory {
    private static final Map<PushType, IPush> PROCESSORS = new EnumMap<>(PushType.class);

    public static synchronized void setPushProcessor(PushType type, IPush processor) {
        PROCESSORS.put(type, processor);
    }

    public static synchronized IPush getPushProcessor(PushType type) {
        return PROCESSORS.get(type);
    }
}
