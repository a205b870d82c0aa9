/*
 * Shows or hides a Confluence web item by handing the whole decision to the page service's
 * statistics-display check; the web interface context passed in is never consulted.
 */
package com.dorveza.page.tracking.actions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.dorveza.page.tracking.services.IPageService;

public class LicenseCondition extends BaseConfluenceCondition {
    private final IPageService pageViewService;

    public LicenseCondition(IPageService pageViewService) {
        this.pageViewService = pageViewService;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext) {
        return pageViewService.shouldDisplayPageViewStatisticsCondition();
    }
}
