// Stand-in for Confluence's BlogPostRemoveEvent, published by the stand-in host.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostRemoveEvent {
    private final BlogPost blogPost;

    public BlogPostRemoveEvent(BlogPost blogPost) {
        this.blogPost = blogPost;
    }

    public BlogPost getBlogPost() {
        return blogPost;
    }
}
