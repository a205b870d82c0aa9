/*
 * Backs the page-tracking screens as a Confluence action. Managers and services arrive through
 * setters, and pageId or attachmentId must be set before a load method runs. Each load method
 * resolves pageName and pageUrlPath and then returns SUCCESS. The action demands neither a space
 * nor view permission, so the isHas getters decide what the current user may see. They grant
 * access in layers: Confluence, system or site-admins rights first, then space-administrator
 * rights when settings allow, then the service's viewing rule combined with space view rights.
 */
package com.dorveza.page.tracking.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.dorveza.page.tracking.model.PageSettingModel;
import com.dorveza.page.tracking.services.IPageService;
import com.dorveza.page.tracking.services.ISettingService;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PageTrackingAction extends ConfluenceActionSupport implements SpaceAware {
    /**
     * Set through setSpace and may stay null; getSpaceContext and hasViewSpacePermission both
     * handle the null case.
     */
    private Space space;
    private PluginLicenseManager licenseManager;
    private PermissionManager permissionManager;
    private UserAccessor userAccessor;
    private SpaceManager spaceManager;
    private PageManager pageManager;
    private AttachmentManager attachmentManager;
    private ISettingService settingService;
    private IPageService pageViewService;
    /**
     * Zero means no page: getPageData skips the lookup and isHasMapViewPagePermission returns
     * false.
     */
    private long pageId;
    /**
     * pageName and pageUrlPath are outputs of getPageData, which resets them to empty strings on
     * every load.
     */
    private String pageName;
    private String pageUrlPath;
    /**
     * Only positive values are looked up by loadAttachmentDetail.
     */
    private long attachmentId;
    private String attachmentName;

    public void setLicenseManager(PluginLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setSettingService(ISettingService settingService) {
        this.settingService = settingService;
    }

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public void setPageViewService(IPageService pageViewService) {
        this.pageViewService = pageViewService;
    }

    /**
     * execute and the three load methods below behave identically: they resolve the page for
     * pageId, then return SUCCESS whether or not it was found.
     */
    @Override
    public String execute() throws Exception {
        getPageData();
        return SUCCESS;
    }

    public String loadMap() {
        getPageData();
        return SUCCESS;
    }

    public String loadTrend() {
        getPageData();
        return SUCCESS;
    }

    public String loadPageViewDetail() {
        getPageData();
        return SUCCESS;
    }

    /**
     * Does not call getPageData, so the page name and path are not filled in for this view.
     */
    public String loadSpaceStatistics() {
        return SUCCESS;
    }

    /**
     * Derives the page from the attachment: the attachment's container id becomes pageId, then
     * getPageData resolves its title and path. A zero or negative id, or an id with no attachment,
     * leaves the name fields untouched and still returns SUCCESS.
     */
    public String loadAttachmentDetail() {
        if (attachmentId > 0) {
            Attachment attachment = attachmentManager.getAttachment(attachmentId);
            if (attachment != null) {
                setAttachmentName(attachment.getFileName());
                setPageId(attachment.getContainer().getId());
                getPageData();
            }
        }

        return SUCCESS;
    }

    /**
     * Both overrides return false, so the action runs without a space and without the framework
     * view check, and access decisions fall to the isHas getters.
     */
    @Override
    public boolean isSpaceRequired() {
        return false;
    }

    @Override
    public boolean isViewPermissionRequired() {
        return false;
    }

    @Override
    public Space getSpace() {
        return space;
    }

    /**
     * Falls back to an empty key and name when no space is set, so the map always holds all three
     * entries.
     */
    @Override
    public Map<String, Object> getSpaceContext() {
        String spaceKey = "";
        String spaceName = "";
        if (space != null) {
            spaceKey = space.getKey();
            spaceName = space.getName();
        }
        Map<String, Object> result = new HashMap<>();
        result.put("action", this);
        result.put("spaceKey", spaceKey);
        result.put("spaceName", spaceName);
        return result;
    }

    @Override
    public void setSpace(Space space) {
        this.space = space;
    }

    /**
     * Returns an empty string for a stored license without errors, the error's enum name when one
     * is present, and a fixed message when nothing is stored or the license manager throws; an
     * empty result is therefore the only valid case.
     */
    public String getValidLicensed() {
        try {

            if (this.licenseManager.getLicense().isDefined()) {
                PluginLicense pluginLicense = this.licenseManager.getLicense().get();

                if (!pluginLicense.getError().isDefined())
                    return "";
                else
                    return pluginLicense.getError().get().name();
            } else return "No license (valid or invalid) is stored.";

        } catch (Exception ex) {
            return "The current license status cannot be retrieved because the Plugin License Storage plugin is unavailable.";
        }
    }

    /**
     * Exposes isAdmin under a second property name.
     */
    public boolean isAdministrator() {
        return isAdmin();
    }

    /**
     * True when any of the user's group names equals site-admins exactly: the filter keeps
     * matching names, and a non-empty result means membership.
     */
    protected boolean isUserSiteAdmin(ConfluenceUser user) {
        return Collections2.filter(userAccessor.getGroupNames(user), new Predicate<String>() {
            public boolean apply(String userGroupName) {
                return "site-admins".equals(userGroupName);
            }
        }).isEmpty() == false;
    }

    /**
     * System or Confluence administrators pass without a group lookup; the user's groups are
     * scanned for site-admins only when both checks fail.
     */
    public boolean isAdmin() {
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        boolean isAdmin = permissionManager.isSystemAdministrator(currentUser) || permissionManager.isConfluenceAdministrator(currentUser);
        if (!isAdmin) {
            isAdmin = isUserSiteAdmin(currentUser);
        }
        return isAdmin;
    }

    /**
     * Returns at the first grant; the page settings are loaded only after the admin check fails.
     */
    public boolean isHasViewPagePermission() {
        // super administrators can view
        if (isAdmin()) {
            return true;
        }

        PageSettingModel model = settingService.getPageSetting();
        // space administrators can view
        if (model.isAllowSpaceAdmin() && isSpaceAdministrator()) {
            return true;
        }

        // space viewers can view
        if (pageViewService.hasViewingStatisticsPermission(model) && hasViewSpacePermission()) {
            return true;
        }

        return false;
    }

    /**
     * Grants details to anyone with page-statistics access, and otherwise to everyone when both
     * showPageView and showPageViewDetail are on; one flag alone is not enough.
     */
    public boolean isHasViewPageDetailPermission() {
        // base on isHasViewPagePermission
        if (isHasViewPagePermission()) {
            return true;
        }

        PageSettingModel model = settingService.getPageSetting();
        // if page views and page view details are shown for everyone
        if (model.isShowPageView() && model.isShowPageViewDetail()) {
            return true;
        }

        return false;
    }

    /**
     * Returns false when pageId is zero, the id does not resolve, the current user lacks VIEW on
     * the page, or the lookup throws; returns true only when the page exists and the user may view
     * it.
     */
    public boolean isHasMapViewPagePermission() {
        // check view page id
        if (getPageId() == 0) {
            return false;
        }

        // check the viewing permission of current user
        if (pageId != 0) {
            try {
                AbstractPage page = pageManager.getAbstractPage(pageId);
                if (page == null) {
                    return false;
                }
                if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
                    return false;
                }
            } catch (Exception ex) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    public String getGoogleApiKey() {
        return settingService.getPageSetting().getGoogleApiKey();
    }

    /**
     * Builds the plugin manager link from the inherited settingsManager's base URL; any failure
     * yields an empty string instead of an exception.
     */
    public String getUpmUrl() {
        String upmUrl = "";
        try {
            upmUrl = settingsManager.getGlobalSettings().getBaseUrl() + "/plugins/servlet/upm#manage";
        } catch (Exception e) {
        }
        return upmUrl;
    }

    public long getPageId() {
        return pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public String getPageName() {
        return pageName;
    }

    public String getPageUrlPath() {
        return pageUrlPath;
    }

    public void setPageUrlPath(String pageUrlPath) {
        this.pageUrlPath = pageUrlPath;
    }

    public long getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(long attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    /**
     * Looks at every space, not just the current one: holding SETSPACEPERMISSIONS on any global,
     * non-archived space is enough. Non-global and archived spaces are ignored, and any exception
     * reads as false.
     */
    private boolean isSpaceAdministrator() {
        try {
            List<Space> spaceList = spaceManager.getAllSpaces();
            ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
            for (Space space : spaceList) {
                if (space.isGlobal() && !space.isArchived()) {
                    if (spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", space, currentUser)) {
                        return true;
                    }
                }
            }

        } catch (Exception e) {

        }

        return false;
    }

    private boolean hasViewSpacePermission() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // With no space in context, any logged-in user passes; anonymous users fall through to the
        // permission check.
        if (space == null && user != null) {
            return true;
        }

        // Uses the inherited spacePermissionManager; a failure in the check counts as no
        // permission.
        try {
            return spacePermissionManager.hasPermission("VIEWSPACE", space, AuthenticatedUserThreadLocal.get());
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Clears both fields first so values from an earlier page never survive; a missing page or a
     * lookup failure leaves both empty.
     */
    private void getPageData() {
        pageName = "";
        pageUrlPath = "";
        if (pageId != 0) {
            try {
                AbstractPage page = pageManager.getAbstractPage(pageId);
                if (page != null) {
                    pageName = page.getTitle();
                    pageUrlPath = page.getUrlPath();
                }
            } catch (Exception ex) {

            }
        }
    }

}
