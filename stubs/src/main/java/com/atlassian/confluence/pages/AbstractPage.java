// Stand-in for Confluence's AbstractPage: a page or blog post in a space, with its comments and
// attachments.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPage extends ContentEntityObject {
    private String title;
    private Space space;
    private boolean deleted;
    private final List<Comment> comments = new ArrayList<>();
    private final List<Attachment> attachments = new ArrayList<>();

    public abstract String getType();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public String getSpaceKey() {
        return space == null ? null : space.getKey();
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * This stub always gives the pageId form; Confluence gives /display/ paths for many pages and
     * blog posts.
     */
    public String getUrlPath() {
        return "/pages/viewpage.action?pageId=" + getId();
    }

    public List<Comment> getComments() {
        return comments;
    }

    public List<Attachment> getLatestVersionsOfAttachments() {
        return attachments;
    }
}
