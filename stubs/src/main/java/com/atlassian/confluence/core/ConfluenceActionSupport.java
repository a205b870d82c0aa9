// Stand-in for Confluence's ConfluenceActionSupport: the base of a screen's action, with the
// host services the host injects into every action.
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;

import java.util.HashMap;
import java.util.Map;

public class ConfluenceActionSupport {
    public static final String SUCCESS = "success";
    public static final String INPUT = "input";

    protected SettingsManager settingsManager;
    protected SpacePermissionManager spacePermissionManager;

    public void setSettingsManager(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public void setSpacePermissionManager(SpacePermissionManager spacePermissionManager) {
        this.spacePermissionManager = spacePermissionManager;
    }

    public String execute() throws Exception {
        return SUCCESS;
    }

    public String doDefault() throws Exception {
        return INPUT;
    }

    public Map<String, Object> getSpaceContext() {
        Map<String, Object> context = new HashMap<>();
        context.put("action", this);
        return context;
    }
}
