// Stand-in for atlassian-cache's CacheSettings: the expiry and size a cache is built with.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettings {
    final Long expireAfterAccessMillis;
    final Integer maxEntries;

    CacheSettings(Long expireAfterAccessMillis, Integer maxEntries) {
        this.expireAfterAccessMillis = expireAfterAccessMillis;
        this.maxEntries = maxEntries;
    }

    void applyTo(com.google.common.cache.CacheBuilder<Object, Object> builder) {
        if (expireAfterAccessMillis != null) {
            builder.expireAfterAccess(expireAfterAccessMillis, TimeUnit.MILLISECONDS);
        }
        if (maxEntries != null) {
            builder.maximumSize(maxEntries);
        }
    }
}
