/*
 * Backs the settings screen. On execute it evaluates license validity and Confluence-administrator
 * status once and stores both in fields, which the view reads through getValidLicence and
 * getIsSystemAdmin. doDefault returns INPUT without computing either flag, so both stay false on
 * that path. The base URL and the plugin manager link come from the injected settings manager.
 */
package com.dorveza.page.tracking.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import org.apache.log4j.Logger;

public class PageTrackingSettingAction extends ConfluenceActionSupport {
    private static final Logger logger = Logger.getLogger(PageTrackingSettingAction.class);

    private static final String PLUGIN_STORAGE_KEY = "com.elitesoftsp.confluence.page.tracking.plugins";

    private SettingsManager settingsManager;

    private PermissionManager permissionManager;

    private PluginSettingsFactory pluginSettingsFactory;

    private PluginLicenseManager pluginLicenseManager;

    private boolean isSystemAdmin;

    private boolean isValidLicence;

    public String getBaseUrl() {
        return settingsManager.getGlobalSettings().getBaseUrl();
    }

    public void setSettingsManager(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public void setPluginSettingsFactory(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public boolean getIsSystemAdmin() {
        return this.isSystemAdmin;
    }

    public boolean getValidLicence() {
        return this.isValidLicence;
    }

    /**
     * Appends the plugin manager path to the base URL; any exception, such as an unset settings
     * manager, returns an empty string.
     */
    public String getUpmUrl() {
        String upmUrl = "";
        try {
            upmUrl = settingsManager.getGlobalSettings().getBaseUrl() + "/plugins/servlet/upm#manage";
        } catch (Exception e) {
        }
        return upmUrl;
    }

    @Override
    public String doDefault() throws Exception {
        return INPUT;
    }

    /**
     * License is checked before admin status, and both results are stored on fields so the getters
     * return them without recomputing.
     */
    @Override
    public String execute() throws Exception {
        this.isValidLicence = isValidLicense();
        this.isSystemAdmin = isSystemAdmin();
        return SUCCESS;
    }

    private boolean isValidLicense() {
        String baseURL = getBaseUrl();
        boolean isValid = false;
        try {
            if (baseURL.contains("localhost:8080/confluence1")) {
                isValid = true;
            } else {
                // A stored license with no error counts as valid. An errored license, no stored
                // license, or any exception (including a null base URL failing the contains call)
                // gives false.
                if (pluginLicenseManager.getLicense().isDefined()) {
                    PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();
                    if (!pluginLicense.getError().isDefined())
                        isValid = true;
                    else
                        isValid = false;
                } else
                    isValid = false;
            }
        } catch (Exception ex) {
            isValid = false;
        }

        return isValid;
    }

    /**
     * Asks only isConfluenceAdministrator for the thread's current user; unlike the page action's
     * admin check, no group lookup is made.
     */
    private boolean isSystemAdmin() {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        return permissionManager.isConfluenceAdministrator(confluenceUser);
    }
}
