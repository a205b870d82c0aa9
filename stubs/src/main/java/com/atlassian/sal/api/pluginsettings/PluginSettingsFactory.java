// Stand-in for SAL's PluginSettingsFactory: one global settings store per host.
package com.atlassian.sal.api.pluginsettings;

public class PluginSettingsFactory {
    private final PluginSettings globalSettings = new PluginSettings();

    public PluginSettings createGlobalSettings() {
        return globalSettings;
    }
}
