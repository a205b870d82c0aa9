// Stand-in for Confluence's LikeManager: who liked which content, in memory.
package com.atlassian.confluence.like;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LikeManager {
    private final Map<Long, Set<String>> likes = new ConcurrentHashMap<>();

    public void addLike(ContentEntityObject content, ConfluenceUser user) {
        likes.computeIfAbsent(content.getId(), id -> ConcurrentHashMap.newKeySet()).add(user.getName());
    }

    public int countLikes(ContentEntityObject content) {
        return likes.getOrDefault(content.getId(), Set.of()).size();
    }
}
