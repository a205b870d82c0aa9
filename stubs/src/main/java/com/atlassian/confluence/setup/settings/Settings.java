// Stand-in for Confluence's global Settings: the site's base URL and title.
package com.atlassian.confluence.setup.settings;

public class Settings {
    private final String baseUrl;
    private final String siteTitle;

    public Settings(String baseUrl, String siteTitle) {
        this.baseUrl = baseUrl;
        this.siteTitle = siteTitle;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getSiteTitle() {
        return siteTitle;
    }
}
