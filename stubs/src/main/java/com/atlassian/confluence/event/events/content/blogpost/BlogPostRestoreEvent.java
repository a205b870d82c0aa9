// Stand-in for Confluence's BlogPostRestoreEvent, published by the stand-in host.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostRestoreEvent {
    private final BlogPost blogPost;

    public BlogPostRestoreEvent(BlogPost blogPost) {
        this.blogPost = blogPost;
    }

    public BlogPost getBlogPost() {
        return blogPost;
    }
}
