/*
 * Reduces the page screen to a short code per user and page: T when the page-tracking link is
 * present, S when the space-statistics link is, so "TS", "T", "S" or "". Each test makes users and
 * the DEV and OPS spaces in boot, changes the plug-in's settings or a page's tracking status
 * through the REST resource, and checks the code. A saved settings form replaces the previous one,
 * so flags left out are off again.
 */
package com.dorveza.page.tracking.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.pages.PageManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.HostClient;

/**
 * The web items on /pages/viewpage.action: PageViewCondition guards "T" (page tracking) and
 * LicenseCondition guards "S" (space statistics).
 */
public class WebItemConditionsTest {
    private HostClient client;
    private long home;
    private long ops;

    @Before
    public void boot() throws Exception {
        client = new HostClient();
        // "&groups=confluence-administrators" makes alice an administrator; carol joins the stats
        // group.
        for (String user : new String[]{"alice&groups=confluence-administrators", "sam", "bob", "carol&groups=stats"}) {
            client.post(null, "/standin/user", "name=" + user);
        }
        // sam is space admin of DEV only, alice of OPS only.
        client.post(null, "/standin/space", "key=DEV&name=Development&admins=sam");
        client.post(null, "/standin/space", "key=OPS&name=Operations&admins=alice");
        home = client.content("alice", "page", "spaceKey=DEV&title=Home");
        ops = client.content("alice", "page", "spaceKey=OPS&title=Runbook");
    }

    @After
    public void close() {
        client.close();
    }

    private String items(String user, long pageId) throws Exception {
        String html = client.get(user, "/pages/viewpage.action?pageId=" + pageId);
        // For example alice on Home at first gives "TS", and after Home's tracking is disabled
        // only "S".
        return (html.contains("page-tracking.action?pageId=" + pageId) ? "T" : "") + (html.contains("space-statistics.action?spaceKey=") ? "S" : "");
    }

    private void settings(String form) throws Exception {
        assertTrue(client.put("alice", HostClient.REST + "page-view-settings", form).contains("\"success\":true"));
    }

    @Test
    public void pageViewConditionHidesUntrackedPagesAndSpaces() throws Exception {
        assertEquals("TS", items("alice", home));
        // Disabling tracking of Home hides its T but leaves S, and OPS is not affected.
        client.put("alice", HostClient.REST + "update-tracking-status", "pageId=" + home + "&status=false");
        assertEquals("S", items("alice", home));
        assertEquals("TS", items("alice", ops));
        // "Ops" matches the space key OPS whatever its case, so only OPS is tracked; with public
        // views bob gets T there but no S.
        settings("trackAllSpaces=false&trackedSpaces=Ops&showPageView=true");
        assertEquals("S", items("alice", home));
        assertEquals("TS", items("alice", ops));
        assertEquals("T", items("bob", ops));
        // Both spaces are tracked now, yet Home's own tracking is still off, so bob sees nothing
        // until it is enabled again.
        settings("trackAllSpaces=false&trackedSpaces=dev,ops&showPageView=true");
        assertEquals("", items("bob", home));
        client.put("alice", HostClient.REST + "update-tracking-status", "pageId=" + home + "&status=true");
        assertEquals("T", items("bob", home));
    }

    @Test
    public void pageViewConditionFollowsTheUsersRights() throws Exception {
        // With default settings neither sam, bob nor an anonymous user sees an item.
        assertEquals("", items("sam", home));
        assertEquals("", items("bob", home));
        assertEquals("", items(null, home));
        settings("trackAllSpaces=true&allowSpaceAdmin=true");
        // As space admin of DEV, sam gets both items there; on OPS, where he is no admin, only S.
        assertEquals("TS", items("sam", home));
        assertEquals("S", items("sam", ops));
        assertEquals("", items("bob", home));
        // The name "Bob" matches user bob, carol gets in through the stats group, and sam loses
        // access because allowSpaceAdmin was left out.
        settings("trackAllSpaces=true&accessUsers=Bob&accessGroups=stats");
        assertEquals("", items("sam", home));
        assertEquals("TS", items("bob", home));
        assertEquals("TS", items("carol", home));
        // Public page views show T to everyone, anonymous too, but bring no S.
        settings("trackAllSpaces=true&showPageView=true");
        assertEquals("T", items("sam", home));
        assertEquals("T", items("bob", home));
        assertEquals("T", items(null, home));
    }

    @Test
    public void anErrorHidesThePageViewItem() throws Exception {
        // The host asks the condition as it does for viewpage.action, but with no space in the
        // context: reading the space key fails, so the item is hidden though views are public.
        settings("trackAllSpaces=false&trackedSpaces=DEV&showPageView=true");
        // With these settings the page screen shows T to bob, so the hiding checked below comes
        // only from the missing space.
        assertEquals("T", items("bob", home));
        Map<String, Object> context = new HashMap<>();
        context.put("page", client.bean(PageManager.class).getAbstractPage(home));
        // The condition is built by the host's container and asked directly with a context holding
        // only the page.
        assertFalse(client.host.getContext().create(PageViewCondition.class).shouldDisplay(context));
    }

    @Test
    public void licenseConditionCountsSpaceAdminsOfTrackedSpacesOnly() throws Exception {
        // sam is admin of DEV, not of the only tracked space OPS, so no S.
        settings("trackAllSpaces=false&trackedSpaces=OPS&allowSpaceAdmin=true");
        assertEquals("", items("sam", ops));
        settings("trackAllSpaces=false&trackedSpaces=OPS,DEV&allowSpaceAdmin=true");
        // Once DEV is tracked too, being its space admin gives sam S even on the OPS page.
        assertEquals("S", items("sam", ops));
        settings("trackAllSpaces=false&trackedSpaces=OPS,DEV");
        assertEquals("", items("sam", ops));
    }

    @Test
    public void licenseConditionIsCachedPerUserAndClearedWhenSettingsAreSaved() throws Exception {
        // The first call for bob stores his result without S.
        assertEquals("TS", items("alice", home));
        assertEquals("", items("bob", home));
        // Putting bob in the administrators group shows T at once, while S stays hidden from the
        // stored result until a settings save clears it.
        client.post(null, "/standin/user", "name=bob&groups=confluence-administrators");
        assertEquals("T", items("bob", home));
        settings("trackAllSpaces=true");
        assertEquals("TS", items("bob", home));
    }
}
