/*
 * Carries per-page tracking figures as plain fields: page and space ids, view and comment totals,
 * page and blog counts, last-viewed and last-modified values and a page type. No field is checked
 * or given a default, so the numbers start at 0 and spaceKey starts as null, unlike
 * PageStatisticsModel and PageLocationModel, which turn null strings into "".
 */
package com.dorveza.page.tracking.model;

/**
 * Data transfer object for page tracking statistics.
 */
public class PageTrackingStatisticsDTO {
    private long pageId;
    /**
     * May be null, since setSpaceKey stores its argument as given.
     */
    private String spaceKey;
    private long lastViewed;
    private long pageViews;
    private long pageComments;
    private long pageCount;
    private long blogCount;
    private long lastModified;
    /**
     * Stored as an int code, and its range is never checked.
     */
    private int pageType;

    public long getPageId() {
        return pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public long getLastViewed() {
        return lastViewed;
    }

    public void setLastViewed(long lastViewed) {
        this.lastViewed = lastViewed;
    }

    public long getPageViews() {
        return pageViews;
    }

    public void setPageViews(long pageViews) {
        this.pageViews = pageViews;
    }

    public long getPageComments() {
        return pageComments;
    }

    public void setPageComments(long pageComments) {
        this.pageComments = pageComments;
    }

    public long getPageCount() {
        return pageCount;
    }

    public void setPageCount(long pageCount) {
        this.pageCount = pageCount;
    }

    public long getBlogCount() {
        return blogCount;
    }

    public void setBlogCount(long blogCount) {
        this.blogCount = blogCount;
    }

    public long getLastModified() { return lastModified; }
    public void setLastModified(long lastModified) { this.lastModified = lastModified; }

    public int getPageType() { return pageType; }
    public void setPageType(int pageType) { this.pageType = pageType; }
}
