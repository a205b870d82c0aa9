/*
 * Runs the plugin's REST reports over HTTP against a host booted fresh for each test, and also
 * calls the service and location beans directly for the parts the licence gate hides. boot creates
 * users alice, bob and carol, spaces DEV and OPS, and three pieces of content. It then records six
 * page views, and every expected string below is derived from them. Home has four views (bob
 * twice, alice once, one anonymous), News has one view by carol, and Runbook has one by alice. No
 * state carries between tests, because each gets its own client in @Before and closes it in
 * @After.
 */
package com.dorveza.page.tracking.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorveza.page.tracking.model.PageDateGroupModel;
import com.dorveza.page.tracking.model.PageLocationModel;
import com.dorveza.page.tracking.model.PageViewModel;
import com.dorveza.page.tracking.model.UserStatisticsModel;
import com.dorveza.page.tracking.services.IPageManager;
import com.dorveza.page.tracking.services.IPageService;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.HostClient;

/**
 * The viewer, statistics and export reports of the REST resource, answered from views recorded
 * through the host. The licence is refused, so gated parts answer empty and the service methods
 * behind the gate are called directly.
 */
public class ReportsTest {
    /**
     * The dates are ISO yyyy-MM-dd strings, the form the date filters take as query values. A
     * TODAY..TODAY range includes the views recorded in boot, while TOMORROW as a start or
     * YESTERDAY as an end excludes all of them.
     */
    private static final String TODAY = LocalDate.now().toString();
    private static final String TOMORROW = LocalDate.now().plusDays(1).toString();
    private static final String YESTERDAY = LocalDate.now().minusDays(1).toString();
    private HostClient client;
    private IPageService service;
    /**
     * These are the ids returned by client.content when boot creates each piece of content; the
     * tests use them in query strings and in expected strings.
     */
    private long home;
    private long news;
    private long runbook;

    @Before
    public void boot() throws Exception {
        client = new HostClient().withUsersAndSpace();
        // carol is added here because withUsersAndSpace creates only alice and bob; she
        // administers OPS but not DEV.
        client.post(null, "/standin/user", "name=carol&fullName=Carol");
        client.post(null, "/standin/space", "key=OPS&name=Operations&admins=carol");
        home = client.content("alice", "page", "spaceKey=DEV&title=Home");
        news = client.content("bob", "page", "spaceKey=DEV&title=News&type=blogpost");
        runbook = client.content("carol", "page", "spaceKey=OPS&title=Runbook");
        // A null user is sent without credentials, so this view counts as anonymous. The four
        // views give Home 4 views in total from three distinct viewers.
        for (String user : new String[]{"bob", "bob", "alice", null}) {
            client.put(user, HostClient.REST + "page-view", "pageId=" + home);
        }
        client.put("carol", HostClient.REST + "page-view", "pageId=" + news);
        client.put("alice", HostClient.REST + "page-view", "pageId=" + runbook);
        // The bean is taken from the host context so the service methods behind the refused
        // licence can be called directly.
        service = client.bean(IPageService.class);
    }

    @After
    public void close() {
        client.close();
    }

    /**
     * The path is relative to the REST base, so callers pass only the endpoint and its query
     * string.
     */
    private JSONObject json(String user, String path) throws Exception {
        return client.json(user, HostClient.REST + path);
    }

    /** The values of one field of each object of an array, joined by spaces. */
    private static String column(JSONArray array, String field) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // String.valueOf turns numbers and strings alike into text, so counts can be compared
            // as strings such as "1 1 2".
            values.add(String.valueOf(array.getJSONObject(i).get(field)));
        }
        return String.join(" ", values);
    }

    /**
     * Formats each model as userName:viewCount, in list order, for example "bob:2".
     */
    private static String viewers(List<UserStatisticsModel> models) {
        List<String> values = new ArrayList<>();
        for (UserStatisticsModel model : models) {
            values.add(model.getUserName() + ":" + model.getViewCount());
        }
        return String.join(" ", values);
    }

    /**
     * The type is passed straight to getPageViewData. Going by the assertions below, 1 gives pages
     * only, 2 gives blog posts only and 0 gives both.
     */
    private String pageViews(int type) {
        List<String> values = new ArrayList<>();
        for (PageViewModel model : service.getPageViewData("DEV", type)) {
            values.add(model.getPageId() + ":" + model.getTimesViewed());
        }
        return String.join(" ", values);
    }

    @Test
    public void pageViewersAnswerTheGateAndTheServiceBehindIt() throws Exception {
        JSONObject pageView = json("alice", "page-view?pageId=" + home + "&pageIndex=1&pageSize=2");
        // With the licence refused, this endpoint answers valid false with no pages, but it echoes
        // the pageIndex and pageSize it was sent.
        assertEquals("{\"valid\":false,\"pages\":[],\"pageIndex\":1,\"showMap\":false,\"totalPages\":0,\"pageSize\":2,\"spaceAdmin\":false,\"pageName\":\"\",\"status\":false}", pageView.toString());
        assertEquals(0, json("alice", "page-view?pageId=" + home + "&startDate=" + TODAY).getJSONArray("pages").length());
        JSONArray users = json("alice", "viewed-users?pageId=" + home + "&code=5").getJSONArray("users");
        // Viewers come back ordered by full name, and their counts match boot: alice 1, anonymous
        // 1, bob 2.
        assertEquals("Alice Anonymous Bob", column(users, "fullName"));
        assertEquals("1 1 2", column(users, "viewCount"));
        // Code 3, an anonymous caller and bob (before the settings change) each get an empty list,
        // while alice with code 5 does not.
        assertEquals(0, json("alice", "viewed-users?pageId=" + home + "&code=3").getJSONArray("users").length());
        assertEquals(0, json(null, "viewed-users?pageId=" + home + "&code=5").getJSONArray("users").length());
        assertEquals(0, json("bob", "viewed-users?pageId=" + home + "&code=5").getJSONArray("users").length());
        // Once alice turns on showPageView and showPageViewDetail, bob sees all three viewers, but
        // an anonymous caller still sees none.
        client.put("alice", HostClient.REST + "page-view-settings", "trackAllSpaces=true&showPageView=true&showPageViewDetail=true");
        assertEquals(3, json("bob", "viewed-users?pageId=" + home + "&code=5").getJSONArray("users").length());
        assertEquals(0, json(null, "viewed-users?pageId=" + home + "&code=5").getJSONArray("users").length());
        // The rc value sent in the query is echoed back next to the empty pages.
        assertEquals("{\"rc\":7,\"pages\":[]}", json("alice", "page-unique-view?spaceKey=DEV&code=5&rc=7").toString());
        assertFalse(json("alice", "page-view-data?spaceKey=DEV&type=1").getBoolean("valid"));
        assertEquals(0, json("alice", "page-view-data?spaceKey=DEV").getJSONArray("pages").length());
        assertEquals(0, json("alice", "map-view?pageId=" + home).getJSONArray("locations").length());

        // Empty date strings leave that bound open. The user filter "BOB" finds bob, so the match
        // ignores case.
        assertEquals("alice:1 anonymous:1 bob:2", viewers(service.getViewedUsers(TODAY, TODAY, home, "")));
        assertEquals("bob:2", viewers(service.getViewedUsers("", "", home, "BOB")));
        // Page id 0 means every page, so alice appears twice: once for Home and once for Runbook.
        assertEquals("alice:1 alice:1 anonymous:1 bob:2 carol:1", viewers(service.getViewedUsers("", "", 0, "")));
        assertEquals("", viewers(service.getViewedUsers(TOMORROW, "", home, "")));
        assertEquals("", viewers(service.getViewedUsers("", YESTERDAY, home, "")));

        // The two DEV pages each form one group with a single date entry for today.
        List<PageDateGroupModel> unique = service.getUniquePageActivities("DEV", 0, "", "");
        assertEquals(2, unique.size());
        for (PageDateGroupModel group : unique) {
            assertEquals(1, group.getPageDateModels().size());
            // Home's entry is 3 although Home has 4 views: it counts the distinct viewers alice,
            // bob and anonymous.
            assertEquals(group.getPageId() == home ? 3 : 1, group.getPageDateModels().get(0).getView());
        }
        // An empty space key together with Runbook's id narrows the result to that page alone.
        assertEquals(1, service.getUniquePageActivities("", runbook, "", "").size());
        assertEquals(0, service.getUniquePageActivities("DEV", 0, TOMORROW, "").size());

        assertEquals(home + ":4", pageViews(1));
        assertEquals(news + ":1", pageViews(2));
        // With type 0 both News and Home are returned, News listed first.
        assertEquals(news + ":1 " + home + ":4", pageViews(0));

        IPageManager locations = client.bean(IPageManager.class);
        // Three location updates for Home fold into one row per key made of lower-cased country
        // and region: BE twice gives de_be:2 and HH once gives de_hh:1.
        for (String region : new String[]{"BE", "BE", "HH"}) {
            locations.updatePageLocation(new PageLocationModel(0, home, 0, "DEV", "DE", "Germany", region, "", "", "52.5", "13.4"));
        }
        List<String> counts = new ArrayList<>();
        for (PageLocationModel model : locations.getPageLocations(home)) {
            counts.add(model.getLocationKey() + ":" + model.getTotalView());
        }
        assertEquals(List.of("de_be:2", "de_hh:1"), counts);
    }

    @Test
    public void statisticsSumTheViewsPerPageSpaceAndDayForThoseAllowed() throws Exception {
        JSONObject all = json("alice", "page-view-all?sortKey=view");
        // The pages are sorted by view count: Home 4, then News 1 and Runbook 1.
        assertEquals("Home News Runbook", column(all.getJSONArray("pages"), "pageName"));
        assertEquals("4 1 1", column(all.getJSONArray("pages"), "timesViewed"));
        assertEquals("Alice Bob Carol", column(all.getJSONArray("pages"), "creatorFullName"));
        // Ascending order with one page per report page gives totalPages 3 for three pages, and
        // report page 2 holds News.
        JSONObject second = json("alice", "page-view-all?sortKey=view&sortOrder=asc&pageSize=1&pageIndex=2");
        assertEquals(3, second.getInt("totalPages"));
        assertEquals("News", column(second.getJSONArray("pages"), "pageName"));
        assertEquals("Runbook", column(json("alice", "page-view-all?spaceKey=OPS").getJSONArray("pages"), "pageName"));
        // The keyword NEW matches News, so the keyword match ignores case.
        assertEquals("News", column(json("alice", "page-view-all?keyword=NEW").getJSONArray("pages"), "pageName"));
        assertEquals(3, json("alice", "page-view-all?startDate=" + TODAY + "&endDate=" + TODAY).getJSONArray("pages").length());
        assertEquals(0, json("alice", "page-view-all?startDate=" + TOMORROW).getJSONArray("pages").length());
        assertEquals(0, json("alice", "page-view-all?endDate=" + YESTERDAY).getJSONArray("pages").length());
        // carol is not a site administrator and sees nothing until allowSpaceAdmin is set. After
        // that she sees only Runbook, in OPS, the space she administers.
        assertEquals(0, json("carol", "page-view-all").getJSONArray("pages").length());
        client.put("alice", HostClient.REST + "page-view-settings", "trackAllSpaces=true&allowSpaceAdmin=true");
        assertEquals("Runbook", column(json("carol", "page-view-all").getJSONArray("pages"), "pageName"));

        JSONObject statistics = json("alice", "page-view-statistics?sortKey=view&sortOrder=desc");
        assertEquals("DEV OPS", column(statistics.getJSONArray("result"), "spaceKey"));
        // DEV has 5 views (Home 4 plus News 1) and OPS has 1, so siteView is 6 across 3 pages in 2
        // spaces.
        assertEquals("5 1", column(statistics.getJSONArray("result"), "pageView"));
        assertEquals("1 0", column(statistics.getJSONArray("result"), "totalBlog"));
        assertEquals(6, statistics.getLong("siteView"));
        assertEquals(3, statistics.getLong("sitePage"));
        assertEquals(2, statistics.getLong("allSpace"));
        // The keyword "oper" matches the space name Operations rather than its key.
        assertEquals("OPS", column(json("alice", "page-view-statistics?keyword=oper").getJSONArray("result"), "spaceKey"));
        // This relies on allowSpaceAdmin still being set from above; carol sees only her own
        // space.
        assertEquals("OPS", column(json("carol", "page-view-statistics").getJSONArray("result"), "spaceKey"));

        JSONArray chart = json("alice", "page-chart-statistics?spaceKey=DEV").getJSONArray("result");
        // Today's point for DEV counts one page, one blog post and the 5 views.
        assertEquals("{\"date\":\"" + TODAY + "\",\"pages\":1,\"comments\":0,\"blogs\":1,\"views\":5}", chart.getJSONObject(0).toString());
        assertEquals(1, json("carol", "page-chart-statistics?pageId=" + runbook).getJSONArray("result").length());
        // bob does not administer DEV, so he gets no chart data.
        assertEquals(0, json("bob", "page-chart-statistics?spaceKey=DEV").getJSONArray("result").length());

        // bob's comment on Home gives him commentedCount 1. Carol appears in DEV activity through
        // her view of News.
        client.post("bob", "/standin/comment", "pageId=" + home);
        JSONArray activity = json("alice", "page-activity?spaceKey=DEV").getJSONArray("users");
        assertEquals("Alice Anonymous Bob Carol", column(activity, "fullName"));
        assertEquals("1 0 1 0", column(activity, "createdCount"));
        assertEquals("0 0 1 0", column(activity, "commentedCount"));
        assertEquals("1 1 2 1", column(activity, "viewCount"));
        assertEquals(0, json("alice", "page-activity?startDate=" + TOMORROW).getJSONArray("users").length());

        assertEquals("{\"spaceKey\":\"OPS\",\"spaceName\":\"Operations\"}", json(null, "space-info?pageId=" + runbook).toString());
        // An unknown page id 0 gives empty key and name rather than an error.
        assertEquals("{\"spaceKey\":\"\",\"spaceName\":\"\"}", json(null, "space-info?pageId=0").toString());
        assertEquals("{\"v\":false}", json(null, "system-activity").toString());
    }

    @Test
    public void anAdminRebuildsUserStatisticsFromHistoriesAndComments() throws Exception {
        // Tracking is limited to DEV, so the OPS changes that follow are not recorded as they
        // happen.
        client.put("alice", HostClient.REST + "page-view-settings", "trackAllSpaces=false&trackedSpaces=DEV");
        long plan = client.content("bob", "page", "spaceKey=OPS&title=Plan");
        client.post("alice", "/standin/update", "pageId=" + plan);
        client.post("carol", "/standin/comment", "pageId=" + plan);
        String before = "Alice Carol";   // alice's view and Runbook's creation only
        // Before the rebuild, OPS activity holds only alice's view of Runbook and carol's creation
        // of Runbook.
        assertEquals(before, column(json("alice", "page-activity?spaceKey=OPS").getJSONArray("users"), "fullName"));

        // bob is not an administrator, so he gets status false, and the check after it confirms
        // nothing changed.
        assertEquals("{\"status\":false}", client.put("bob", HostClient.REST + "user-statistics", "pageId=0"));
        assertEquals(before, column(json("alice", "page-activity?spaceKey=OPS").getJSONArray("users"), "fullName"));
        for (int i = 0; i < 2; i++) {   // a second rebuild keeps the rows the first one stored
            assertEquals("{\"status\":true}", client.put("alice", HostClient.REST + "user-statistics", "pageId=0"));
            JSONArray users = json("alice", "page-activity?spaceKey=OPS").getJSONArray("users");
            // The rebuild adds bob, the creator of Plan, plus alice's update and carol's comment,
            // read back from page histories and comments. Carol's createdCount is 1 for Runbook.
            assertEquals("Alice Bob Carol", column(users, "fullName"));
            assertEquals("0 1 1", column(users, "createdCount"));
            assertEquals("1 0 0", column(users, "updatedCount"));
            assertEquals("0 0 1", column(users, "commentedCount"));
            assertEquals("1 0 0", column(users, "viewCount"));
        }
    }

    @Test
    public void exportsAnswerTheInvalidLicenceWhileUnlicensed() throws Exception {
        // Each pair gives an export endpoint and the sheet name its workbook must carry.
        String[][] exports = {{"page-viewers", "Page's Viewers"}, {"page-statistics", "Page Statistics"},
                {"space-statistics", "Space Statistics"}, {"user-statistics", "User Statistics"}};
        for (String[] export : exports) {
            // The CSV body starts with the byte order mark U+FEFF, followed by the licence
            // message.
            assertEquals("\uFEFFInvalid License.", client.get("alice", HostClient.REST + export[0] + ".csv?pageId=" + home));
            byte[] xlsx = client.download("alice", HostClient.REST + export[0] + ".xlsx?pageId=" + home);
            try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
                assertEquals(export[1], workbook.getSheetAt(0).getSheetName());
                assertEquals("Invalid License.", workbook.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
                // A last row number of 0 means the sheet holds nothing beyond the message row.
                assertTrue(workbook.getSheetAt(0).getLastRowNum() == 0);
            }
        }
    }
}
