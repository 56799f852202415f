package com.talrivan.cupid.utils;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The trace of the app's start: named events with their begin and end times (elapsed realtime,
 * ms), recorded by the Application and MainActivity.
 */
public final class Tracer {
    private static final List<Map<String, Object>> sEvents = new ArrayList<>();

    private Tracer() {
    }

    public static synchronized void begin(String name) {
        Map<String, Object> event = new HashMap<>();
        event.put("name", name);
        event.put("begin", SystemClock.elapsedRealtime());
        sEvents.add(event);
    }

    public static synchronized void end(String name) {
        for (int i = sEvents.size() - 1; i >= 0; i--) {
            Map<String, Object> event = sEvents.get(i);
            if (name.equals(event.get("name")) && !event.containsKey("end")) {
                event.put("end", SystemClock.elapsedRealtime());
                return;
            }
        }
    }

    public static synchronized List<Map<String, Object>> dumpTraceEvent() {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> event : sEvents) {
            copy.add(new HashMap<>(event));
        }
        return copy;
    }

    public static final class TracerStatus {
        private static int sMainStarts;

        private TracerStatus() {
        }

        /** Called as MainActivity is created; every start after the first in this process is hot. */
        public static synchronized void onMainActivityCreate() {
            sMainStarts++;
        }

        public static Long dumpFirstEventBeginTime() {
            synchronized (Tracer.class) {
                return sEvents.isEmpty() ? null : (Long) sEvents.get(0).get("begin");
            }
        }

        public static synchronized boolean isHotStart() {
            return sMainStarts > 1;
        }
    }
}
