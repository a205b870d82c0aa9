// Stand-in for Confluence's UserAccessor: the users and their groups, in memory.
package com.atlassian.confluence.user;

import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserAccessor {
    private final Map<String, ConfluenceUser> users = new ConcurrentHashMap<>();
    private final Map<String, List<String>> groupsByUser = new ConcurrentHashMap<>();

    public ConfluenceUser addUser(String name, String fullName, Collection<String> groups) {
        ConfluenceUser user = new ConfluenceUser(name, fullName);
        users.put(name, user);
        groupsByUser.put(name, new ArrayList<>(groups));
        return user;
    }

    public ConfluenceUser getUserByName(String name) {
        return name == null ? null : users.get(name);
    }

    public ConfluenceUser getUserByKey(UserKey key) {
        return key == null ? null : getUserByName(key.getStringValue());
    }

    public List<String> getGroupNames(ConfluenceUser user) {
        if (user == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(groupsByUser.getOrDefault(user.getName(), List.of()));
    }

    public Group getGroup(String name) {
        // A group with no members gives null here, unlike Confluence, which finds any group that
        // exists.
        for (List<String> groups : groupsByUser.values()) {
            if (groups.contains(name)) {
                return new Group(name);
            }
        }
        return null;
    }

    public ProfilePictureInfo getUserProfilePicture(ConfluenceUser user) {
        // Every user gets the default picture, because the user is ignored.
        return new ProfilePictureInfo("/images/icons/profilepics/default.png");
    }
}
