/*
 * Exercises the administrative calls of the REST resource as different users: saving and reading
 * settings, clearing a page's or a space's views, disabling tracking of a page, and recording map
 * and attachment views. Boot adds carol as admin of OPS and three pages, Home and the blog post
 * News in DEV and Runbook in OPS. Writes by a user without rights are answered but change nothing,
 * which each test shows by reading the data back as alice.
 */
package com.dorveza.page.tracking.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorveza.page.tracking.services.IPageManager;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.HostClient;

/**
 * Settings, clearing, page tracking status, map and attachment views through the REST resource.
 */
public class AdministrationTest {
    private HostClient client;
    private long home;
    private long news;
    private long runbook;

    @Before
    public void boot() throws Exception {
        client = new HostClient().withUsersAndSpace();
        client.post(null, "/standin/user", "name=carol&fullName=Carol");
        client.post(null, "/standin/space", "key=OPS&name=Operations&admins=carol");
        home = client.content("alice", "page", "spaceKey=DEV&title=Home");
        // type=blogpost makes News a blog post rather than a page.
        news = client.content("bob", "page", "spaceKey=DEV&title=News&type=blogpost");
        runbook = client.content("carol", "page", "spaceKey=OPS&title=Runbook");
    }

    @After
    public void close() {
        client.close();
    }

    private JSONObject json(String user, String path) throws Exception {
        return client.json(user, HostClient.REST + path);
    }

    private String put(String user, String path, String form) throws Exception {
        return client.put(user, HostClient.REST + path, form);
    }

    private long count(long pageId) throws Exception {
        return json("alice", "page-view-count?pageId=" + pageId).getLong("v");
    }

    /**
     * The query is appended after the attachment id, such as a date filter.
     */
    private JSONArray viewers(long attachmentId, String query) throws Exception {
        return json("alice", "attachment-viewers?attachmentId=" + attachmentId + query).getJSONArray("viewers");
    }

    @Test
    public void settingsAreSavedByAnAdminOnlyAndReadBack() throws Exception {
        // bob is no administrator, so his save is ignored: showPageView stays false, the key stays
        // empty, and the item stays hidden.
        put("bob", "page-view-settings", "showPageView=true&googleApiKey=zzz");
        JSONObject unchanged = json("alice", "page-view-settings");
        assertTrue(!unchanged.getBoolean("showPageView") && unchanged.getString("googleApiKey").isEmpty());
        assertTrue(!client.get("bob", "/pages/viewpage.action?pageId=" + home).contains("page-tracking.action"));

        // Of "dev,nope" only DEV is kept, written as its key with its name Development, since no
        // space NOPE exists; trackAllSpaces is false because the form leaves it out.
        assertEquals("{\"showPageView\":true,\"success\":true,\"allowSpaceAdmin\":false}", put("alice", "page-view-settings",
                "showPageView=true&trackedSpaces=dev,nope&googleApiKey=k1&ipGeolocationApi=ip1&accessUsers=carol&accessGroups=g1"));
        JSONObject saved = json("alice", "page-view-settings");
        assertEquals("DEV Development k1 ip1 carol g1 false", saved.getString("trackedSpaces") + " " + saved.getString("trackedSpaceNames") + " "
                + saved.getString("googleApiKey") + " " + saved.getString("ipGeolocationApi") + " " + saved.getString("accessUsers") + " "
                + saved.getString("accessGroups") + " " + saved.getBoolean("trackAllSpaces"));
        // A user without rights reads no tracked spaces.
        assertEquals("", json("bob", "page-view-settings").getString("trackedSpaces"));
        // pvms answers even anonymously, giving the Google key under gak and the geolocation API
        // under iga.
        assertEquals("{\"gak\":\"k1\",\"iga\":\"ip1\"}", json(null, "pvms").toString());
        assertTrue(client.get("bob", "/pages/viewpage.action?pageId=" + home).contains("page-tracking.action"));

        assertEquals("{\"evaluation\":false,\"status\":false}", json("alice", "page-system").toString());
        // "op" finds Operations whatever its case; with no query alice gets both spaces and bob
        // none.
        assertEquals("[{\"name\":\"Operations\",\"key\":\"OPS\"}]", json("alice", "search-spaces?query=op").getJSONArray("result").toString());
        assertEquals(2, json("alice", "search-spaces").getJSONArray("result").length());
        assertEquals(0, json("bob", "search-spaces").getJSONArray("result").length());
    }

    @Test
    public void clearingDeletesAPagesOrASpacesViewsForAdminsOnly() throws Exception {
        long spec = client.content("alice", "attach", "pageId=" + home + "&fileName=spec.pdf&size=2048");
        long notes = client.content("alice", "attach", "pageId=" + news + "&fileName=notes.txt&size=10");
        // bob views each of the three pages once and each attachment once.
        for (long page : new long[]{home, news, runbook}) {
            put("bob", "page-view", "pageId=" + page);
        }
        client.post("bob", "/standin/view-attachment", "attachmentId=" + spec);
        client.post("bob", "/standin/view-attachment", "attachmentId=" + notes);

        // bob may not clear, so Home's count stays 1.
        put("bob", "clear-page-view", "pageId=" + home);
        assertEquals(1, count(home));
        assertEquals("{\"success\":true}", put("alice", "clear-page-view", "pageId=" + home));
        assertEquals(0, count(home));
        // Clearing Home also removes its viewers and the views of its attachment spec, while News
        // keeps its count.
        assertEquals(0, json("alice", "viewed-users?pageId=" + home + "&code=5").getJSONArray("users").length());
        assertEquals(0, viewers(spec, "").length());
        assertEquals(1, count(news));

        // An empty space key is answered with success, and the counts below show nothing in DEV
        // was cleared by it or by bob's try.
        assertEquals("{\"success\":true}", put("alice", "clear-space-view", "spaceKey="));
        put("bob", "clear-space-view", "spaceKey=DEV");
        assertEquals(1, count(news));
        assertEquals(1, viewers(notes, "").length());
        // alice's clear of DEV removes the News view and the notes viewers, while Runbook in OPS
        // keeps its one view.
        assertEquals("{\"success\":true}", put("alice", "clear-space-view", "spaceKey=DEV"));
        assertEquals(0, count(news));
        assertEquals(0, viewers(notes, "").length());
        assertEquals(1, count(runbook));
    }

    @Test
    public void aDisabledPageRecordsNoViewsUntilEnabledAgain() throws Exception {
        // bob is not admin of OPS, so Runbook stays tracked; carol, its space admin, can disable
        // it.
        put("bob", "update-tracking-status", "pageId=" + runbook + "&status=false");
        assertEquals(0, json("alice", "page-disable-tracking").getJSONArray("pages").length());
        assertEquals("{\"success\":true}", put("carol", "update-tracking-status", "pageId=" + runbook + "&status=false"));
        JSONArray disabled = json("alice", "page-disable-tracking").getJSONArray("pages");
        assertEquals("[{\"spaceName\":\"Operations\",\"spaceKey\":\"OPS\",\"pageUrl\":\"/pages/viewpage.action?pageId=" + runbook
                + "\",\"pageId\":" + runbook + ",\"pageName\":\"Runbook\"}]", disabled.toString());
        // For bob the list is empty and isAdmin and status are false.
        assertEquals("{\"pages\":[],\"isAdmin\":false,\"status\":false}", json("bob", "page-disable-tracking").toString());

        // A view of the disabled page stores no activity; after tracking is enabled again the next
        // view counts, giving 1.
        put("bob", "page-view", "pageId=" + runbook);
        assertEquals(0, json("alice", "viewed-users?pageId=" + runbook + "&code=5").getJSONArray("users").length());
        put("alice", "update-tracking-status", "pageId=" + runbook + "&status=true");
        put("bob", "page-view", "pageId=" + runbook);
        assertEquals(1, count(runbook));
    }

    @Test
    public void mapAndAttachmentViewsThroughTheResource() throws Exception {
        assertEquals("{\"status\":true}", put("bob", "map-view", "pageId=" + home));
        assertEquals("{\"status\":true}", put("bob", "map-view", "pageId=" + home + "&countryCode=DE&regionCode=BE&latitude=52.5&longitude=13.4"));
        assertEquals(0, client.bean(IPageManager.class).getPageLocations(home).size());   // the write is gated on the licence

        long spec = client.content("alice", "attach", "pageId=" + home + "&fileName=spec.pdf&size=2048");
        // Records alice's view of spec on Home, answered with status true.
        assertEquals("{\"status\":true}", put("alice", "page-attachments", "pageId=" + home + "&attachmentId=" + spec + "&version=0"));
        JSONObject attachment = json("alice", "page-attachments?pageId=" + home).getJSONArray("attachments").getJSONObject(0);
        assertEquals("spec.pdf 1 Alice", attachment.getString("name") + " " + attachment.getLong("views") + " " + attachment.getString("creatorFullName"));
        JSONObject viewer = viewers(spec, "").getJSONObject(0);
        // The viewer row reports version 1 and the space key in lower case.
        assertEquals("Alice 1 1 dev", viewer.getString("creatorFullName") + " " + viewer.getLong("views") + " " + viewer.getInt("version") + " " + viewer.getString("spaceKey"));
        // A start date of tomorrow drops the only view; an end date of yesterday still lists the
        // attachment, with 0 views.
        assertEquals(0, viewers(spec, "&startDate=" + LocalDate.now().plusDays(1)).length());
        assertEquals(0, json("alice", "page-attachments?pageId=" + home + "&endDate=" + LocalDate.now().minusDays(1))
                .getJSONArray("attachments").getJSONObject(0).getLong("views"));

        // The form omits trackAllSpaces, so only OPS is tracked and bob's DEV view below is
        // answered but not stored, leaving one viewer.
        put("alice", "page-view-settings", "trackedSpaces=OPS");
        assertEquals("{\"status\":true}", put("bob", "page-attachments", "spaceKey=DEV&pageId=" + home + "&attachmentId=" + spec));
        assertEquals(1, viewers(spec, "").length());
        // Page and attachment id 0 are refused, and an unknown page lists no attachments.
        assertEquals("{\"status\":false}", put("bob", "page-attachments", "pageId=0&attachmentId=0"));
        assertEquals(0, json("alice", "page-attachments?pageId=0").getJSONArray("attachments").length());
    }
}
