/*
 * Makes five users, two spaces (DEV with sam as space admin, SEC viewable only by alice) and a
 * page in each, then fetches the plug-in's screens as different users and checks what each
 * renders: title, page link, licence notice and the part shown or hidden by the saved settings.
 * Settings are saved through the REST resource as alice; a form replaces earlier settings, so a
 * flag left out is off again, as sam losing page views after the second save in
 * pageViewsFollowAdminsSpaceAdminsAndAccessLists shows. Each test uses the client made in boot and
 * closes it after.
 */
package com.dorveza.page.tracking.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.HostClient;

/**
 * The screens as a user opens them: the action URL with its parameters, rendered by its view.
 */
public class ScreensTest {
    private static final String SCREENS = "/plugins/page-tracking/";
    private HostClient client;
    private String baseUrl;
    private long home;
    private long secret;

    @Before
    public void boot() throws Exception {
        client = new HostClient();
        // The screens print absolute links with the host's base URL, so the assertions rebuild it
        // from the port.
        baseUrl = "http://localhost:" + client.host.getPort();
        // Each entry is appended to the form, so "&groups=..." puts alice in
        // confluence-administrators, carol in stats and sue in site-admins.
        for (String user : new String[]{"alice&groups=confluence-administrators", "sam", "bob", "carol&groups=stats", "sue&groups=site-admins"}) {
            client.post(null, "/standin/user", "name=" + user);
        }
        client.post(null, "/standin/space", "key=DEV&name=Development&admins=sam");
        // SEC has alice as its only viewer, which is what makes the Plans page invisible to bob in
        // the map and page-view tests.
        client.post(null, "/standin/space", "key=SEC&name=Secret&admins=alice&viewers=alice");
        home = client.content("alice", "page", "spaceKey=DEV&title=Home");
        secret = client.content("alice", "page", "spaceKey=SEC&title=Plans");
    }

    @After
    public void close() {
        client.close();
    }

    /**
     * A null user sends the request anonymously.
     */
    private String screen(String user, String action) throws Exception {
        return client.get(user, SCREENS + action);
    }

    /**
     * Fails the test at once if the save is not answered with success, so later assertions always
     * run under the settings just sent.
     */
    private void settings(String form) throws Exception {
        assertTrue(client.put("alice", HostClient.REST + "page-view-settings", form).contains("\"success\":true"));
    }

    @Test
    public void pageScreensShowTitleLinkLicenceAndTheirPart() throws Exception {
        // The Google API key saved here is what the map screen prints, checked below as KEY-42.
        settings("trackAllSpaces=true&googleApiKey=KEY-42");
        // Each pair is an action and a fragment only that screen's own part contains.
        String[][] screens = {{"page-tracking", "page-views"}, {"page-map", "google-api-key\">KEY-42"},
                {"page-trend", "page-trend"}, {"page-view-detail", "page-viewers-export"}};
        for (String[] screen : screens) {
            String html = screen("alice", screen[0] + ".action?pageId=" + home);
            assertTrue(screen[0], html.contains("<h1 id=\"page-title\">Home</h1>"));
            assertTrue(screen[0], html.contains("<a href=\"/pages/viewpage.action?pageId=" + home + "\">Home</a>"));
            // With no licence stored, every page screen shows this notice linking to the plug-in
            // manager under the base URL.
            assertTrue(screen[0], html.contains("No license (valid or invalid) is stored. <a href=\"" + baseUrl + "/plugins/servlet/upm#manage\">"));
            assertTrue(screen[0], html.contains(screen[1]));
            assertTrue(screen[0], html.contains("id=\"admin\""));
            // An unknown page id 999 still renders, with an empty title and an empty link instead
            // of an error.
            String unknown = screen("alice", screen[0] + ".action?pageId=999");
            assertTrue(screen[0], unknown.contains("<h1 id=\"page-title\"></h1>") && unknown.contains("<a href=\"\"></a>"));
        }
    }

    @Test
    public void spaceStatisticsShowsTheSpaceAndNoPage() throws Exception {
        // The pageId given with the space key is ignored: the screen names the space and never the
        // Home page.
        String html = screen("alice", "space-statistics.action?spaceKey=DEV&pageId=" + home);
        assertTrue(html.contains("Space: DEV Development"));
        assertTrue(html.contains("page-view-data?spaceKey=DEV"));
        assertFalse(html.contains("Home"));
        // bob is neither an administrator nor a space admin of DEV, so he gets the no-permission
        // view.
        assertTrue(screen("bob", "space-statistics.action?spaceKey=DEV").contains("no-permission"));
    }

    @Test
    public void attachmentDetailShowsTheFileAndThePageHoldingIt() throws Exception {
        // Attaches report.pdf of size 10 to Home and keeps the new attachment's id.
        long file = client.content("alice", "attach", "pageId=" + home + "&fileName=report.pdf&size=10");
        String html = screen("alice", "attachment-detail.action?attachmentId=" + file);
        assertTrue(html.contains("<p id=\"attachment-name\">report.pdf</p>"));
        assertTrue(html.contains("<a href=\"/pages/viewpage.action?pageId=" + home + "\">Home</a>"));
        assertTrue(html.contains("attachment-viewers?attachmentId=" + file));
        // An unknown id, zero and the negated real id all render with empty file name and empty
        // page title.
        for (String id : new String[]{"999", "0", "-" + file}) {
            String none = screen("alice", "attachment-detail.action?attachmentId=" + id);
            assertTrue(id, none.contains("<p id=\"attachment-name\"></p>") && none.contains("<h1 id=\"page-title\"></h1>"));
        }
    }

    @Test
    public void settingsScreensShowTheFormAndTheStatus() throws Exception {
        assertTrue(screen("alice", "settings-edit.action").contains("<td>accessUsers</td>"));
        String html = screen("alice", "settings.action");
        // No licence is stored, so the settings screen reports it invalid.
        assertTrue(html.contains("Licence valid: false"));
        assertTrue(html.contains("System administrator: true"));
        assertTrue(html.contains("Base URL: " + baseUrl + "<"));
        assertTrue(html.contains("href=\"" + baseUrl + "/plugins/servlet/upm#manage\""));
        // Only the Confluence administrator permission counts here, not site-admins.
        assertTrue(screen("sue", "settings.action").contains("System administrator: false"));
        assertTrue(screen("bob", "settings.action").contains("System administrator: false"));
    }

    @Test
    public void pageViewsFollowAdminsSpaceAdminsAndAccessLists() throws Exception {
        String page = "page-tracking.action?pageId=" + home;
        // sue, in site-admins only, sees the page views and the admin marker on the page screen,
        // although the settings screen reports her as no system administrator.
        String sue = screen("sue", page);
        assertTrue(sue.contains("page-views") && sue.contains("id=\"admin\""));
        // sam is a space admin of DEV, yet sees no page views until space admins are allowed.
        assertFalse(screen("sam", page).contains("page-views"));
        settings("trackAllSpaces=true&allowSpaceAdmin=true");
        assertTrue(screen("sam", page).contains("page-views"));
        // Allowed as a space admin, sam sees the views but not the admin marker.
        assertFalse(screen("sam", page).contains("id=\"admin\""));
        assertFalse(screen("bob", page).contains("page-views"));
        // This save leaves allowSpaceAdmin out, so sam loses the views, while bob gets them by
        // name and carol through the stats group.
        settings("trackAllSpaces=true&accessUsers=bob&accessGroups=stats");
        assertFalse(screen("sam", page).contains("page-views"));
        assertTrue(screen("bob", page).contains("page-views"));
        assertTrue(screen("carol", page).contains("page-views"));
        // The space key passed with the page counts too: DEV keeps bob's access, while SEC, which
        // bob cannot view, hides the part.
        assertTrue(screen("bob", page + "&spaceKey=DEV").contains("page-views"));
        assertFalse(screen("bob", page + "&spaceKey=SEC").contains("page-views"));
        assertFalse(screen(null, page).contains("page-views"));
    }

    @Test
    public void detailsAreShownToEveryoneOnlyWhenViewsAndDetailsArePublic() throws Exception {
        String detail = "page-view-detail.action?pageId=" + home;
        // Public page views alone do not open the detail screen to bob.
        settings("trackAllSpaces=true&showPageView=true");
        assertTrue(screen("bob", detail).contains("no-permission"));
        settings("trackAllSpaces=true&showPageView=true&showPageViewDetail=true");
        // With both flags public, bob and an anonymous user see the details, but neither gets the
        // export link.
        for (String user : new String[]{"bob", null}) {
            String html = screen(user, detail);
            assertTrue(html.contains("id=\"page-view-detail\""));
            assertFalse(html.contains("page-viewers-export"));
        }
        assertFalse(screen("bob", "page-tracking.action?pageId=" + home).contains("id=\"page-views\""));
    }

    @Test
    public void mapNeedsAPageTheUserCanView() throws Exception {
        // The map needs a page the user may view: bob is refused on the SEC page that alice can
        // open.
        assertTrue(screen("bob", "page-map.action?pageId=" + home).contains("id=\"map-view\""));
        assertTrue(screen("bob", "page-map.action?pageId=" + secret).contains("no-permission"));
        assertTrue(screen("alice", "page-map.action?pageId=" + secret).contains("id=\"map-view\""));
        // Without a page id, or with an unknown one, even alice is refused.
        assertTrue(screen("alice", "page-map.action").contains("no-permission"));
        assertTrue(screen("alice", "page-map.action?pageId=999").contains("no-permission"));
        // The page screen opened without a page id carries no link to the map.
        assertEquals(-1, screen("alice", "page-tracking.action").indexOf("page-map.action"));
    }
}
