// Stand-in for Confluence's PermissionManager: group confluence-administrators makes a
// Confluence administrator, group system-administrators a system administrator, and VIEW on a
// page follows VIEWSPACE on its space.
package com.atlassian.confluence.security;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;

public class PermissionManager {
    private final UserAccessor userAccessor;
    private final SpacePermissionManager spacePermissionManager;

    public PermissionManager(UserAccessor userAccessor, SpacePermissionManager spacePermissionManager) {
        this.userAccessor = userAccessor;
        this.spacePermissionManager = spacePermissionManager;
    }

    public boolean isConfluenceAdministrator(ConfluenceUser user) {
        return userAccessor.getGroupNames(user).contains("confluence-administrators");
    }

    public boolean isSystemAdministrator(ConfluenceUser user) {
        return userAccessor.getGroupNames(user).contains("system-administrators");
    }

    public boolean hasPermission(ConfluenceUser user, Permission permission, Object target) {
        return target instanceof AbstractPage
                && spacePermissionManager.hasPermission("VIEWSPACE", ((AbstractPage) target).getSpace(), user);
    }
}
