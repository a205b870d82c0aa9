/*
 * Decides whether the page-view item appears for the current page by passing it through a fixed
 * sequence of gates. Tracking must be enabled for the page, and unless all spaces are tracked, its
 * space key must be in the configured list. After those gates, administrators and
 * confluence-administrators members see the item first. Then come space administrators of the
 * context space when settings allow, then anyone the page service's viewing rule admits, and
 * finally everyone when page views are shown publicly. Any exception along the way hides the item.
 */
package com.dorveza.page.tracking.actions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.dorveza.page.tracking.model.PageSettingModel;
import com.dorveza.page.tracking.services.IPageService;
import com.dorveza.page.tracking.services.ISettingService;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class PageViewCondition extends BaseConfluenceCondition {
    private final UserAccessor userAccessor;
    private final SpacePermissionManager spacePermissionManager;
    private final ISettingService settingService;
    private SpaceManager spaceManager;
    private final PermissionManager permissionManager;
    private final IPageService pageViewService;

    public PageViewCondition(UserAccessor userAccessor, SpacePermissionManager spacePermissionManager, SpaceManager spaceManager, ISettingService settingService,
                             PermissionManager permissionManager, IPageService pageViewService) {
        this.userAccessor = userAccessor;
        this.spacePermissionManager = spacePermissionManager;
        this.spaceManager = spaceManager;
        this.settingService = settingService;
        this.permissionManager = permissionManager;
        this.pageViewService = pageViewService;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext) {
        try {
            // check disabled pages
            if (!settingService.isEnableTrackingPage(webInterfaceContext.getPage().getId())) {
                return false;
            }

            PageSettingModel pageSettingModel = settingService.getPageSetting();

            // check tracked spaces
            if (!pageSettingModel.isTrackAllSpaces()) {
                List<String> trackedSpaces = getTrackedSpaces(pageSettingModel);
                String spaceKey = webInterfaceContext.getSpace().getKey();
                // Both sides are lowercased, so a configured DEV matches space key dev; with an
                // empty list no space matches and the item is hidden.
                if (!trackedSpaces.contains(spaceKey.toLowerCase())) {
                    return false;
                }
            }

            // Rebuilt on each call and holds a single group name.
            Set<String> confluenceAdministratorsGroupNames = Collections.unmodifiableSet(Sets.newHashSet("confluence-administrators"));
            ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
            // Users with system or Confluence administrator permission also pass here, because
            // isUserMemberOfOneGroup checks those rights before any group.
            boolean isAdmin = isUserMemberOfOneGroup(currentUser, confluenceAdministratorsGroupNames);

            // check admins
            if (isAdmin) {
                return true;
            }

            // check space administrators

            if (pageSettingModel.isAllowSpaceAdmin() &&
                    spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", webInterfaceContext.getSpace(), currentUser))
                return true;

            // check view users and show page views for everyone
            if (pageViewService.hasViewingStatisticsPermission(pageSettingModel)) {
                return true;
            }

            // Reached only when no role grants access, so the public showPageView flag decides.
            return pageSettingModel.isShowPageView();

        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Administrator permissions return true whatever the groups are; otherwise the result is true
     * if any of the user's group names is in groupNames, and a failing group lookup yields false.
     */
    protected boolean isUserMemberOfOneGroup(ConfluenceUser user, final Set<String> groupNames) {
        if (permissionManager.isSystemAdministrator(user) || permissionManager.isConfluenceAdministrator(user))
            return true;

        try {
            return Collections2.filter(userAccessor.getGroupNames(user), new Predicate<String>() {
                public boolean apply(String userGroupName) {
                    return groupNames.contains(userGroupName);
                }
            }).isEmpty() == false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Lowercases the setting and splits it on commas, so "DEV,Ops" gives [dev, ops]; a null or
     * empty setting gives an empty list.
     */
    private List<String> getTrackedSpaces(PageSettingModel pageSettingModel) {
        String value = pageSettingModel.getTrackedSpaces();
        if (StringUtils.isEmpty(value)) return Lists.newArrayList();
        return Lists.newArrayList(value.toLowerCase().split(","));
    }
}
