/*
 * Checks that page, blog post, comment and attachment changes made through the host's content
 * endpoints are turned into activity rows, and that trash, restore and remove also adjust the DEV
 * page summary. Each test starts with alice's Home page already created. The helpers read rows
 * back from ActiveObjects ordered by ID and render them as strings. The assertions show action 0
 * on creation, 1 on update, 2 on comment and 4 on attachment view.
 */
package com.dorveza.page.tracking.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.dorveza.page.tracking.activeobjects.AttachmentActivityEntity;
import com.dorveza.page.tracking.activeobjects.PageActivityEntity;
import com.dorveza.page.tracking.model.PageActivityModel;
import com.dorveza.page.tracking.model.PageSummaryModel;
import com.dorveza.page.tracking.utils.PageViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.HostClient;

/**
 * Content changes made through the host's /standin/ endpoints reach PageEventListener as events.
 */
public class PageEventListenerTest {
    private HostClient client;
    private long pageId;

    @Before
    public void boot() throws Exception {
        client = new HostClient().withUsersAndSpace();
        pageId = client.content("alice", "page", "spaceKey=DEV&title=Home");
    }

    @After
    public void close() {
        client.close();
    }

    /** Activity rows as "page user action version comment", in insertion order. */
    private List<String> activity() {
        List<String> rows = new ArrayList<>();
        // Ordering by ID gives the rows in insertion order, which the subList positions in the
        // tests depend on.
        for (PageActivityEntity e : client.bean(ActiveObjects.class).find(PageActivityEntity.class, net.java.ao.Query.select().order("ID"))) {
            rows.add(e.getPageId() + " " + e.getUserId() + " " + e.getAction() + " " + e.getPageVersion() + " " + e.getCommentId());
        }
        return rows;
    }

    private List<String> attachmentActivity() {
        List<String> rows = new ArrayList<>();
        for (AttachmentActivityEntity e : client.bean(ActiveObjects.class).find(AttachmentActivityEntity.class, net.java.ao.Query.select().order("ID"))) {
            rows.add(e.getPageId() + " " + e.getAttachmentId() + " " + e.getUserId() + " " + e.getAction() + " " + e.getTimesViewed() + " " + e.getSpaceKey());
        }
        return rows;
    }

    private String summary() {
        // The cast is needed because getPageSummary is called on PageService rather than through
        // the interface. The result reads as pages/blogs, for example "1/0".
        PageSummaryModel model = ((PageService) client.bean(IPageService.class)).getPageSummary("DEV", 0);
        return model.getTotalPage() + "/" + model.getTotalBlog();
    }

    @Test
    public void pagesAndBlogPostsAreRecordedThroughTheirLifecycle() throws Exception {
        // Creating a page records action 0 at version 1, with comment id 0.
        assertEquals(List.of(pageId + " alice 0 1 0"), activity());
        assertEquals("1/0", summary());
        long blogId = client.content("bob", "page", "spaceKey=DEV&title=News&type=blogpost");
        assertEquals(blogId + " bob 0 1 0", activity().get(1));
        assertEquals("1/1", summary());

        client.content("bob", "update", "pageId=" + pageId);
        client.content("bob", "update", "pageId=" + pageId);   // same user again: dropped
        client.content("alice", "update", "pageId=" + pageId);
        client.content("bob", "update", "pageId=" + blogId);
        // Each update still raises the page version, even when the row is dropped, so alice's
        // update lands at version 4 after bob's versions 2 and 3.
        assertEquals(List.of(pageId + " bob 1 2 0", pageId + " alice 1 4 0", blogId + " bob 1 2 0"), activity().subList(2, 5));

        // Trash and restore change only the summary counts; removal is what deletes rows.
        client.content("bob", "trash", "pageId=" + blogId);
        assertEquals("1/0", summary());
        client.content("bob", "restore", "pageId=" + blogId);
        assertEquals("1/1", summary());
        client.content("bob", "trash", "pageId=" + pageId);
        assertEquals("0/1", summary());
        client.content("bob", "restore", "pageId=" + pageId);

        client.content("alice", "remove", "pageId=" + blogId);
        assertEquals("1/0", summary());
        client.content("alice", "remove", "pageId=" + pageId);
        // Removing both pieces of content deletes every activity row, including the creation rows.
        assertEquals(List.of(), activity());
        assertEquals("0/0", summary());
    }

    @Test
    public void updateIsDroppedOnlyForTheSameUserAndPageWithinTheWindow() {
        IPageService service = client.bean(IPageService.class);
        long now = System.currentTimeMillis();
        // today is the start of the current day; yesterday is 86400000 ms, one day, before it.
        long today = PageViewUtils.getBeginningDate(now);
        long yesterday = today - 86400000L;
        service.addPageActivity(new PageActivityModel(0, 99, 2, "bob", 0, 1, yesterday, yesterday, 0, "DEV"));
        service.addPageActivity(new PageActivityModel(0, 99, 3, "bob", 0, 1, today, now, 0, "DEV"));   // a day later: kept
        service.addPageActivity(new PageActivityModel(0, 99, 4, "bob", 0, 1, today, now, 0, "DEV"));   // dropped
        service.addPageActivity(new PageActivityModel(0, 98, 2, "bob", 0, 1, today, now, 0, "DEV"));   // other page
        service.addPageActivity(new PageActivityModel(0, 99, 5, "alice", 0, 1, today, now, 0, "DEV")); // other user
        service.addPageActivity(new PageActivityModel(0, 99, 5, "bob", 0, 0, today, now, 0, "DEV"));   // not an update
        // subList(1, 6) skips Home's creation row. The row at version 4 is missing because a
        // second update by the same user on the same page on the same day is dropped.
        assertEquals(List.of("99 bob 1 2 0", "99 bob 1 3 0", "98 bob 1 2 0", "99 alice 1 5 0", "99 bob 0 5 0"), activity().subList(1, 6));
    }

    @Test
    public void commentsAreRecordedAgainstTheirContainerAndRemoved() throws Exception {
        client.content("alice", "update", "pageId=" + pageId);
        long first = client.content("bob", "comment", "pageId=" + pageId);
        long second = client.content("alice", "comment", "pageId=" + pageId);
        // Comments are recorded with action 2 against the container page, at its current version
        // 2, together with the comment's id.
        assertEquals(List.of(pageId + " bob 2 2 " + first, pageId + " alice 2 2 " + second), activity().subList(2, 4));
        client.content("bob", "remove-comment", "commentId=" + first);
        // Removing one comment deletes only that comment's row.
        assertEquals(List.of(pageId + " alice 0 1 0", pageId + " alice 1 2 0", pageId + " alice 2 2 " + second), activity());
    }

    @Test
    public void attachmentViewsAreCountedPerUserAndDayThrottledAndRemoved() throws Exception {
        // Two attachments on Home; each view row carries page, attachment, user, action, count and
        // space key.
        long attachmentId = client.content("alice", "attach", "pageId=" + pageId + "&fileName=a.txt&size=10");
        long otherId = client.content("alice", "attach", "pageId=" + pageId + "&fileName=b.txt");
        client.content("bob", "view-attachment", "attachmentId=" + attachmentId);
        client.content("bob", "view-attachment", "attachmentId=" + attachmentId);   // within 30 s: not counted
        client.content(null, "view-attachment", "attachmentId=" + attachmentId);
        client.content(null, "view-attachment", "attachmentId=" + attachmentId);    // anonymous too
        client.content("bob", "view-attachment", "attachmentId=" + otherId);
        String prefix = pageId + " " + attachmentId + " ";
        // The space key is stored in lower case. An anonymous viewer has an empty user id, which
        // leaves the double space in the second row.
        assertEquals(List.of(prefix + "bob 4 1 dev", prefix + " 4 1 dev", pageId + " " + otherId + " bob 4 1 dev"), attachmentActivity());

        // 31 s later the same user's view bumps the day's row.
        client.bean(CacheManager.class).getCache("info.elitesoft.cache.pageview.attachment.view.attachmentid")
                .put(attachmentId + ".bob", System.currentTimeMillis() - 31000);
        client.content("bob", "view-attachment", "attachmentId=" + attachmentId);
        assertEquals(prefix + "bob 4 2 dev", attachmentActivity().get(0));

        JSONArray viewers = client.json("alice", HostClient.REST + "attachment-viewers?attachmentId=" + attachmentId).getJSONArray("viewers");
        assertEquals(2, viewers.length());
        // Two viewers come back for the attachment: anonymous first, then bob with his 2 views.
        assertEquals("Anonymous", viewers.getJSONObject(0).getString("creatorFullName"));
        assertEquals(2, viewers.getJSONObject(1).getLong("views"));

        client.content("alice", "remove-attachment", "attachmentId=" + attachmentId);
        // Removing an attachment deletes only its own rows; the other attachment's row stays.
        assertEquals(List.of(pageId + " " + otherId + " bob 4 1 dev"), attachmentActivity());
    }

    @Test
    public void contentInUntrackedSpacesIsNotRecorded() throws Exception {
        client.post(null, "/standin/space", "key=OPS&name=Operations");
        // trackedSpaces is given in lower case, yet DEV content is still recorded below, so the
        // space match ignores case.
        client.put("alice", HostClient.REST + "page-view-settings", "trackAllSpaces=false&trackedSpaces=dev");
        long opsPage = client.content("alice", "page", "spaceKey=OPS&title=Runbook");
        client.content("bob", "update", "pageId=" + opsPage);
        client.content("bob", "comment", "pageId=" + opsPage);
        long opsFile = client.content("alice", "attach", "pageId=" + opsPage + "&fileName=a.txt");
        client.content("bob", "view-attachment", "attachmentId=" + opsFile);
        client.content("bob", "update", "pageId=" + pageId);
        long devFile = client.content("alice", "attach", "pageId=" + pageId + "&fileName=b.txt");
        client.content("bob", "view-attachment", "attachmentId=" + devFile);
        // Nothing from OPS is recorded, only Home's creation and bob's update.
        assertEquals(List.of(pageId + " alice 0 1 0", pageId + " bob 1 2 0"), activity());
        assertEquals(1, attachmentActivity().size());
        assertTrue(attachmentActivity().get(0).startsWith(pageId + " " + devFile + " bob"));
    }
}
