// Stand-in for Confluence's VersionHistorySummary: one version of a page, who made it and when.
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;

public class VersionHistorySummary {
    private final int version;
    private final ConfluenceUser lastModifier;
    private final Date lastModificationDate;

    public VersionHistorySummary(ContentEntityObject content) {
        this.version = content.getVersion();
        this.lastModifier = content.getLastModifier();
        this.lastModificationDate = content.getLastModificationDate();
    }

    public int getVersion() {
        return version;
    }

    public ConfluenceUser getLastModifier() {
        return lastModifier;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }
}
