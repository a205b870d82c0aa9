// Stand-in for Confluence's Comment on a page or blog post.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

public class Comment extends ContentEntityObject {
    private AbstractPage container;

    public AbstractPage getContainer() {
        return container;
    }

    public void setContainer(AbstractPage container) {
        this.container = container;
    }

    public Space getSpace() {
        return container == null ? null : container.getSpace();
    }

    public boolean isInlineComment() {
        // Always false in this stub, whereas Confluence gives true for inline comments.
        return false;
    }
}
