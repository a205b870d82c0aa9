// Stand-in for atlassian-user's Group.
package com.atlassian.user;

public class Group {
    private final String name;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
