/*
 * Keeps entries in a concurrent map keyed by MemCacheKey, with no expiry: an entry stays until it
 * is removed or overwritten with null.
 */
package com.zoho.accounts.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory cache; putting null removes the entry.
 */
public class IAMCache {

    private final Map<MemCacheKey, Object> entries = new ConcurrentHashMap<>();

    public void put(MemCacheKey key, Object value) {
        // ConcurrentHashMap rejects null values, so null becomes a removal.
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, value);
        }
    }

    public Object get(MemCacheKey key) {
        return entries.get(key);
    }

    public void remove(MemCacheKey key) {
        entries.remove(key);
    }
}
