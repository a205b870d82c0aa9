/*
 * Turns Confluence content events into tracking calls on IPageService. Creation, update and
 * comment events build a PageActivityModel from the content's id, version, user key and
 * modification time, and add it only when shouldTrackPageActivity allows the space. Attachment
 * views are also gated by shouldAddAttachmentView. Removals delete stored activity without any
 * space check, and creating, removing, trashing or restoring a page or blog post refreshes the
 * space's page summary. Events arrive only between afterPropertiesSet, which registers the
 * listener with the EventPublisher, and destroy, which unregisters it.
 */
package com.dorveza.page.tracking.services;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.attachment.AttachmentRemoveEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentViewEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostRemoveEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostRestoreEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostTrashedEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRestoreEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.dorveza.page.tracking.model.PageActivityModel;
import com.dorveza.page.tracking.utils.PageAction;
import com.dorveza.page.tracking.utils.PageViewUtils;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class PageEventListener implements InitializingBean, DisposableBean
{
    /**
     * Held only to register and unregister this listener in the Spring lifecycle methods at the
     * end of the class.
     */
    private final EventPublisher eventPublisher;

    private static final Logger LOG = LoggerFactory.getLogger(PageEventListener.class);
    private final IPageService pageService;

    public PageEventListener(EventPublisher eventPublisher, IPageService pageService)
    {
        this.eventPublisher = eventPublisher;
        this.pageService = pageService;
    }

    /**
     * Records a COMMENT row against the comment's container rather than the comment itself. The
     * row takes the container's id and version, the comment's last modifier and modification time,
     * and the comment's id in the slot that page rows fill with 0.
     */
    @EventListener
    public final void handleCommentCreateEvent(final CommentCreateEvent event)
    {
        if (null == event)
            return;
        Comment comment = event.getComment();
        ContentEntityObject contentEntityObject = comment.getContainer();
        // A comment with no container has no page to attach activity to, so it is dropped before
        // the space is even checked.
        if (null == contentEntityObject)
            return;
        long pageId = contentEntityObject.getId();
        // The commenter is taken to be the comment's last modifier and is stored by user key
        // string, not by username.
        String userId = comment.getLastModifier().getKey().getStringValue();
        long currentTime = comment.getLastModificationDate().getTime();
        // The row stores both the exact timestamp and the value PageViewUtils.getBeginningDate
        // derives from it, the latter in the slot before the time.
        long currentDate = PageViewUtils.getBeginningDate(currentTime);
        String spaceKey = comment.getSpace().getKey();

        // The space check comes after the user, time and space are read, so those lookups run even
        // for untracked spaces.
        if (!pageService.shouldTrackPageActivity(spaceKey))
            return;
        PageActivityModel activityModel = new PageActivityModel(
                0,
                pageId,
                contentEntityObject.getVersion(),
                userId,
                comment.getId(),
                PageAction.COMMENT,
                currentDate,
                currentTime,
                0,
                spaceKey
        );
        pageService.addCommentActivity(activityModel);
    }

    /**
     * The comment's activity is deleted whatever its container and the space's tracking setting.
     */
    @EventListener
    public final void handleCommentRemoveEvent(final CommentRemoveEvent event)
    {
        if (null == event)
            return;
        Comment comment = event.getComment();
        pageService.deleteCommentActivity(comment.getId());
    }

    /**
     * Records a CREATE row credited to the page's creator, then refreshes the space's page
     * summary; both are skipped when the space is not tracked.
     */
    @EventListener
    public final void handlePageCreateEvent(final PageCreateEvent event)
    {
        if (null == event)
            return;
        Page page = event.getPage();
        String userId = page.getCreator().getKey().getStringValue();
        // The row's time is the page's last modification date, which creation and update rows both
        // use.
        long currentTime = page.getLastModificationDate().getTime();
        long currentDate = PageViewUtils.getBeginningDate(currentTime);
        String spaceKey = page.getSpaceKey();

        if (!pageService.shouldTrackPageActivity(spaceKey))
            return;
        PageActivityModel activityModel = new PageActivityModel(
                0,
                page.getId(),
                page.getVersion(),
                userId,
                0,
                PageAction.CREATE,
                currentDate,
                currentTime,
                0,
                spaceKey
        );
        pageService.addPageActivity(activityModel);
        // Passing 0 as the page id is how this listener makes every summary refresh.
        pageService.updatePageSummary(spaceKey, 0);
    }

    /**
     * Every update event adds an update row with the page's new version. Unlike creation, no
     * summary refresh follows.
     */
    @EventListener
    public final void handlePageUpdateEvent(final PageUpdateEvent event)
    {
        if (null == event)
            return;
        Page page = event.getPage();
        // Credited to the last modifier, whereas creation uses the creator.
        String userId = page.getLastModifier().getKey().getStringValue();
        long currentTime = page.getLastModificationDate().getTime();
        long currentDate = PageViewUtils.getBeginningDate(currentTime);
        String spaceKey = page.getSpaceKey();

        if (!pageService.shouldTrackPageActivity(spaceKey))
            return;
        PageActivityModel activityModel = new PageActivityModel(
                0,
                page.getId(),
                page.getVersion(),
                userId,
                0,
                PageAction.UPDATE,
                currentDate,
                currentTime,
                0,
                spaceKey
        );
        pageService.addPageActivity(activityModel);
    }

    /**
     * Permanent removal deletes all of the page's activity rows and refreshes the summary,
     * whatever the space's tracking setting.
     */
    @EventListener
    public final void handlePageRemoveEvent(final PageRemoveEvent event)
    {
        if (null == event)
            return;
        Page page = event.getPage();
        pageService.deletePageActivity(page.getId());
        // update page summary
        pageService.updatePageSummary(page.getSpaceKey(), 0);
    }

    @EventListener
    public final void handlePageTrashedEvent(final PageTrashedEvent event)
    {
        if (null == event)
            return;
        // Trashing only refreshes the summary and keeps the activity rows, so a page restored from
        // the trash keeps its history; only a remove event deletes it.
        Page page = event.getPage();
        // update page summary
        pageService.updatePageSummary(page.getSpaceKey(), 0);
    }

    @EventListener
    public final void handlePageRestoreEvent(final PageRestoreEvent event)
    {
        if (null == event)
            return;
        // Restoring likewise writes no activity and only refreshes the summary.
        Page page = event.getPage();
        // update page summary
        pageService.updatePageSummary(page.getSpaceKey(), 0);
    }

    /**
     * Blog posts are recorded exactly like pages, with the same actions and summary refresh; see
     * handlePageCreateEvent.
     */
    @EventListener
    public final void handleBlogPostCreateEvent(final BlogPostCreateEvent event)
    {
        if (null == event)
            return;
        BlogPost post = event.getBlogPost();
        String userId = post.getCreator().getKey().getStringValue();
        long currentTime = post.getLastModificationDate().getTime();
        long currentDate = PageViewUtils.getBeginningDate(currentTime);
        String spaceKey = post.getSpaceKey();

        if (!pageService.shouldTrackPageActivity(spaceKey))
            return;
        PageActivityModel activityModel = new PageActivityModel(
                0,
                post.getId(),
                post.getVersion(),
                userId,
                0,
                PageAction.CREATE,
                currentDate,
                currentTime,
                0,
                spaceKey
        );
        pageService.addPageActivity(activityModel);
        // update page summary
        pageService.updatePageSummary(spaceKey, 0);
    }

    /**
     * Same as handlePageUpdateEvent: an update row with the new version, no summary refresh.
     */
    @EventListener
    public final void handleBlogPostUpdateEvent(final BlogPostUpdateEvent event)
    {
        if (null == event)
            return;
        BlogPost post = event.getBlogPost();
        String userId = post.getLastModifier().getKey().getStringValue();
        long currentTime = post.getLastModificationDate().getTime();
        long currentDate = PageViewUtils.getBeginningDate(currentTime);
        String spaceKey = post.getSpaceKey();

        if (!pageService.shouldTrackPageActivity(spaceKey))
            return;
        PageActivityModel activityModel = new PageActivityModel(
                0,
                post.getId(),
                post.getVersion(),
                userId,
                0,
                PageAction.UPDATE,
                currentDate,
                currentTime,
                0,
                spaceKey
        );
        pageService.addPageActivity(activityModel);
    }

    @EventListener
    public final void handleBlogPostRemoveEvent(final BlogPostRemoveEvent event)
    {
        if (null == event)
            return;
        // As with page removal, every activity row for the post is deleted and the summary
        // refreshed, with no tracking check.
        BlogPost post = event.getBlogPost();
        pageService.deletePageActivity(post.getId());
        // update page summary
        pageService.updatePageSummary(post.getSpaceKey(), 0);
    }

    @EventListener
    public final void handleBlogPostTrashedEvent(final BlogPostTrashedEvent event)
    {
        if (null == event)
            return;
        // Trashing and restoring a blog post touch only the summary, as for pages.
        BlogPost post = event.getBlogPost();
        // update page summary
        pageService.updatePageSummary(post.getSpaceKey(), 0);
    }

    @EventListener
    public final void handleBlogPostRestoreEvent(final BlogPostRestoreEvent event)
    {
        if (null == event)
            return;
        BlogPost post = event.getBlogPost();
        // update page summary
        pageService.updatePageSummary(post.getSpaceKey(), 0);
    }

    /**
     * Records one attachment view against the content the attachment is attached to, using the
     * attachment's version. It passes three gates first: a non-blank space key, a non-null
     * attached-to object, then the two service checks.
     */
    @EventListener
    public final void handleAttachmentViewEvent(final AttachmentViewEvent event)
    {
        if (null == event)
            return;
        // check space key
        Attachment attachment = event.getAttachment();
        String spaceKey = attachment.getSpaceKey();
        if (StringUtils.isBlank(spaceKey))
            return;

        // check page id
        ContentEntityObject entityObject = event.getAttachedTo();
        if (null == entityObject)
            return;
        long pageId = entityObject.getId();

        long attachmentId = attachment.getId();
        // Unlike the other handlers, the time is the current clock reading rather than a
        // modification date stored on the content.
        long currentTime = DateTime.now().getMillis();

        // The view gate runs before the space check, so it is asked about every viewed attachment
        // in a non-blank space, tracked or not; swapping the two checks would change which views
        // it sees.
        if (!pageService.shouldAddAttachmentView(attachmentId, currentTime))
            return;
        // add attachment activity
        if (!pageService.shouldTrackPageActivity(spaceKey))
            return;
        // No time is passed here; only the gate above receives currentTime.
        pageService.addAttachmentActivity(spaceKey, pageId, attachmentId, attachment.getVersion());
    }

    @EventListener
    public final void handleAttachmentRemoveEvent(final AttachmentRemoveEvent event)
    {
        if (null == event)
            return;
        Attachment attachment = event.getAttachment();
        // Deletes the attachment's view rows whatever the space or page, in the same way comment
        // removal works.
        pageService.deleteAttachmentActivity(attachment.getId());
    }

    /**
     * Spring calls this when the bean is destroyed; unregistering stops the publisher from
     * delivering events to a discarded listener.
     */
    @Override
    public void destroy() throws Exception
    {
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        eventPublisher.register(this);
    }
}
