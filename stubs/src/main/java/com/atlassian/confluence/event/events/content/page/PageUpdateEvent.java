// Stand-in for Confluence's PageUpdateEvent, published by the stand-in host.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageUpdateEvent {
    private final Page page;

    public PageUpdateEvent(Page page) {
        this.page = page;
    }

    public Page getPage() {
        return page;
    }
}
