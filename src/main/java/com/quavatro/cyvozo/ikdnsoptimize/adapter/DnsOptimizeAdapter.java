package com.quavatro.cyvozo.ikdnsoptimize.adapter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;

/**
 * The shared client's resolver. While the optimization is on, each host's addresses are kept for
 * five minutes, so requests skip the lookup, and a failed lookup falls back to the last addresses
 * known. Switched off, every request asks the system resolver and the kept addresses are dropped.
 */
public class DnsOptimizeAdapter implements Dns {
    private static final long KEEP_NANOS = TimeUnit.MINUTES.toNanos(5);
    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();
    private static volatile boolean sEnable = true;

    private static final class Entry {
        final List<InetAddress> addresses;
        final long time = System.nanoTime();

        Entry(List<InetAddress> addresses) {
            this.addresses = addresses;
        }
    }

    public static void setEnable(boolean enable) {
        sEnable = enable;
        if (!enable) {
            CACHE.clear();
        }
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (!sEnable) {
            return Dns.SYSTEM.lookup(hostname);
        }
        Entry kept = CACHE.get(hostname);
        if (kept != null && System.nanoTime() - kept.time < KEEP_NANOS) {
            return kept.addresses;
        }
        try {
            List<InetAddress> addresses = Dns.SYSTEM.lookup(hostname);
            CACHE.put(hostname, new Entry(addresses));
            return addresses;
        } catch (UnknownHostException e) {
            if (kept != null) {
                return kept.addresses;
            }
            throw e;
        }
    }
}
