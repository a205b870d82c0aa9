// Stand-in for Confluence's PageRestoreEvent, published by the stand-in host.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageRestoreEvent {
    private final Page page;

    public PageRestoreEvent(Page page) {
        this.page = page;
    }

    public Page getPage() {
        return page;
    }
}
