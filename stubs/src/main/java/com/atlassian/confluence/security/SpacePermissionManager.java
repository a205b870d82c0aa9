// Stand-in for Confluence's SpacePermissionManager, with plain rules: a space's admins hold
// SETSPACEPERMISSIONS; its viewers (everybody, when none are listed) and its admins hold VIEWSPACE.
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

public class SpacePermissionManager {
    public boolean hasPermission(String permission, Space space, ConfluenceUser user) {
        String name = user == null ? null : user.getName();
        boolean admin = name != null && space.getAdmins().contains(name);
        if ("SETSPACEPERMISSIONS".equals(permission)) {
            return admin;
        }
        if ("VIEWSPACE".equals(permission)) {
            return admin || space.getViewers().isEmpty() || space.getViewers().contains(name);
        }
        return false;
    }
}
