// Stand-in for Confluence's SpaceManager: the spaces in memory, found by key ignoring case.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.PageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class SpaceManager {
    private final Map<String, Space> spaces = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    private final PageManager pageManager;

    public SpaceManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void saveSpace(Space space) {
        spaces.put(space.getKey(), space);
    }

    public Space getSpace(String key) {
        return key == null ? null : spaces.get(key);
    }

    public List<Space> getAllSpaces() {
        return new ArrayList<>(spaces.values());
    }

    public List<String> getAllSpaceKeys(SpaceStatus status) {
        List<String> keys = new ArrayList<>();
        for (Space space : spaces.values()) {
            if (space.getSpaceStatus() == status) {
                keys.add(space.getKey());
            }
        }
        return keys;
    }

    public int getNumberOfBlogPosts(Space space) {
        return pageManager.getBlogPosts(space, true).size();
    }
}
