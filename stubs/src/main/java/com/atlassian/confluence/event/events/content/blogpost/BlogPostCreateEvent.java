// Stand-in for Confluence's BlogPostCreateEvent, published by the stand-in host.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostCreateEvent {
    private final BlogPost blogPost;

    public BlogPostCreateEvent(BlogPost blogPost) {
        this.blogPost = blogPost;
    }

    public BlogPost getBlogPost() {
        return blogPost;
    }
}
