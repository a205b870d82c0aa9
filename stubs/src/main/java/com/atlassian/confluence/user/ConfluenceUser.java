// Stand-in for Confluence's ConfluenceUser: a signed-in person, keyed by name.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

public class ConfluenceUser {
    private final String name;
    private final String fullName;

    public ConfluenceUser(String name, String fullName) {
        this.name = name;
        this.fullName = fullName;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public UserKey getKey() {
        // The key equals the name here, while Confluence generates separate keys.
        return new UserKey(name);
    }
}
