// Stand-in for Confluence's BlogPostTrashedEvent, published by the stand-in host.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostTrashedEvent {
    private final BlogPost blogPost;

    public BlogPostTrashedEvent(BlogPost blogPost) {
        this.blogPost = blogPost;
    }

    public BlogPost getBlogPost() {
        return blogPost;
    }
}
