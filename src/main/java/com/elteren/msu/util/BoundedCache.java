package com.elteren.msu.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe map that keeps at most maxEntries entries and drops the least recently used one
 * past that bound. Entries never expire; callers that need an age check store it in the value.
 */
public final class BoundedCache<K, V> {
    private final Map<K, V> entries;

    public BoundedCache(int maxEntries) {
        // Access order, so a get counts as use and the eldest entry is the least recently used.
        this.entries = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxEntries;
            }
        };
    }

    /**
     * Returns null when the key is absent.
     */
    public synchronized V get(K key) {
        return entries.get(key);
    }

    /**
     * Replaces any entry already stored under the key.
     */
    public synchronized void put(K key, V value) {
        entries.put(key, value);
    }
}
