/*
 * Caches are created on first request and never dropped; computeIfAbsent gives concurrent callers
 * of one name the same instance.
 */
package com.zoho.accounts.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One {@link IAMCache} per name.
 */
public class IAMCacheFactory {

    private static final Map<String, IAMCache> CACHES = new ConcurrentHashMap<>();

    public static IAMCache getCache(String name) {
        return CACHES.computeIfAbsent(name, n -> new IAMCache());
    }
}
