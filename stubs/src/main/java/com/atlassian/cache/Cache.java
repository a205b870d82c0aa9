// Stand-in for atlassian-cache's Cache: hands on to a Guava cache.
package com.atlassian.cache;

public class Cache<K, V> {
    private final com.google.common.cache.Cache<K, V> delegate;

    Cache(com.google.common.cache.Cache<K, V> delegate) {
        this.delegate = delegate;
    }

    public V get(K key) {
        // A miss gives null here, since this stub never calls a loader, unlike atlassian-cache.
        return delegate.getIfPresent(key);
    }

    public void put(K key, V value) {
        delegate.put(key, value);
    }

    public void remove(K key) {
        delegate.invalidate(key);
    }

    public void removeAll() {
        delegate.invalidateAll();
    }
}
