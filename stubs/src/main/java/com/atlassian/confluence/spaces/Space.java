// Stand-in for Confluence's Space, with the plain permissions the stand-in host knows: its
// admins, and its viewers (everybody when none are listed).
package com.atlassian.confluence.spaces;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Space {
    private final String key;
    private final String name;
    private final List<String> admins;
    private final List<String> viewers;
    private SpaceStatus status = SpaceStatus.CURRENT;

    public Space(String key, String name, Collection<String> admins, Collection<String> viewers) {
        this.key = key;
        this.name = name;
        this.admins = new ArrayList<>(admins);
        this.viewers = new ArrayList<>(viewers);
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean isGlobal() {
        // Judged by the key prefix in this stub, whereas Confluence reads the space's type.
        return !key.startsWith("~");
    }

    public boolean isArchived() {
        return status == SpaceStatus.ARCHIVED;
    }

    public SpaceStatus getSpaceStatus() {
        return status;
    }

    public List<String> getAdmins() {
        return admins;
    }

    public List<String> getViewers() {
        return viewers;
    }
}
