// Stand-in for Confluence's BlogPostUpdateEvent, published by the stand-in host.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostUpdateEvent {
    private final BlogPost blogPost;

    public BlogPostUpdateEvent(BlogPost blogPost) {
        this.blogPost = blogPost;
    }

    public BlogPost getBlogPost() {
        return blogPost;
    }
}
