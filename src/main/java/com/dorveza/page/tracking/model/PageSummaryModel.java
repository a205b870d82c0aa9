package com.dorveza.page.tracking.model;

/**
 * Counts for a space or page. Counts created by the no-arg constructor are -1 so that "not set"
 * differs from a real zero.
 */
public class PageSummaryModel {

    /**
     * Total Confluence page
     */
    private long totalPage;
    /**
     * Total Confluence blog
     */
    private long totalBlog;
    /**
     * Total comment of confluence page
     */
    private long totalComment;
    /**
     * Space key
     */
    private String spaceKey;
    /**
     * Page ID
     */
    private long pageId;

    /**
     * Constructor
     */
    public PageSummaryModel() {
        // -1 means no count has been assigned, while 0 is a valid count.
        totalBlog = -1;
        totalPage = -1;
        totalComment = -1;
        pageId = 0;
        spaceKey = "";
    }

    /**
     * Values are stored as given. Unlike the no-arg constructor, spaceKey may be null here.
     */
    public PageSummaryModel(String spaceKey, long pageId, long totalPage, long totalBlog, long totalComment) {
        this.spaceKey = spaceKey;
        this.pageId = pageId;
        this.totalPage = totalPage;
        this.totalBlog = totalBlog;
        this.totalComment = totalComment;
    }

    /**
     * Gets the total comment.
     *
     * @return the total comment
     */
    public long getTotalComment() {
        return totalComment;
    }

    /**
     * Sets the total comment.
     *
     * @param totalComment the new total comment
     */
    public void setTotalComment(long totalComment) {
        this.totalComment = totalComment;
    }

    /**
     * Gets the total page.
     *
     * @return the total page
     */
    public long getTotalPage() {
        return totalPage;
    }

    /**
     * Sets the total page.
     *
     * @param totalPage the new total page
     */
    public void setTotalPage(long totalPage) {
        this.totalPage = totalPage;
    }

    /**
     * Gets the total blog.
     *
     * @return the total blog
     */
    public long getTotalBlog() {
        return totalBlog;
    }

    /**
     * Sets the total blog.
     *
     * @param totalBlog the new total blog
     */
    public void setTotalBlog(long totalBlog) {
        this.totalBlog = totalBlog;
    }

    /**
     * @return the spaceKey
     */
    public String getSpaceKey() {
        return spaceKey;
    }

    /**
     * @param spaceKey the spaceKey to set
     */
    public void setSpaceKey(String spaceKey) {
        // No null handling, so null is stored as is.
        this.spaceKey = spaceKey;
    }

    /**
     * @return the pageId
     */
    public long getPageId() {
        return pageId;
    }

    /**
     * @param pageId the pageId to set
     */
    public void setPageId(long pageId) {
        this.pageId = pageId;
    }
}
