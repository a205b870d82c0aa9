// Stand-in for atlassian-cache's CacheLoader; the plug-in passes none.
package com.atlassian.cache;

public interface CacheLoader<K, V> {
}
