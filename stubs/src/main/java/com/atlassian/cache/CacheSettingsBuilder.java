// Stand-in for atlassian-cache's CacheSettingsBuilder.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
    private Long expireAfterAccessMillis;
    private Integer maxEntries;

    public CacheSettingsBuilder expireAfterAccess(long duration, TimeUnit unit) {
        this.expireAfterAccessMillis = unit.toMillis(duration);
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterAccessMillis, maxEntries);
    }
}
