// Stand-in for Confluence's AttachmentManager: the attachments in memory.
package com.atlassian.confluence.pages;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AttachmentManager {
    private final Map<Long, Attachment> attachments = new ConcurrentHashMap<>();

    public void saveAttachment(Attachment attachment) {
        attachments.put(attachment.getId(), attachment);
        attachment.getContainer().getLatestVersionsOfAttachments().add(attachment);
    }

    public void removeAttachment(Attachment attachment) {
        attachments.remove(attachment.getId());
        attachment.getContainer().getLatestVersionsOfAttachments().remove(attachment);
    }

    public Attachment getAttachment(long id) {
        return attachments.get(id);
    }
}
