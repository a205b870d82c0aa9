/*
 * Records views through the REST resource and reads back the stored rows directly through
 * ActiveObjects: PageTracking rows per viewer, view activity (action 3) per user, and one
 * statistics row per page. The helpers turn rows into strings in a fixed order, so one list
 * comparison checks both the values and who was counted. Other tests check the count endpoint's
 * flags as settings and rights change, and that the QueryDSL sum agrees with the rows and with the
 * cached count.
 */
package com.dorveza.page.tracking.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.dorveza.page.tracking.activeobjects.PageActivityEntity;
import com.dorveza.page.tracking.activeobjects.PageTrackingEntity;
import com.dorveza.page.tracking.activeobjects.PageTrackingStatisticsEntity;
import com.dorveza.page.tracking.model.UserStatisticsModel;
import com.dorveza.page.tracking.services.IPageService;
import com.dorveza.page.tracking.services.PageService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.java.ao.Query;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.HostClient;

/**
 * Views recorded through the REST resource, and the count and flags it answers.
 */
public class PageViewTrackingTest {
    private static final String SETTINGS = HostClient.REST + "page-view-settings";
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

    /** PageTracking rows of a page as "viewer times", ordered by viewer. */
    private List<String> tracking(long page) {
        List<String> rows = new ArrayList<>();
        for (PageTrackingEntity e : client.bean(ActiveObjects.class).find(PageTrackingEntity.class, Query.select().where("PAGE_ID = ?", page).order("VIEWER"))) {
            rows.add(e.getViewer() + " " + e.getTimesViewed());
        }
        return rows;
    }

    /** View activity (code 3) of a page as "user times", ordered by user. */
    private List<String> views(long page) {
        List<String> rows = new ArrayList<>();
        for (PageActivityEntity e : client.bean(ActiveObjects.class).find(PageActivityEntity.class, Query.select().where("PAGE_ID = ? AND ACTION = 3", page).order("USER_ID"))) {
            rows.add(e.getUserId() + " " + e.getTimesViewed());
        }
        return rows;
    }

    private String statistics(long page) {
        PageTrackingStatisticsEntity[] rows = client.bean(ActiveObjects.class).find(PageTrackingStatisticsEntity.class, Query.select().where("PAGE_ID = ?", page));
        // Gives the number of rows, then the first row's views, page type and the space's page and
        // blog counts, or "0:" when the page has none.
        return rows.length + ":" + (rows.length == 0 ? "" : rows[0].getPageViews() + " type " + rows[0].getPageType() + " pages " + rows[0].getPageCount() + " blogs " + rows[0].getBlogCount());
    }

    private JSONObject count(String user, long page) throws Exception {
        return client.json(user, HostClient.REST + "page-view-count?pageId=" + page);
    }

    @Test
    public void viewsAreRecordedThroughEachEndpointAndCounted() throws Exception {
        long blogId = client.content("bob", "page", "spaceKey=DEV&title=News&type=blogpost");
        assertEquals("{\"status\":true}", client.put("bob", HostClient.REST + "page-view", "pageId=" + pageId));
        assertEquals(1, count("alice", pageId).getLong("v"));   // fills the cached count
        // update-view records alice's view and answers the new count 2, though 1 was just cached.
        assertEquals(2, client.json("alice", HostClient.REST + "update-view?pageId=" + pageId).getLong("v"));
        client.put("bob", HostClient.REST + "page-view", "pageId=" + pageId);
        client.put(null, HostClient.REST + "page-view", "pageId=" + pageId);
        assertEquals(List.of("Anonymous 1", "alice 1", "bob 2"), tracking(pageId));
        // An anonymous view is stored in activity with an empty user id, hence " 1".
        assertEquals(List.of(" 1", "alice 1", "bob 2"), views(pageId));
        // Four views in all on a page (type 0), in a space holding one page and one blog post.
        assertEquals("1:4 type 0 pages 1 blogs 1", statistics(pageId));
        assertEquals(4, count("alice", pageId).getLong("v"));

        String datePath = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        // A blog landing URL of today's date and the title finds News, as does its viewpage URL; a
        // date with no such post is answered with status false.
        assertEquals("{\"status\":true}", client.put("alice", HostClient.REST + "blog-landing-view", "spaceKey=DEV&blogUrl=/display/DEV/" + datePath + "/News&blogTitle=News"));
        client.put("bob", HostClient.REST + "blog-landing-view", "spaceKey=DEV&blogUrl=/pages/viewpage.action?pageId=" + blogId + "&blogTitle=News");
        assertEquals("{\"status\":false}", client.put("bob", HostClient.REST + "blog-landing-view", "spaceKey=DEV&blogUrl=/display/DEV/2001/01/01/News&blogTitle=News"));
        assertEquals(List.of("alice 1", "bob 1"), tracking(blogId));
        // The blog's row has type 1 and its own two views.
        assertEquals("1:2 type 1 pages 1 blogs 1", statistics(blogId));
        assertEquals(2, count("alice", blogId).getLong("v"));
    }

    @Test
    public void anonymousAndHiddenViewerNames() throws Exception {
        client.put(null, HostClient.REST + "page-view", "pageId=" + pageId);
        // With viewer names hidden, signed-in views by alice and bob are stored under one name,
        // while anonymous views keep theirs, giving 2 and 2.
        client.put("alice", SETTINGS, "trackAllSpaces=true&disableTrackingUserName=true");
        client.put("alice", HostClient.REST + "page-view", "pageId=" + pageId);
        client.get("bob", HostClient.REST + "update-view?pageId=" + pageId);
        client.put(null, HostClient.REST + "page-view", "pageId=" + pageId);
        assertEquals(List.of("Anonymous 2", "Authorized User 2"), tracking(pageId));
        assertEquals(List.of(" 2", "authorizeduser 2"), views(pageId));
        // The viewed users list gives these stored names as full names, with the two hidden views
        // counted together.
        List<UserStatisticsModel> viewers = client.bean(IPageService.class).getViewedUsers("", "", pageId, "");
        assertEquals("Anonymous", viewers.get(0).getFullName());
        assertEquals("Authorized User", viewers.get(1).getFullName());
        assertEquals(2, viewers.get(1).getViewCount());
    }

    @Test
    public void viewsThatAreNotRecorded() throws Exception {
        client.post(null, "/standin/space", "key=OPS&name=Operations");
        client.post(null, "/standin/space", "key=HR&name=People&viewers=alice");
        long opsPage = client.content("alice", "page", "spaceKey=OPS&title=Runbook");
        long hrPage = client.content("alice", "page", "spaceKey=HR&title=Salaries");
        // Home is disabled and only DEV and HR are tracked, so each of the next views is dropped
        // for the reason beside it.
        client.put("alice", HostClient.REST + "update-tracking-status", "pageId=" + pageId + "&status=false");
        client.put("alice", SETTINGS, "trackAllSpaces=false&trackedSpaces=DEV,HR");

        client.put("bob", HostClient.REST + "page-view", "pageId=" + pageId);      // tracking disabled
        client.put("alice", HostClient.REST + "page-view", "pageId=" + opsPage);   // untracked space
        client.get("alice", HostClient.REST + "update-view?pageId=" + opsPage);
        client.put("bob", HostClient.REST + "page-view", "pageId=" + hrPage);      // may not view
        assertEquals("{\"status\":false}", client.put("bob", HostClient.REST + "page-view", "pageId=0"));
        // None of the three pages got a tracking, activity or statistics row.
        for (long page : new long[]{pageId, opsPage, hrPage}) {
            assertEquals(List.of(), tracking(page));
            assertEquals(List.of(), views(page));
            assertEquals("0:", statistics(page));
        }
        // alice may view HR, so her view of the same page is stored.
        client.put("alice", HostClient.REST + "page-view", "pageId=" + hrPage);
        assertEquals(List.of("alice 1"), tracking(hrPage));

        // A space tracked only after its page was made has no summary yet: the view stores one.
        client.post(null, "/standin/space", "key=QA&name=Quality");
        long qaPage = client.content("alice", "page", "spaceKey=QA&title=Plan");
        PageService service = (PageService) client.bean(IPageService.class);
        // A summary of -1 total pages means QA has no summary yet.
        assertEquals(-1, service.getPageSummary("QA", 0).getTotalPage());
        client.put("alice", SETTINGS, "trackAllSpaces=false&trackedSpaces=QA");
        client.put("bob", HostClient.REST + "page-view", "pageId=" + qaPage);
        assertEquals(1, service.getPageSummary("QA", 0).getTotalPage());
        assertEquals("1:1 type 0 pages 1 blogs 0", statistics(qaPage));
    }

    @Test
    public void countFlagsFollowUserAndSettings() throws Exception {
        client.put("bob", HostClient.REST + "page-view", "pageId=" + pageId);
        // alice, an administrator, gets every flag but sm and an, and the one view; bob gets all
        // false and v 0.
        assertEquals("{\"ad\":true,\"hvp\":true,\"v\":1,\"spv\":true,\"sm\":false,\"an\":false,\"sa\":true,\"spvd\":true}", count("alice", pageId).toString());
        assertEquals("{\"ad\":false,\"hvp\":false,\"v\":0,\"spv\":false,\"sm\":false,\"an\":false,\"sa\":false,\"spvd\":false}", count("bob", pageId).toString());

        // With public views bob reads v 1 and spv but not spvd; sm turns true once a Google key is
        // saved.
        client.put("alice", SETTINGS, "trackAllSpaces=true&showPageView=true&googleApiKey=k");
        JSONObject bob = count("bob", pageId);
        assertEquals(1, bob.getLong("v"));
        assertTrue(bob.getBoolean("spv") && !bob.getBoolean("spvd") && bob.getBoolean("sm"));
        client.put("alice", SETTINGS, "trackAllSpaces=true&showPageView=true&showPageViewDetail=true");
        assertTrue(count("bob", pageId).getBoolean("spvd"));
        // For an anonymous user an is true, and spvd stays false even with details public.
        JSONObject anonymous = count(null, pageId);
        assertTrue(anonymous.getBoolean("an") && anonymous.getBoolean("spv") && !anonymous.getBoolean("spvd"));

        client.post(null, "/standin/space", "key=OPS&name=Operations&admins=bob");
        long opsPage = client.content("bob", "page", "spaceKey=OPS&title=Runbook");
        client.put("alice", SETTINGS, "trackAllSpaces=true&allowSpaceAdmin=true");
        // As OPS space admin with allowSpaceAdmin on, bob gets hvp, spv and sa on the OPS page but
        // not ad; on the DEV page sa and spv are false.
        assertEquals("{\"ad\":false,\"hvp\":true,\"v\":0,\"spv\":true,\"sm\":false,\"an\":false,\"sa\":true,\"spvd\":true}", count("bob", opsPage).toString());
        assertTrue(!count("bob", pageId).getBoolean("sa") && !count("bob", pageId).getBoolean("spv"));
        client.put("alice", SETTINGS, "trackAllSpaces=true&accessUsers=Bob");
        // Naming "Bob" in accessUsers gives him hvp and spv on the DEV page.
        assertTrue(count("bob", pageId).getBoolean("hvp") && count("bob", pageId).getBoolean("spv"));

        client.put("alice", HostClient.REST + "update-tracking-status", "pageId=" + pageId + "&status=false");
        JSONObject disabled = count("alice", pageId);
        // A disabled page answers spv false and v 0 but keeps spvd; a page in an untracked space
        // loses both while ad stays.
        assertTrue(!disabled.getBoolean("spv") && disabled.getBoolean("spvd") && disabled.getLong("v") == 0);
        client.put("alice", SETTINGS, "trackAllSpaces=false&trackedSpaces=DEV");
        JSONObject untracked = count("alice", opsPage);
        assertTrue(!untracked.getBoolean("spv") && !untracked.getBoolean("spvd") && untracked.getBoolean("ad"));
    }

    @Test
    public void queryDslSumEqualsTheActiveObjectsRows() throws Exception {
        client.put("bob", HostClient.REST + "page-view", "pageId=" + pageId);
        client.put("bob", HostClient.REST + "page-view", "pageId=" + pageId);
        client.put("alice", HostClient.REST + "page-view", "pageId=" + pageId);
        client.put(null, HostClient.REST + "page-view", "pageId=" + pageId);
        PageService service = (PageService) client.bean(IPageService.class);
        long rows = 0;
        for (PageTrackingEntity e : client.bean(ActiveObjects.class).find(PageTrackingEntity.class, Query.select().where("PAGE_ID = ?", pageId))) {
            rows += e.getTimesViewed();
        }
        // bob 2, alice 1 and anonymous 1 make 4.
        assertEquals(4, rows);
        assertEquals(rows, service.getPageViewCountByQueryDSL(pageId));
        // A page with no rows sums to 0.
        assertEquals(0, service.getPageViewCountByQueryDSL(pageId + 100));

        client.put("bob", HostClient.REST + "page-view", "pageId=" + pageId);
        assertEquals(5, service.getPageViewCountByQueryDSL(pageId));   // the same session sees the new view
        // After the cache is emptied, the sixth view leaves no cached count to update.
        service.clearPageViewCountCache();
        client.put("bob", HostClient.REST + "page-view", "pageId=" + pageId);
        assertEquals(6, count("alice", pageId).getLong("v"));   // a cache miss, answered by the sum
    }
}
