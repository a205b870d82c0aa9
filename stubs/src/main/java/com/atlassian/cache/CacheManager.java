// Stand-in for atlassian-cache's CacheManager: one named Guava-backed cache per name, built with
// the settings given on first use.
package com.atlassian.cache;

import com.google.common.cache.CacheBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {
    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    public <K, V> Cache<K, V> getCache(String name) {
        return getCache(name, null, new CacheSettingsBuilder().build());
    }

    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, key -> {
            CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
            settings.applyTo(builder);
            return new Cache<>(builder.build());
        });
    }
}
