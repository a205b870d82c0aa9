// Stand-in for Confluence's BaseConfluenceCondition: a web item's condition, asked by the host
// with a context that holds the "page" and "space" being shown.
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.spaces.Space;

import java.util.Map;

public abstract class BaseConfluenceCondition {
    public boolean shouldDisplay(Map<String, Object> context) {
        return shouldDisplay(new WebInterfaceContext((AbstractPage) context.get("page"), (Space) context.get("space")));
    }

    protected abstract boolean shouldDisplay(WebInterfaceContext context);
}
