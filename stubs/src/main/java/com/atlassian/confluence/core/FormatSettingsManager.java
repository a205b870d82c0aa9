// Stand-in for Confluence's FormatSettingsManager: the site's date-time format.
package com.atlassian.confluence.core;

public class FormatSettingsManager {
    public String getDateTimeFormat() {
        return "MMM dd, yyyy HH:mm";
    }
}
