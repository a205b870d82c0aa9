// Stand-in for Confluence's WebInterfaceContext: the page and space a web item is shown for.
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;

public class WebInterfaceContext {
    private final AbstractPage page;
    private final Space space;

    public WebInterfaceContext(AbstractPage page, Space space) {
        this.page = page;
        this.space = space;
    }

    public AbstractPage getPage() {
        return page;
    }

    public Space getSpace() {
        return space;
    }
}
