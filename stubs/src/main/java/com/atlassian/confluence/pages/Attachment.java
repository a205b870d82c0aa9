// Stand-in for Confluence's Attachment: a file on a page or blog post.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Attachment extends ContentEntityObject {
    private AbstractPage container;
    private String fileName;
    private long fileSize;

    public AbstractPage getContainer() {
        return container;
    }

    public void setContainer(AbstractPage container) {
        this.container = container;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Whole units only, up to kB: 1536 bytes gives "1 kB", where Confluence shows decimals and
     * larger units such as MB.
     */
    public String getNiceFileSize() {
        return fileSize < 1024 ? fileSize + " B" : (fileSize / 1024) + " kB";
    }

    public String getSpaceKey() {
        return container == null ? null : container.getSpaceKey();
    }

    /**
     * No query string and no URL-encoding of the file name here, unlike Confluence's download
     * links.
     */
    public String getDownloadPath() {
        return "/download/attachments/" + (container == null ? 0 : container.getId()) + "/" + fileName;
    }
}
