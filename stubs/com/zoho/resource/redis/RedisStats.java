// Stand-in for the REST resource framework's Redis statistics: counts notifications per stream and method.
package com.zoho.resource.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class RedisStats {

    private static final Map<String, AtomicLong> COUNTS = new ConcurrentHashMap<>();

    private RedisStats() {
    }

    public static void notificationStats(String stream, String method) {
        COUNTS.computeIfAbsent(stream + "\n" + method, k -> new AtomicLong()).incrementAndGet();
    }

    public static long getNotificationCount(String stream, String method) {
        AtomicLong count = COUNTS.get(stream + "\n" + method);
        return count == null ? 0L : count.get();
    }
}
