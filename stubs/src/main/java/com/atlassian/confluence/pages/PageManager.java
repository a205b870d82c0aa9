// Stand-in for Confluence's PageManager: pages and blog posts in memory, with each one's earlier
// versions.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageManager {
    private final Map<Long, AbstractPage> pages = new ConcurrentHashMap<>();
    private final Map<Long, List<VersionHistorySummary>> history = new ConcurrentHashMap<>();

    public void saveContent(AbstractPage page) {
        pages.put(page.getId(), page);
        history.computeIfAbsent(page.getId(), id -> new ArrayList<>()).add(0, new VersionHistorySummary(page));
    }

    public void removeContent(AbstractPage page) {
        pages.remove(page.getId());
        history.remove(page.getId());
    }

    public AbstractPage getAbstractPage(long id) {
        return pages.get(id);
    }

    /**
     * The page as it was at a version: the same page here, whose title the host does not version.
     */
    public ContentEntityObject getOtherVersion(AbstractPage page, int version) {
        // Any version in the history gives back the current page object, whereas Confluence
        // returns the stored object of that old version.
        for (VersionHistorySummary summary : getVersionHistorySummaries(page)) {
            if (summary.getVersion() == version) {
                return page;
            }
        }
        return null;
    }

    /**
     * Newest version first.
     */
    public List<VersionHistorySummary> getVersionHistorySummaries(AbstractPage page) {
        return new ArrayList<>(history.getOrDefault(page.getId(), List.of()));
    }

    public List<Page> getPages(Space space, boolean currentOnly) {
        return content(Page.class, space, currentOnly);
    }

    public List<BlogPost> getBlogPosts(Space space, boolean currentOnly) {
        return content(BlogPost.class, space, currentOnly);
    }

    public BlogPost getBlogPost(String spaceKey, String title, Calendar day) {
        Calendar created = Calendar.getInstance();
        for (AbstractPage page : pages.values()) {
            if (page instanceof BlogPost && page.getSpaceKey().equals(spaceKey) && page.getTitle().equals(title)) {
                created.setTime(page.getCreationDate());
                if (created.get(Calendar.YEAR) == day.get(Calendar.YEAR) && created.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                    return (BlogPost) page;
                }
            }
        }
        return null;
    }

    private <T extends AbstractPage> List<T> content(Class<T> type, Space space, boolean currentOnly) {
        List<T> result = new ArrayList<>();
        for (AbstractPage page : pages.values()) {
            // A page matches only when it holds this very Space object; a different Space instance
            // with the same key does not match.
            if (type.isInstance(page) && page.getSpace() == space && !(currentOnly && page.isDeleted())) {
                result.add(type.cast(page));
            }
        }
        return result;
    }
}
