// Stand-in for the security-filter framework's LRU cache: bounded, least-recently-used eviction in batches, entries expire after a validity.
package com.adventnet.iam.security;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LRUCacheMap<K, V> {

    private final int maxEntries;
    private final int evictionBatch;
    private final long validityMillis;
    private final LinkedHashMap<K, Entry<V>> map = new LinkedHashMap<K, Entry<V>>(16, 0.75f, true);

    private static final class Entry<V> {
        final V value;
        final long createdTime;

        Entry(V value, long createdTime) {
            this.value = value;
            this.createdTime = createdTime;
        }
    }

    public LRUCacheMap(int maxEntries, int evictionBatch, long validity, TimeUnit unit) {
        this.maxEntries = maxEntries;
        this.evictionBatch = Math.max(1, evictionBatch);
        this.validityMillis = unit.toMillis(validity);
    }

    private boolean isExpired(Entry<V> e) {
        return System.currentTimeMillis() - e.createdTime > validityMillis;
    }

    public synchronized V get(Object key) {
        Entry<V> e = map.get(key);
        if (e == null) {
            return null;
        }
        if (isExpired(e)) {
            map.remove(key);
            return null;
        }
        return e.value;
    }

    public synchronized V put(K key, V value) {
        if (!map.containsKey(key) && map.size() >= maxEntries) {
            map.values().removeIf(this::isExpired);
            if (map.size() >= maxEntries) {
                Iterator<Map.Entry<K, Entry<V>>> it = map.entrySet().iterator();
                for (int i = 0; i < evictionBatch && it.hasNext(); i++) {
                    it.next();
                    it.remove();
                }
            }
        }
        Entry<V> old = map.put(key, new Entry<V>(value, System.currentTimeMillis()));
        return old == null || isExpired(old) ? null : old.value;
    }

    public synchronized V remove(Object key) {
        Entry<V> old = map.remove(key);
        return old == null || isExpired(old) ? null : old.value;
    }

    public synchronized boolean containsKey(Object key) {
        Entry<V> e = map.get(key);
        if (e != null && isExpired(e)) {
            map.remove(key);
            return false;
        }
        return e != null;
    }

    public synchronized int size() {
        map.values().removeIf(this::isExpired);
        return map.size();
    }
}
