// Stand-in for Confluence's SpaceAware: an action the host hands the request's space to.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.spaces.Space;

public interface SpaceAware {
    Space getSpace();

    void setSpace(Space space);

    boolean isSpaceRequired();

    boolean isViewPermissionRequired();
}
