// Stand-in for Confluence's SpaceStatus.
package com.atlassian.confluence.spaces;

public enum SpaceStatus {
    CURRENT, ARCHIVED
}
