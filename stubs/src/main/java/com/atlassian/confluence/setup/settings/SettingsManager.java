// Stand-in for Confluence's SettingsManager.
package com.atlassian.confluence.setup.settings;

public class SettingsManager {
    private final Settings globalSettings;

    public SettingsManager(Settings globalSettings) {
        this.globalSettings = globalSettings;
    }

    public Settings getGlobalSettings() {
        return globalSettings;
    }
}
