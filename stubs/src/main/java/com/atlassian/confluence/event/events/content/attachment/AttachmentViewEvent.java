// Stand-in for Confluence's AttachmentViewEvent, published by the stand-in host.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;

public class AttachmentViewEvent {
    private final Attachment attachment;

    public AttachmentViewEvent(Attachment attachment) {
        this.attachment = attachment;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public ContentEntityObject getAttachedTo() {
        return attachment.getContainer();
    }
}
