// Stand-in for Confluence's CommentManager.
package com.atlassian.confluence.pages;

public class CommentManager {
    public int countComments(AbstractPage page) {
        return page.getComments().size();
    }
}
