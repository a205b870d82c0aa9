/*
 * Boots a host with users and the DEV space, makes a page titled Home in it as alice, then checks
 * over HTTP that a view is recorded and counted, that the page screen shows the plug-in's web
 * items only to a user with rights, that each action renders its view, and that empty or unknown
 * parameters still render. Each test starts from the client and page that boot makes, and close
 * runs after each one.
 */
package com.dorveza.page.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.HostClient;

/**
 * The host loads the plug-in from its descriptor and serves its REST resource, screens and web
 * items.
 */
public class PluginStartTest {
    /**
     * Made anew in boot before every test, so views and settings saved in one test are not seen by
     * the next.
     */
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

    @Test
    public void pageViewIsRecordedAndCounted() throws Exception {
        // bob's PUT records one view, so the count alice then reads from field v is 1.
        assertEquals("{\"status\":true}", client.put("bob", HostClient.REST + "page-view", "pageId=" + pageId));
        assertEquals(1, client.json("alice", HostClient.REST + "page-view-count?pageId=" + pageId).getLong("v"));
    }

    @Test
    public void viewPageListsTheWebItemsWhoseConditionsPass() throws Exception {
        String asAdmin = client.get("alice", "/pages/viewpage.action?pageId=" + pageId);
        assertTrue(asAdmin.contains("page-tracking.action?pageId=" + pageId));
        assertTrue(asAdmin.contains("space-statistics.action?spaceKey=DEV"));
        // A null user fetches the screen anonymously: the page itself still renders, but neither
        // item link is present.
        String asAnonymous = client.get(null, "/pages/viewpage.action?pageId=" + pageId);
        assertTrue(asAnonymous.contains("Home"));
        assertFalse(asAnonymous.contains("page-tracking.action"));
        assertFalse(asAnonymous.contains("space-statistics.action"));
    }

    @Test
    public void eachActionRendersItsView() throws Exception {
        // The four page actions all render the Home title heading from the same pageId.
        for (String action : new String[]{"page-tracking", "page-map", "page-trend", "page-view-detail"}) {
            String html = client.get("alice", "/plugins/page-tracking/" + action + ".action?pageId=" + pageId);
            assertTrue(action, html.contains("<h1 id=\"page-title\">Home</h1>"));
        }
        assertTrue(client.get("alice", "/plugins/page-tracking/space-statistics.action?spaceKey=DEV").contains("DEV Development"));
        assertTrue(client.get("alice", "/plugins/page-tracking/settings.action").contains("System administrator: true"));
        assertTrue(client.get("alice", "/plugins/page-tracking/settings-edit.action").contains("settings-form"));
    }

    @Test
    public void unknownSpaceAndEmptyPageIdGiveTheCodesAnswer() throws Exception {
        // An empty pageId and an unknown space key give an empty title and nothing after the space
        // label, and the count for an empty pageId is 0 rather than an error.
        String html = client.get("bob", "/plugins/page-tracking/page-tracking.action?pageId=&spaceKey=NOPE");
        assertTrue(html.contains("<h1 id=\"page-title\"></h1>"));
        assertTrue(html.contains("Space:  "));
        assertEquals(0, client.json(null, HostClient.REST + "page-view-count?pageId=").getLong("v"));
    }
}
