/*
 * Stores the page-tracking settings as a single Active Objects row and keeps a table of pages
 * whose tracking is turned off. getPageSetting reads the first settings row. When there is no row,
 * or the read fails, it builds a model from older global plugin-settings keys plus fixed defaults
 * and writes it through addPageSetting, so later reads find a row. Every is/has accessor calls
 * getPageSetting again rather than caching. A page counts as untracked while at least one disable
 * row holds its id.
 */
package com.dorveza.page.tracking.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.dorveza.page.tracking.activeobjects.PageTrackingDisableEntity;
import com.dorveza.page.tracking.activeobjects.PageTrackingSettingEntity;
import com.dorveza.page.tracking.model.PageSettingModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingService implements ISettingService {

    private static final Logger LOG = LoggerFactory.getLogger(SettingService.class);

    private final ActiveObjects ao;

    /**
     * Prefix for the older global plugin-settings keys; the fallback path in getPageSetting
     * appends suffixes such as ".showPageView" to it.
     */
    private final static String PLUGIN_STORAGE_KEY = "com.elitesoftsp.confluence.page.tracking.plugins";

    private final PluginSettingsFactory pluginSettingsFactory;

    public SettingService(ActiveObjects ao, PluginSettingsFactory pluginSettingsFactory) {
        // Only the Active Objects handle is null-checked here; the settings factory is used only
        // on the fallback path of getPageSetting.
        this.ao = Preconditions.checkNotNull(ao);
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    @Override
    public PageSettingModel getPageSetting() {
        // Stays false when the table is empty or the query throws, and either case sends control
        // into the plugin-settings fallback below.
        boolean loadFromDB = false;
        PageSettingModel pageSettingModel = new PageSettingModel();
        try {
            // Only the first returned row is read; any further rows are ignored.
            final PageTrackingSettingEntity[] settingEntities = ao.find(PageTrackingSettingEntity.class);
            if (settingEntities != null && settingEntities.length > 0) {
                pageSettingModel.setAllowSpaceAdmin(settingEntities[0].isAllowSpaceAdmin());
                pageSettingModel.setShowPageView(settingEntities[0].isShowPageView());
                pageSettingModel.setShowPageViewDetail(settingEntities[0].isShowPageViewDetail());
                pageSettingModel.setGoogleApiKey(settingEntities[0].getGoogleApiKey());
                pageSettingModel.setTrackAllSpaces(settingEntities[0].isTrackAllSpaces());
                pageSettingModel.setTrackedSpaces(settingEntities[0].getTrackedSpaces());
                pageSettingModel.setDisableTrackingUserName(settingEntities[0].isDisableTrackingUserName());
                pageSettingModel.setIpGeolocationApi(settingEntities[0].getIpGeolocationApi());
                pageSettingModel.setAccessUsers(settingEntities[0].getAccessUsers());
                pageSettingModel.setAccessGroups(settingEntities[0].getAccessGroups());
                loadFromDB = true;
            }
        } catch (Exception ex) {
            // The error is logged rather than rethrown, so a failed read falls through to the
            // fallback, which then also tries to insert a row.
            LOG.error("Cannot get page setting", ex);
        }
        if (!loadFromDB) {
            final PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
            boolean showPageView = false;
            boolean allowSpaceAdmin = false;
            // With no stored key, every space is tracked by default.
            boolean trackAllSpaces = true;
            String trackedSpaces = "";
            if (pluginSettings.get(PLUGIN_STORAGE_KEY + ".showPageView") != null) {
                // Values are stored as strings and only exactly "1" means true, so "true" or "0"
                // both give false.
                showPageView = "1".equals(pluginSettings.get(PLUGIN_STORAGE_KEY + ".showPageView").toString());
            }
            if (pluginSettings.get(PLUGIN_STORAGE_KEY + ".allowSpaceAdmin") != null) {
                allowSpaceAdmin = "1".equals(pluginSettings.get(PLUGIN_STORAGE_KEY + ".allowSpaceAdmin").toString());
            }
            if (pluginSettings.get(PLUGIN_STORAGE_KEY + ".trackAllSpaces") != null) {
                trackAllSpaces = "1".equals(pluginSettings.get(PLUGIN_STORAGE_KEY + ".trackAllSpaces").toString());
            }
            if (pluginSettings.get(PLUGIN_STORAGE_KEY + ".trackedSpaces") != null) {
                trackedSpaces = pluginSettings.get(PLUGIN_STORAGE_KEY + ".trackedSpaces").toString();
                if (StringUtils.isEmpty(trackedSpaces)) {
                    trackedSpaces = "";
                }
            }
            pageSettingModel.setShowPageView(showPageView);
            // Fields that have no older key get fixed defaults.
            pageSettingModel.setShowPageViewDetail(false);
            pageSettingModel.setAllowSpaceAdmin(allowSpaceAdmin);
            pageSettingModel.setDisableTrackingUserName(false);
            pageSettingModel.setGoogleApiKey("");
            pageSettingModel.setTrackAllSpaces(trackAllSpaces);
            pageSettingModel.setTrackedSpaces(trackedSpaces);
            pageSettingModel.setIpGeolocationApi("https://reallyfreegeoip.org/json/");
            pageSettingModel.setAccessGroups("");
            pageSettingModel.setAccessUsers("");
            // Writing the built model means the next call reads it from the database instead of
            // repeating this fallback.
            addPageSetting(pageSettingModel);
        }
        // Also applies to a row loaded from the database whose geolocation endpoint is null or
        // empty.
        if (StringUtils.isEmpty(pageSettingModel.getIpGeolocationApi())) {
            pageSettingModel.setIpGeolocationApi("https://reallyfreegeoip.org/json/");
        }
        return pageSettingModel;
    }

    public PageSettingModel addPageSetting(PageSettingModel setting) {
        // The caller's id is overwritten with 1, which is passed as the primary key when the row
        // is created.
        setting.setId(1);
        try {
            final PageTrackingSettingEntity settingEntity = ao.create(PageTrackingSettingEntity.class, new DBParam("ID", setting.getId()));
            settingEntity.setAllowSpaceAdmin(setting.isAllowSpaceAdmin());
            settingEntity.setShowPageView(setting.isShowPageView());
            settingEntity.setShowPageViewDetail(setting.isShowPageViewDetail());
            settingEntity.setDisableTrackingUserName(setting.isDisableTrackingUserName());
            settingEntity.setGoogleApiKey(setting.getGoogleApiKey());
            settingEntity.setTrackAllSpaces(setting.isTrackAllSpaces());
            settingEntity.setTrackedSpaces(setting.getTrackedSpaces());
            settingEntity.setIpGeolocationApi(setting.getIpGeolocationApi());
            settingEntity.setAccessGroups(setting.getAccessGroups());
            settingEntity.setAccessUsers(setting.getAccessUsers());
            settingEntity.save();
        } catch (Exception ex) {
            LOG.error("Cannot save page setting", ex);
        }
        return setting;
    }

    /**
     * Overwrites the first row in place, or inserts one when the table is empty. It returns its
     * argument once saved, and throws when the save fails.
     */
    @Override
    public PageSettingModel updatePageSetting(PageSettingModel setting) {
        try {
            final PageTrackingSettingEntity[] settingEntities = ao.find(PageTrackingSettingEntity.class);
            if (settingEntities != null && settingEntities.length > 0) {
                settingEntities[0].setAllowSpaceAdmin(setting.isAllowSpaceAdmin());
                settingEntities[0].setShowPageView(setting.isShowPageView());
                settingEntities[0].setShowPageViewDetail(setting.isShowPageViewDetail());
                settingEntities[0].setDisableTrackingUserName(setting.isDisableTrackingUserName());
                settingEntities[0].setGoogleApiKey(setting.getGoogleApiKey());
                settingEntities[0].setTrackAllSpaces(setting.isTrackAllSpaces());
                settingEntities[0].setTrackedSpaces(setting.getTrackedSpaces());
                settingEntities[0].setIpGeolocationApi(setting.getIpGeolocationApi());
                settingEntities[0].setAccessGroups(setting.getAccessGroups());
                settingEntities[0].setAccessUsers(setting.getAccessUsers());
                settingEntities[0].save();
            } else {
                // Lets an update on an empty table create the single settings row instead of
                // failing.
                addPageSetting(setting);
            }
        } catch (Exception ex) {
            LOG.error("Cannot update page setting", ex);
            // Unlike the read path, update failures reach the caller wrapped in an unchecked
            // exception.
            throw new RuntimeException(ex);
        }
        return setting;
    }

    @Override
    public boolean isAllowSpaceAdmin() {
        // Each accessor queries the database afresh through getPageSetting and can trigger the
        // fallback insert.
        return getPageSetting().isAllowSpaceAdmin();
    }

    @Override
    public boolean isShowPageView() {
        return getPageSetting().isShowPageView();
    }

    @Override
    public boolean isShowPageViewDetail() {
        return getPageSetting().isShowPageViewDetail();
    }

    @Override
    public boolean isTrackAllSpaces() {
        return getPageSetting().isTrackAllSpaces();
    }

    @Override
    public boolean hasGoogleApiKey() {
        // A null or empty key both count as no key.
        if (StringUtils.isEmpty(getPageSetting().getGoogleApiKey())) {
            return false;
        }
        return true;
    }

    @Override
    public List<Long> getDisableTrackingPages() {
        List<Long> result = Lists.newArrayList();
        try {
            final PageTrackingDisableEntity[] pageTrackingDisableEntities = ao.find(PageTrackingDisableEntity.class);
            if (pageTrackingDisableEntities != null && pageTrackingDisableEntities.length > 0) {
                for (PageTrackingDisableEntity entity : pageTrackingDisableEntities) {
                    // Removes repeated page ids, which arise when a page is disabled more than
                    // once, and keeps the order of first appearance.
                    if (!result.contains(entity.getPageId())) {
                        result.add(entity.getPageId());
                    }
                }
            }
        } catch (Exception exception) {
            LOG.error("Cannot get disabled tracking pages", exception);
        }
        return result;
    }

    @Override
    public boolean isEnableTrackingPage(final long pageId) {
        try {
            // Counts the disable rows for this page; one or more means tracking is off.
            final int totalTrackingDisable = ao.count(PageTrackingDisableEntity.class, Query.select().where(" PAGE_ID = ? ", pageId));
            if (totalTrackingDisable > 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception exception) {
            LOG.error("Cannot get page tracking status", exception);
        }
        // When the count query fails, the page is treated as tracked.
        return true;
    }

    @Override
    public boolean updatePageTrackingStatus(long pageId, boolean status) {
        try {
            // Enabling deletes every disable row for the page, so it clears any number of repeated
            // rows.
            if (status) {
                //Delete disable page tracking settings
                final PageTrackingDisableEntity[] pageTrackingDisableEntities = ao.find(PageTrackingDisableEntity.class, Query.select().where(" PAGE_ID = ? ", pageId));
                if (pageTrackingDisableEntities != null && pageTrackingDisableEntities.length > 0) {
                    ao.delete(pageTrackingDisableEntities);
                }
            } else {
                // Disabling always adds a new row without checking for an existing one, so
                // disabling a page twice leaves two rows.
                final PageTrackingDisableEntity entity = ao.create(PageTrackingDisableEntity.class);
                entity.setPageId(pageId);
                entity.save();
            }
        } catch (Exception exception) {
            LOG.error("Cannot update page tracking status", exception);
            throw new RuntimeException(exception);
        }
        // Returns the requested status once it is written; a failed write throws.
        return status;
    }
}
