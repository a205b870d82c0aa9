// Stand-in for Confluence's Page.
package com.atlassian.confluence.pages;

public class Page extends AbstractPage {
    @Override
    public String getType() {
        return "page";
    }
}
