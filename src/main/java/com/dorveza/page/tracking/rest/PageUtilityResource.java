/*
 * Serves a REST API under /page-tracking that records views of pages, blog posts, attachments and
 * visitor map locations, and reads those views back as JSON, CSV or XLSX. Most read endpoints
 * combine three inputs before returning data: the license check
 * pageService.isPageServiceAvailable(), the caller's administrator or space-admin standing, and
 * the plugin's PageSettingModel. When access is denied they usually return an empty array rather
 * than an error. Aggregate reports query ActiveObjects tables (per-viewer PageTrackingEntity rows
 * and PageTrackingStatisticsEntity rows) and group them in memory by page, space or timestamp. The
 * export endpoints reuse the same aggregation helpers and hand their rows to createInputStream for
 * CSV or to exportExcelContent for a one-sheet workbook. Most failures are caught, then logged or
 * swallowed, and the response is built with Response.ok and a status flag.
 */
package com.dorveza.page.tracking.rest;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.like.LikeManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.dorveza.page.tracking.activeobjects.AttachmentActivityEntity;
import com.dorveza.page.tracking.activeobjects.PageActivityEntity;
import com.dorveza.page.tracking.activeobjects.PageTrackingEntity;
import com.dorveza.page.tracking.activeobjects.PageTrackingStatisticsEntity;
import com.dorveza.page.tracking.model.AttachmentActivityModel;
import com.dorveza.page.tracking.model.PageActivityModel;
import com.dorveza.page.tracking.model.PageDateGroupModel;
import com.dorveza.page.tracking.model.PageDateModel;
import com.dorveza.page.tracking.model.PageLocationModel;
import com.dorveza.page.tracking.model.PageSettingModel;
import com.dorveza.page.tracking.model.PageStatisticsModel;
import com.dorveza.page.tracking.model.PageViewModel;
import com.dorveza.page.tracking.model.UserStatisticsModel;
import com.dorveza.page.tracking.services.IPageManager;
import com.dorveza.page.tracking.services.IPageService;
import com.dorveza.page.tracking.services.ISettingService;
import com.dorveza.page.tracking.utils.PageAction;
import com.dorveza.page.tracking.utils.PageViewUtils;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import net.java.ao.Query;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * A class for tracking page
 * 
 */
@Path("/page-tracking")
public class PageUtilityResource {
    private static final Logger LOG = LoggerFactory.getLogger(PageUtilityResource.class);
    private static final String PLUGIN_STORAGE_KEY = "com.elitesoftsp.confluence.page.tracking.plugins";

    private UserAccessor userAccessor;
    private SpaceManager spaceManager;
    private SpacePermissionManager spacePermissionManager;
    private ActiveObjects activeObjects;
    private PermissionManager permissionManager;
    private PluginLicenseManager licenseManager;
    private PageManager pageManager;
    private SettingsManager settingsManager;
    private CommentManager commentManager;

    /**
     * Plugin services. pageService answers license, administrator and statistics-permission
     * questions and records views and activities. settingService stores PageSettingModel and the
     * per-page tracking switches. pageViewManager holds the visitor locations used by the map
     * endpoints.
     */
    private IPageService pageService;
    private ISettingService settingService;
    private IPageManager pageViewManager;
    /**
     * formatSettingsManager supplies the date-time pattern that getDateFormat uses for JSON and
     * CSV output. likeManager supplies the like counts added by getPageViewModelDetail.
     */
    private final FormatSettingsManager formatSettingsManager;
    private final LikeManager likeManager;

    /**
     * Constructor
     * 
     * @param userAccessor
     *            the manager of userAccessor
     * @param spaceManager
     *            the manager of spaceManager
     * @param spacePermissionManager
     *            the manager of permission
     * @param permissionManager
     *            the manager of permission
     * @param licenseManager
     *            the manager of license
     * @param pageManager
     *            the manager of pageManager
     */
    public PageUtilityResource(
            final UserAccessor userAccessor,
            final SpaceManager spaceManager,
            final SpacePermissionManager spacePermissionManager,
            final PermissionManager permissionManager,
            final PluginLicenseManager licenseManager,
            final PageManager pageManager,
            final ActiveObjects activeObjects,
            final SettingsManager settingsManager,
            final CommentManager commentManager,
            final IPageService pageService,
            final ISettingService settingService,
            final IPageManager pageViewManager,
            final FormatSettingsManager formatSettingsManager,
            final LikeManager likeManager
            ) {
        // The constructor only stores the injected collaborators and calls none of them. A null
        // argument therefore fails only when an endpoint first uses it.
        this.userAccessor = userAccessor;
        this.spaceManager = spaceManager;
        this.spacePermissionManager = spacePermissionManager;
        this.permissionManager = permissionManager;
        this.licenseManager = licenseManager;
        this.pageManager = pageManager;
        this.activeObjects = activeObjects;
        this.settingsManager = settingsManager;
        this.commentManager = commentManager;
        this.pageService = pageService;
        this.settingService = settingService;
        this.pageViewManager = pageViewManager;
        this.formatSettingsManager = formatSettingsManager;
        this.likeManager = likeManager;
    }

    /**
     * Set page views to a page view
     * 
     * @param pageId, id of page
     * @return true or false
     */
    @PUT
    @Path("page-view")
    @AnonymousAllowed
    @Produces({ MediaType.APPLICATION_JSON })
    public Response setPageViews(@FormParam("pageId") long pageId) {
        // This endpoint allows anonymous callers, so every rule about whether a view is counted
        // lives inside pageService.setPageViews. The response is just {"status": true|false}.
        boolean status = pageService.setPageViews(pageId);
        JSONObject thisObject = new JSONObject();
        try {
            thisObject.put("status", status);
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }
        return Response.ok(thisObject.toString()).build();
    }

    /**
     * Get page views of a page view
     * 
     * @param pageId, id of page
     * @param pageIndex, the index of page
     * @param pageSize, the size of page
     * @param startDate, start date of filter
     * @param endDate, end date of filter
     * @return list of views
     */
    @GET
    @Path("page-view")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getPageView(
            @QueryParam("pageId") long pageId,
            @QueryParam("pageIndex") int pageIndex,
            @QueryParam("pageSize") int pageSize,
            @QueryParam("startDate") @DefaultValue("") String startDate,
            @QueryParam("endDate") @DefaultValue("") String endDate
            ) {
        // These defaults stand when the license check fails: nothing is loaded, and the response
        // reports no space-admin rights and no map.
        boolean shouldLoad = true;
        boolean isSpaceAdmin = false;
        boolean hasViewPermission = false;
        boolean hasGoogleApiKey = false;

        // When the service is unavailable, no settings or permissions are read at all, and the
        // response carries the empty shape built below.
        boolean valid = pageService.isPageServiceAvailable();

        if (!valid) {
            shouldLoad = false;
        } else {
            PageSettingModel pageSettingModel = settingService.getPageSetting();
            hasGoogleApiKey = pageSettingModel.hasGoogleApiKey();

            // Administrators always count as space admins. Other users count only when the
            // allowSpaceAdmin setting is on and they hold SETSPACEPERMISSIONS on the page's space,
            // as checked by isSpaceAdmin(long).
            if (!pageService.isAdministrator()) {
                if (pageSettingModel.isAllowSpaceAdmin() && isSpaceAdmin(pageId)) {
                    isSpaceAdmin = true;
                }
            } else {
                isSpaceAdmin = true;
            }

            // Space admins skip the statistics-permission lookup. Everyone else needs
            // pageService.hasViewingStatisticsPermission with the current settings.
            hasViewPermission = isSpaceAdmin ? true : pageService.hasViewingStatisticsPermission(pageSettingModel);

            // A signed-in user without any special right may still load the data when both
            // showPageView and showPageViewDetail are on. An anonymous caller can load it only
            // through admin or statistics permission.
            shouldLoad = isSpaceAdmin || hasViewPermission
                    || (AuthenticatedUserThreadLocal.get() != null && pageSettingModel.isShowPageView() && pageSettingModel.isShowPageViewDetail());
        }

        JSONObject thisObject = new JSONObject();
        try {
            // The denied response keeps the same keys as a real result (status false, empty pages,
            // empty name, zero pages), so the client can render it without special cases.
            if (!shouldLoad) {
                thisObject.put("status", false);
                thisObject.put("pages", new JSONArray());
                thisObject.put("pageName", "");
                thisObject.put("totalPages", 0);
            } else if (!StringUtils.isEmpty(startDate) || !StringUtils.isEmpty(endDate)) {
                thisObject = getPageViewsByPeriod(pageId, pageIndex, pageSize, startDate, endDate);
            } else {
                thisObject = getPageViews(pageId, pageIndex, pageSize);
            }

            // These keys are added on every branch after the helper's result, so the client always
            // gets the license flag, space-admin flag, map flag and the paging values it sent.
            thisObject.put("valid", valid);
            thisObject.put("spaceAdmin", isSpaceAdmin);
            thisObject.put("showMap", hasGoogleApiKey);
            thisObject.put("pageIndex", pageIndex);
            thisObject.put("pageSize", pageSize);
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }
        return Response.ok(thisObject.toString()).build();
    }

    /**
     * Builds one page of viewer rows for pageId from PageTrackingEntity, ordered by views, then
     * recency, then viewer name. pageIndex is 1-based. The result carries status, pages, pageName
     * and totalPages.
     */
    private JSONObject getPageViews(long pageId, int pageIndex, int pageSize) {
        boolean status = true;
        String pageName = "";
        JSONArray pageArray = new JSONArray();
        int totalPages = 0;
        try {
            Query query = Query.select().where(" PAGE_ID = ? ", pageId);
            long totalItems = activeObjects.count(PageTrackingEntity.class, query);

            // This is ceiling division. For example, 45 rows with pageSize 20 gives 45/20 = 2, and
            // since 2*20 = 40 < 45 it becomes 3 pages. A pageSize of 0 reports 0 pages.
            totalPages = pageSize == 0 ? 0 : (int) (totalItems / pageSize);
            if (totalPages * pageSize < totalItems) {
                totalPages++;
            }

            Query selectQuery = Query.select().where(" PAGE_ID = ? ", pageId);
            // When pageSize is 0 or negative, no limit is applied and every row for the page is
            // returned. pageIndex 1 maps to offset 0, and pageIndex 3 with size 20 maps to offset
            // 40.
            if (pageSize > 0) {
                int offset = (pageIndex - 1) * pageSize;
                selectQuery = selectQuery.limit(pageSize).offset(offset);
            }
            selectQuery = selectQuery.order(" TIMES_VIEWED DESC, LAST_VIEWED DESC, VIEWER ASC ");

            PageTrackingEntity[] pageTrackingEntities = activeObjects.find(PageTrackingEntity.class, selectQuery);

            // The live page is loaded once and shared by every row's version lookup. If it cannot
            // be resolved, the version block below throws inside its own try, and those version
            // fields keep their model defaults.
            AbstractPage abstractPage = pageManager.getAbstractPage(pageId);

            for (PageTrackingEntity page : pageTrackingEntities) {
                PageViewModel pageViewModel = new PageViewModel();
                pageViewModel.setPageId(page.getPageId());
                pageViewModel.setPageName(page.getPageName());
                pageViewModel.setPageUrl(page.getPageUrl());
                pageViewModel.setViewer(page.getViewer());
                pageViewModel.setTimesViewed(page.getTimesViewed());
                pageViewModel.setSpaceKey(page.getSpaceKey());
                pageViewModel.setLastViewed(page.getLastViewed());

                // Any failure while resolving the version is swallowed. The row is still emitted,
                // just without version detail or link.
                try {
                    // A stored version of 0 means the current version. With the page at v7, stored
                    // 0 gives "Current (v. 7)". Stored 5 gives "v. 5" and a link to the historical
                    // content id from getOtherVersion, or to pageId if that lookup returns null.
                    int pageVersion = page.getPageVersion() == 0 ? abstractPage.getVersion() : page.getPageVersion();
                    String pageVersionDetail = "v. " + pageVersion;
                    String pageVersionLink = "/pages/viewpage.action?pageId=";

                    long pageVersionId = pageId;

                    if (abstractPage.getVersion() == pageVersion) {
                        pageVersionDetail = "Current (" + pageVersionDetail + ")";
                    } else {
                        ContentEntityObject otherVersion = pageManager.getOtherVersion(abstractPage, pageVersion);
                        if (otherVersion != null) {
                            pageVersionId = otherVersion.getId();
                        }
                    }

                    // The model keeps the raw stored version, so 0 stays 0 even though the detail
                    // text shows the resolved number.
                    pageViewModel.setPageVersion(page.getPageVersion());
                    pageViewModel.setPageVersionDetail(pageVersionDetail);
                    pageViewModel.setPageVersionLink(pageVersionLink + pageVersionId);

                } catch (Exception ex) {

                }

                // The full name starts as the stored viewer string and the avatar as the bundled
                // default image. The two placeholder viewers keep those defaults. A name that no
                // longer resolves to a user is shown as "Deleted User" in both the viewer and
                // full-name fields.
                String viewerFullName = page.getViewer();
                String viewerAvatar = "/download/resources/com.elitesoftsp.confluence.page.tracking.plugins:page-tracking-main-res/images/default.png";
                try {
                    if ("Anonymous".equalsIgnoreCase(page.getViewer())) {
                        pageViewModel.setViewer("Anonymous");
                    } else if ("Authorized User".equalsIgnoreCase(page.getViewer())) {
                        pageViewModel.setViewer("Authorized User");
                    } else {
                        ConfluenceUser confluenceUser = this.userAccessor.getUserByName(page.getViewer());
                        if (confluenceUser != null) {
                            viewerFullName = confluenceUser.getFullName();
                            viewerAvatar = this.userAccessor.getUserProfilePicture(confluenceUser).getDownloadPath();
                        } else {
                            viewerFullName = "Deleted User";
                            pageViewModel.setViewer(viewerFullName);
                        }
                    }
                } catch (Exception ex) {

                }
                pageViewModel.setViewerFullName(viewerFullName);
                pageViewModel.setViewerAvatar(viewerAvatar);

                pageArray.put(pageViewModel.toPageViewModelJson());

                // The page name comes from the last row processed, so it stays "" when the page
                // has no tracked viewers.
                pageName = page.getPageName();
            }
        } catch (Exception ex) {
            // A failure in the count or the query marks the result as failed but still returns the
            // rows collected so far and the computed page count.
            status = false;
        }

        JSONObject thisObject = new JSONObject();
        try {
            thisObject.put("status", status);
            thisObject.put("pages", pageArray);
            thisObject.put("pageName", pageName);
            thisObject.put("totalPages", totalPages);
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }
        return thisObject;
    }

    /**
     * Produces the same shape as getPageViews, but from pageService.getViewedUsers with an empty
     * user-name filter for the date range. The whole list is fetched and then paged in memory.
     * There is no outer catch here, and getPageView only catches JSONException. The pageId must
     * therefore resolve to a page, because the final title lookup runs outside any try.
     */
    private JSONObject getPageViewsByPeriod(long pageId, int pageIndex, int pageSize, String startDate, String endDate) {
        boolean status = true;
        String pageName = "";
        JSONArray pageArray = new JSONArray();
        int totalPages = 0;

        AbstractPage abstractPage = pageManager.getAbstractPage(pageId);
        List<UserStatisticsModel> userStatisticsModels = pageService.getViewedUsers(startDate, endDate, pageId, "");

        long totalItems = userStatisticsModels.size();

        // This uses the same ceiling division as getPageViews. For example, 21 users with pageSize
        // 10 gives 3 pages.
        totalPages = pageSize == 0 ? 0 : (int) (totalItems / pageSize);
        if (totalPages * pageSize < totalItems) {
            totalPages++;
        }

        if (pageSize > 0) {
            // In-memory paging skips (pageIndex - 1) * pageSize entries and keeps at most
            // pageSize. pageIndex 2 with size 10 returns entries 11 to 20.
            userStatisticsModels = Lists.newArrayList(Iterables.limit(Iterables.skip(userStatisticsModels, (pageIndex - 1) * pageSize), pageSize));
        }

        for (UserStatisticsModel model : userStatisticsModels) {
            PageViewModel pageViewModel = new PageViewModel();
            pageViewModel.setPageId(model.getPageId());
            pageViewModel.setTimesViewed(model.getViewCount());
            pageViewModel.setViewer(model.getUserName());
            pageViewModel.setLastViewed(model.getLastViewed());

            try {
                // This applies the same rule as getPageViews, where 0 means the current version.
                // Here, though, the resolved number is stored, and the name, URL and space key
                // come from the live page rather than a tracking row.
                int pageVersion = model.getPageVersion() == 0 ? abstractPage.getVersion() : model.getPageVersion();
                String pageVersionDetail = "v. " + pageVersion;
                String pageVersionLink = "/pages/viewpage.action?pageId=";

                long pageVersionId = pageId;

                if (abstractPage.getVersion() == pageVersion) {
                    pageVersionDetail = "Current (" + pageVersionDetail + ")";
                } else {
                    ContentEntityObject otherVersion = pageManager.getOtherVersion(abstractPage, pageVersion);
                    if (otherVersion != null) {
                        pageVersionId = otherVersion.getId();
                    }
                }

                pageViewModel.setPageVersion(pageVersion);
                pageViewModel.setPageVersionDetail(pageVersionDetail);
                pageViewModel.setPageVersionLink(pageVersionLink + pageVersionId);
                pageViewModel.setPageName(abstractPage.getTitle());
                pageViewModel.setPageUrl(abstractPage.getUrlPath());
                pageViewModel.setSpaceKey(abstractPage.getSpaceKey());

            } catch (Exception ex) {

            }

            String viewerFullName = model.getFullName();
            String viewerAvatar = "/download/resources/com.elitesoftsp.confluence.page.tracking.plugins:page-tracking-main-res/images/default.png";
            try {
                // The service reports placeholder viewers under compact lowercase names. They are
                // mapped to the display labels that getPageViews emits, so the client sees the
                // same two labels from both paths.
                if ("anonymous".equalsIgnoreCase(model.getUserName())) {
                    pageViewModel.setViewer("Anonymous");
                } else if ("authorizeduser".equalsIgnoreCase(model.getUserName())) {
                    pageViewModel.setViewer("Authorized User");
                } else {
                    // The lookup uses the viewer value just copied from the model. A name that
                    // does not resolve turns into "Deleted User", as in getPageViews.
                    ConfluenceUser confluenceUser = this.userAccessor.getUserByName(pageViewModel.getViewer());
                    if (confluenceUser != null) {
                        viewerFullName = confluenceUser.getFullName();
                        viewerAvatar = this.userAccessor.getUserProfilePicture(confluenceUser).getDownloadPath();
                    } else {
                        viewerFullName = "Deleted User";
                        pageViewModel.setViewer(viewerFullName);
                    }
                }
            } catch (Exception ex) {

            }
            pageViewModel.setViewerFullName(viewerFullName);
            pageViewModel.setViewerAvatar(viewerAvatar);

            pageArray.put(pageViewModel.toPageViewModelJson());
        }

        pageName = abstractPage.getTitle();

        JSONObject thisObject = new JSONObject();
        try {
            thisObject.put("status", status);
            thisObject.put("pages", pageArray);
            thisObject.put("pageName", pageName);
            thisObject.put("totalPages", totalPages);
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }
        return thisObject;
    }

    /**
     * Get page views by space
     * 
     * @param spaceKey, space key of page
     * @param type, type of view data
     * @return list of views
     */
    @GET
    @AnonymousAllowed
    @Path("page-view-data")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getPageViewData(@QueryParam("spaceKey") @DefaultValue("") String spaceKey, @QueryParam("type") int type) {
        // Anonymous callers are allowed. The meaning of type is handled by
        // pageService.getPageViewData, and each row is serialized with toSmallJson.
        boolean status = true;
        JSONArray pageArray = new JSONArray();

        try {
            List<PageViewModel> pageViewModels = pageService.getPageViewData(spaceKey, type);

            for (PageViewModel pageViewModel : pageViewModels) {
                pageArray.put(pageViewModel.toSmallJson());
            }
        } catch (Exception ex) {
            status = false;
        }

        // The license is checked only after the data has been fetched. An invalid license replaces
        // the array with an empty one, but status still reflects whether the fetch succeeded.
        boolean valid = pageService.isPageServiceAvailable();

        JSONObject thisObject = new JSONObject();
        try {
            if (!valid) {
                pageArray = new JSONArray();
            }
            thisObject.put("status", status);
            thisObject.put("valid", valid);
            thisObject.put("pages", pageArray);
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }

        return Response.ok(thisObject.toString()).build();
    }

    /**
     * Get unique page activities by space or page
     * 
     * @param spaceKey, space key of page
     * @param pageId, page id
     * @param startDate, start date
     * @param endDate, end date
     * @param groupByDate, if true, views are summed per page
     * @param code, request code, only multiples of 5 are answered
     * @param returnCode, code returned as is
     * @return list of views
     */
    @GET
    @AnonymousAllowed
    @Path("page-unique-view")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getUniquePageActivities(@QueryParam("spaceKey") @DefaultValue("") String spaceKey,
            @QueryParam("pageId") long pageId,
            @QueryParam("startDate") @DefaultValue("") String startDate, @QueryParam("endDate") @DefaultValue("") String endDate,
            @QueryParam("groupByDate") boolean groupByDate,
            @QueryParam("code") long code, @QueryParam("rc") long returnCode) {
        boolean status = true;
        JSONArray pageArray = new JSONArray();

        try {
            // Only a positive multiple of 5 produces data. For example, code 10 runs the query,
            // while 0 or 12 returns an empty pages array with no error.
            if (code > 0 && code % 5 == 0) {
                List<PageDateGroupModel> pageDateModels = pageService.getUniquePageActivities(spaceKey, pageId, startDate, endDate);

                // With groupByDate, each page's per-date views are summed into one entry. A page
                // with dated views 3 and 4 becomes {"pageId": id, "view": 7}. Without it, each
                // group's own toJson is returned.
                if (groupByDate) {
                    for (PageDateGroupModel pageDateGroupModel : pageDateModels) {
                        long views = 0;
                        for (PageDateModel pageDateModel : pageDateGroupModel.getPageDateModels()) {
                            views += pageDateModel.getView();
                        }

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("pageId", pageDateGroupModel.getPageId());
                        jsonObject.put("view", views);

                        pageArray.put(jsonObject);
                    }
                } else {
                    for (PageDateGroupModel pageDateGroupModel : pageDateModels) {
                        pageArray.put(pageDateGroupModel.toJson());
                    }
                }
            }
        } catch (Exception ex) {
            status = false;
        }

        boolean valid = pageService.isPageServiceAvailable();

        JSONObject thisObject = new JSONObject();
        try {
            // As in getPageViewData, the license check runs after the query and only blanks the
            // array.
            if (!valid) {
                pageArray = new JSONArray();
            }

            thisObject.put("pages", pageArray);

            // return code
            thisObject.put("rc", returnCode);
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }

        return Response.ok(thisObject.toString()).build();
    }

    /**
     * Get page view count and the view settings of the current user. If
     * excludeCount is true, the view count is not loaded.
     * 
     * @param pageId, page id
     * @param excludeCount if true, the view count is not loaded
     * @return page status
     */
    @GET
    @Path("page-view-count")
    @AnonymousAllowed
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getPageViewCount(@QueryParam("pageId") long pageId, @QueryParam("excludeCount") boolean excludeCount) {
        JSONObject thisObject = new JSONObject();
        try {
            // These defaults are what the client receives when the settings or permission checks
            // below fail: anonymous true, and every right and display flag false.
            boolean isAnonymous = true;
            boolean isAdmin = false;
            boolean isSpaceAdmin = false;
            boolean showPageView = false;
            boolean showPageViewDetail = false;
            boolean hasViewPermission = false;
            boolean hasGoogleApiKey = false;

            // The outer try covers user and settings lookup. An exception there leaves every flag
            // at its default except the anonymous flag, if it was already set.
            try {
                ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
                isAnonymous = currentUser == null;

                PageSettingModel pageSettingModel = settingService.getPageSetting();
                hasGoogleApiKey = pageSettingModel.hasGoogleApiKey();

                // The inner try keeps failures in the permission checks from skipping the
                // tracked-space restriction below. Flags computed before the failure are kept.
                try {
                    isAdmin = pageService.isAdministrator();
                    if (isAdmin) {
                        isSpaceAdmin = true;
                        hasViewPermission = true;
                    } else {
                        isSpaceAdmin = pageSettingModel.isAllowSpaceAdmin() && isSpaceAdmin(pageId);

                        hasViewPermission = isSpaceAdmin;
                    }

                    if (!hasViewPermission) {
                        hasViewPermission = pageService.hasViewingStatisticsPermission(pageSettingModel);
                    }

                    // The count is shown only when tracking is on for this page, and then either
                    // to a privileged user or to anyone when showPageView is on. Detail needs a
                    // privileged role or a signed-in user with the count shown and
                    // showPageViewDetail on. For example, an anonymous visitor with both settings
                    // on gets spv true and spvd false.
                    showPageView = settingService.isEnableTrackingPage(pageId) && (isAdmin || isSpaceAdmin || hasViewPermission || pageSettingModel.isShowPageView());
                    showPageViewDetail = isAdmin || isSpaceAdmin || hasViewPermission || (!isAnonymous && showPageView && pageSettingModel.isShowPageViewDetail());
                } catch (Exception ex) {

                }

                try {
                    // When tracking is limited to listed spaces, a page whose space key,
                    // lowercased, is not in the list hides both the count and the detail, whatever
                    // the caller's role.
                    if (!pageSettingModel.isTrackAllSpaces()) {
                        AbstractPage abstractPage = pageManager.getAbstractPage(pageId);

                        List<String> trackedSpaces = pageSettingModel.getTrackedSpaceList();

                        if (!trackedSpaces.contains(abstractPage.getSpaceKey().toLowerCase())) {
                            showPageView = false;
                            showPageViewDetail = false;
                        }
                    }
                } catch (Exception ex) {

                }

            } catch (Exception ex) {

            }

            long views = 0;
            // The stored count is read only when it will be shown and the caller did not ask to
            // skip it. Otherwise v is 0.
            if (showPageView && !excludeCount) {
                views = pageService.countPageView(pageId);
            }

            // The response uses short keys: v is the view count, an is anonymous, ad is
            // administrator, sa is space admin, hvp is statistics permission, spv and spvd show
            // the count and the detail, and sm says whether a map API key is set.
            thisObject.put("v", views);
            thisObject.put("an", isAnonymous);
            thisObject.put("ad", isAdmin);
            thisObject.put("sa", isSpaceAdmin);
            thisObject.put("hvp", hasViewPermission);
            thisObject.put("spv", showPageView);
            thisObject.put("spvd", showPageViewDetail);
            thisObject.put("sm", hasGoogleApiKey);
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }
        return Response.ok(thisObject.toString()).build();
    }

    @GET
    @Path("update-view")
    @AnonymousAllowed
    @Produces({ MediaType.APPLICATION_JSON })
    public Response updatePageViewCount(@QueryParam("pageId") long pageId) {
        // Non-positive ids answer "{}" without calling the service. Otherwise the body is whatever
        // JSON object pageService.updatePageViewCount builds.
        JSONObject jsonObject = new JSONObject();
        if (pageId > 0) {
            jsonObject = pageService.updatePageViewCount(pageId);
        }
        return Response.ok(jsonObject.toString()).build();
    }

    /**
     * Get space information, including key and name
     * 
     * @param pageId, page id
     * @return space key and name
     */
    @GET
    @Path("space-info")
    @AnonymousAllowed
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getSpaceInformation(@QueryParam("pageId") long pageId) {
        JSONObject thisObject = new JSONObject();
        try {
            String spaceKey = "";
            String spaceName = "";
            AbstractPage abstractPage = pageManager.getAbstractPage(pageId);
            // A page that does not resolve yields empty spaceKey and spaceName rather than an
            // error.
            if (abstractPage != null) {
                Space space = abstractPage.getSpace();
                spaceKey = space.getKey();
                spaceName = space.getName();
            }
            thisObject.put("spaceKey", spaceKey);
            thisObject.put("spaceName", spaceName);
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }
        return Response.ok(thisObject.toString()).build();
    }

    /**
     * Get all views for each page with optional filters
     * 
     * @param spaceKey, key of space
     * @param keyword, keyword for searching
     * @param startDate, start date
     * @param endDate, end date
     * @return list of page's views
     */
    @GET
    @Path("page-view-all")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getPageViewStatistics(
            @QueryParam("spaceKey") @DefaultValue("") final String spaceKey,
            @QueryParam("keyword") @DefaultValue("") String keyword,
            @QueryParam("startDate") @DefaultValue("") String startDate,
            @QueryParam("endDate") @DefaultValue("") String endDate,
            @QueryParam("pageIndex") @DefaultValue("1") int pageIndex,
            @QueryParam("pageSize") @DefaultValue("50") int pageSize,
            @QueryParam("sortKey") @DefaultValue("") final String sortKey,
            @QueryParam("sortOrder") @DefaultValue("") final String sortOrder,
            @QueryParam("loadAll") boolean loadAll
            ) {
        // The flow is: aggregate per page with getPageViewModels, count pages, sort, slice, enrich
        // only the slice, then serialize. The like, comment and creator lookups therefore run for
        // at most pageSize rows.
        boolean isAdmin = pageService.isAdministrator();

        int totalPages = 0;

        JSONArray pageArray = new JSONArray();
        try {

            List<PageViewModel> listResult = getPageViewModels(spaceKey, keyword, startDate, endDate, loadAll);

            int totalPageViews = listResult.size();

            // This is ceiling division. For example, 120 pages with the default pageSize of 50
            // gives 120/50 = 2, and 100 < 120 makes it 3.
            totalPages = totalPageViews / pageSize;
            if (totalPages * pageSize < totalPageViews) {
                totalPages++;
            }

            if (StringUtils.isNotEmpty(sortKey)) {
                // Each comparator helper has a fixed default direction: view and lastviewed sort
                // descending, page and space sort ascending. Any other key compares everything as
                // equal, which leaves the list in HashMap iteration order.
                Collections.sort(listResult, new Comparator<PageViewModel>() {
                    @Override
                    public int compare(final PageViewModel o1, final PageViewModel o2) {
                        if (sortKey.equalsIgnoreCase("view")) {
                            return CompareViewDesc(o1, o2);
                        } else if (sortKey.equalsIgnoreCase("page")) {
                            return ComparePageName(o1, o2);
                        } else if (sortKey.equalsIgnoreCase("space")) {
                            return CompareSpaceName(o1, o2);
                        } else if (sortKey.equalsIgnoreCase("lastviewed")) {
                            return CompareLastViewedDesc(o1, o2);
                        }
                        return 0;
                    }
                });
                // Reversal flips the default direction when the requested order disagrees with it.
                // For example, sortKey=view with sortOrder=asc reverses the descending list. This
                // also reverses the tie-break order.
                if ((sortOrder.equalsIgnoreCase("asc") && (sortKey.equalsIgnoreCase("view") || sortKey.equalsIgnoreCase("lastviewed")))
                        || (sortOrder.equalsIgnoreCase("desc") && (sortKey.equalsIgnoreCase("page") || sortKey.equalsIgnoreCase("space")))) {
                    Collections.reverse(listResult);
                }
            }

            // The slice is taken after sorting, so pageIndex refers to the sorted order. pageIndex
            // 1 returns the first pageSize pages.
            listResult = Lists.newArrayList(Iterables.limit(Iterables.skip(listResult, (pageIndex - 1) * pageSize), pageSize));

            getPageViewModelDetail(listResult);

            for (PageViewModel page : listResult) {
                JSONObject pageObject = new JSONObject();
                pageObject.put("pageId", page.getPageId());
                pageObject.put("pageName", page.getPageName());
                pageObject.put("pageUrl", page.getPageUrl());
                pageObject.put("viewer", page.getViewer());
                pageObject.put("timesViewed", page.getTimesViewed());
                pageObject.put("spaceKey", page.getSpaceKey());
                pageObject.put("spaceName", page.getSpaceName());

                try {
                    // Dates use the site's configured date-time pattern. If formatting fails for a
                    // row, the remaining date keys for that row are simply missing, and the other
                    // fields are still written.
                    DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(getDateFormat());

                    DateTime lastViewed = new DateTime(page.getLastViewed());
                    pageObject.put("lastViewed", lastViewed.toString(dateTimeFormatter));

                    DateTime pageCreationDate = new DateTime(page.getPageCreationDate());
                    pageObject.put("pageCreationDate", pageCreationDate.toString(dateTimeFormatter));

                    DateTime pageLastModificationDate = new DateTime(page.getPageLastModificationDate());
                    pageObject.put("pageLastModificationDate", pageLastModificationDate.toString(dateTimeFormatter));

                } catch (Exception ex) {
                }

                pageObject.put("totalComment", page.getTotalComment());
                pageObject.put("totalLike", page.getTotalLike());

                pageObject.put("creatorName", page.getCreatorName());
                pageObject.put("creatorFullName", page.getCreatorFullName());

                pageObject.put("lastModifierName", page.getLastModifierName());
                pageObject.put("lastModifierFullName", page.getLastModifierFullName());

                pageArray.put(pageObject);
            }
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }
        JSONObject thisObject = new JSONObject();
        try {
            // status reports license availability, not whether the query succeeded.
            thisObject.put("status", pageService.isPageServiceAvailable());
            thisObject.put("showMap", settingService.hasGoogleApiKey());
            thisObject.put("pages", pageArray);
            thisObject.put("isAdmin", isAdmin);
            thisObject.put("totalPages", totalPages);
            thisObject.put("pageIndex", pageIndex);
            thisObject.put("pageSize", pageSize);
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }
        return Response.ok(thisObject.toString()).build();
    }

    /**
     * Sorts descending by view count, with ties ordered by page name ascending, ignoring case. For
     * example, 10 views against 5 returns -1, so the 10-view page comes first.
     */
    private int CompareViewDesc(final PageViewModel o1, final PageViewModel o2) {
        if (o1.getTimesViewed() > o2.getTimesViewed()) {
            return -1;
        } else if (o1.getTimesViewed() == o2.getTimesViewed()) {
            return o1.getPageName().compareToIgnoreCase(o2.getPageName());
        }
        return 1;
    }

    /**
     * Sorts ascending by page name, ignoring case. Equal names fall back to views descending, then
     * the name comparison again.
     */
    private int ComparePageName(final PageViewModel o1, final PageViewModel o2) {
        int result = o1.getPageName().compareToIgnoreCase(o2.getPageName());
        if (result == 0) {
            return CompareViewDesc(o1, o2);
        }
        return result;
    }

    /**
     * Sorts ascending by space name. Pages in the same space are ordered by views descending, then
     * by page name.
     */
    private int CompareSpaceName(final PageViewModel o1, final PageViewModel o2) {
        int result = o1.getSpaceName().compareToIgnoreCase(o2.getSpaceName());
        if (result == 0) {
            return CompareViewDesc(o1, o2);
        }
        return result;
    }

    /**
     * Sorts descending by last-viewed time. Equal times fall back to views descending, then page
     * name.
     */
    private int CompareLastViewedDesc(final PageViewModel o1, final PageViewModel o2) {
        if (o1.getLastViewed() > o2.getLastViewed()) {
            return -1;
        } else if (o1.getLastViewed() == o2.getLastViewed()) {
            return CompareViewDesc(o1, o2);
        }
        return 1;
    }

    /**
     * Get statistics for spaces
     * 
     * @param keyword, keyword for searching space names
     * @param startDate, start date
     * @param endDate, end date
     * @return list of statistics
     */
    @GET
    @Path("page-view-statistics")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getPageStatistics(
            @QueryParam("keyword") @DefaultValue("") String keyword,
            @QueryParam("startDate") @DefaultValue("") String startDate,
            @QueryParam("endDate") @DefaultValue("") String endDate,
            @QueryParam("pageIndex") @DefaultValue("1") int pageIndex,
            @QueryParam("sortKey") @DefaultValue("") final String sortKey,
            @QueryParam("sortOrder") @DefaultValue("") final String sortOrder
            ) {

        // Per-space models for the date range. Spaces the caller may not see have already been
        // dropped by getPageStatisticsModels.
        List<PageStatisticsModel> list = getPageStatisticsModels(startDate, endDate);

        long siteView = 0;
        long sitePage = 0;
        long siteComment = 0;

        // Site totals are summed before the keyword filter, so they cover every visible space, not
        // only the matching ones. siteSpace counts spaces with tracked rows, while allSpace counts
        // all current spaces.
        for (PageStatisticsModel model : list) {
            siteView += model.getPageView();
            sitePage += model.getTotalVisitedPage();
            siteComment += model.getTotalPageComment();
        }

        String siteURL = "Confluence";
        String siteName = "Confluence";
        long allSpace = 0;
        int visitedSpace = list.size();

        // If the global settings or space lookup fails, the URL and name stay "Confluence" and
        // allSpace stays 0.
        try {
            siteURL = settingsManager.getGlobalSettings().getBaseUrl();
            siteName = settingsManager.getGlobalSettings().getSiteTitle();
            allSpace = spaceManager.getAllSpaceKeys(SpaceStatus.CURRENT).size();
        } catch (Exception ex) {
            LOG.debug(ex.getMessage());
        }

        list = getPageStatisticsModelsBySpaceName(list, keyword);

        int totalPages = 0;
        int totalItems = list.size();
        // This report uses a fixed page size of 50 with the same ceiling division. For example, 51
        // spaces gives 2 pages.
        int pageSize = 50;

        totalPages = totalItems / pageSize;
        if (totalPages * pageSize < totalItems) {
            totalPages++;
        }

        if (StringUtils.isNotEmpty(sortKey)) {
            // Every key sorts ascending, and sortOrder "desc" reverses the result. For example,
            // sortKey=view with desc puts the most-viewed space first. Unknown keys keep the
            // incoming order.
            Collections.sort(list, new Comparator<PageStatisticsModel>() {
                @Override
                public int compare(final PageStatisticsModel o1, final PageStatisticsModel o2) {
                    if (sortKey.equalsIgnoreCase("space")) {
                        return CompareString(o1.getSpaceName(), o2.getSpaceName());
                    } else if (sortKey.equalsIgnoreCase("page")) {
                        return CompareNumber(o1.getTotalPage(), o2.getTotalPage());
                    } else if (sortKey.equalsIgnoreCase("blog")) {
                        return CompareNumber(o1.getTotalBlog(), o2.getTotalBlog());
                    } else if (sortKey.equalsIgnoreCase("comment")) {
                        return CompareNumber(o1.getTotalPageComment(), o2.getTotalPageComment());
                    } else if (sortKey.equalsIgnoreCase("view")) {
                        return CompareNumber(o1.getPageView(), o2.getPageView());
                    }
                    return 0;
                }
            });
            if (sortOrder.equalsIgnoreCase("desc")) {
                Collections.reverse(list);
            }
        }

        // The page of results is sliced after sorting. pageIndex 2 returns spaces 51 to 100.
        list = Lists.newArrayList(Iterables.limit(Iterables.skip(list, (pageIndex - 1) * pageSize), pageSize));

        JSONObject thisObject = new JSONObject();
        try {
            JSONArray pageArray = new JSONArray();
            for (PageStatisticsModel page : list) {
                pageArray.put(page.toJson());
            }
            thisObject.put("result", pageArray);
            thisObject.put("status", pageService.isPageServiceAvailable());
            thisObject.put("siteUrl", siteURL);
            thisObject.put("siteName", siteName);
            thisObject.put("sitePage", sitePage);
            thisObject.put("siteComment", siteComment);
            thisObject.put("siteView", siteView);
            thisObject.put("siteSpace", visitedSpace);
            thisObject.put("allSpace", allSpace);
            thisObject.put("isAdmin", pageService.isAdministrator());
            thisObject.put("totalPages", totalPages);
            thisObject.put("pageIndex", pageIndex);
        } catch (JSONException e) {
            LOG.error(e.getMessage());
            e.printStackTrace();
        }

        return Response.ok(thisObject.toString()).build();
    }

    /**
     * Matches by case-insensitive substring of the space name. An empty keyword returns the same
     * list instance unchanged.
     */
    private List<PageStatisticsModel> getPageStatisticsModelsBySpaceName(List<PageStatisticsModel> pageStatisticsModels, final String spaceName) {
        if (StringUtils.isEmpty(spaceName)) {
            return pageStatisticsModels;
        }
        List<PageStatisticsModel> pageStatisticsModelList = new ArrayList<PageStatisticsModel>();
        String lowerSpaceName = spaceName.toLowerCase();

        for (PageStatisticsModel model : pageStatisticsModels) {
            if (model.getSpaceName().toLowerCase().contains(lowerSpaceName)) {
                pageStatisticsModelList.add(model);
            }
        }

        return pageStatisticsModelList;
    }

    private List<PageStatisticsModel> getPageStatisticsModels(String startDate, String endDate) {
        List<Object> querySubstitutions = Lists.newArrayList();

        // Each clause starts with "AND ", and the first three characters are removed once all
        // clauses are added. With both dates this leaves " LAST_VIEWED >= ? AND LAST_VIEWED <= ?
        // ", with parameters in matching order.
        StringBuilder queryBuilder = new StringBuilder();

        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

        if (StringUtils.isNotEmpty(startDate)) {
            // Dates must be yyyy-MM-dd. Joda parses them at midnight in the JVM's default zone,
            // and a malformed value throws out of this method.
            DateTime dt = formatter.parseDateTime(startDate);
            queryBuilder.append("AND LAST_VIEWED >= ? ");
            querySubstitutions.add(dt.getMillis());
        }

        if (StringUtils.isNotEmpty(endDate)) {
            // Adding 86399 seconds moves the end date from midnight to 23:59:59 of the same day,
            // so the last day is included.
            DateTime dt = formatter.parseDateTime(endDate).plusSeconds(86399);
            queryBuilder.append("AND LAST_VIEWED <= ? ");
            querySubstitutions.add(dt.getMillis());
        }

        if (queryBuilder.length() > 0) {
            queryBuilder.replace(0, 3, "");
        }

        Query query = Query.select();
        if (querySubstitutions.size() > 0) {
            query = query.where(queryBuilder.toString(), querySubstitutions.toArray());
        }

        // Disabled pages are excluded from the page lists below. Their space still gets a model,
        // even when all its rows are for disabled pages.
        List<Long> disabledTrackingPages = settingService.getDisableTrackingPages();

        final PageSettingModel pageSettingModel = settingService.getPageSetting();

        final boolean isAdmin = pageService.isAdministrator();
        final boolean hasViewPermission = pageService.hasViewingStatisticsPermission(pageSettingModel);
        final boolean allowSpaceAdmin = pageSettingModel.isAllowSpaceAdmin();

        // A denied space key is remembered, so isHavePermission runs at most once per space. A
        // granted space is remembered by its presence in the map.
        List<String> noPermissionSpaceKeys = new ArrayList<String>();
        Map<String, PageStatisticsModel> map = new HashMap<String, PageStatisticsModel>();

        PageTrackingStatisticsEntity[] pageTrackingStatisticsEntities = activeObjects.find(PageTrackingStatisticsEntity.class, query);
        for (PageTrackingStatisticsEntity entity : pageTrackingStatisticsEntities) {
            try {
                if (noPermissionSpaceKeys.contains(entity.getSpaceKey())) {
                    continue;
                }

                PageStatisticsModel pageStatisticsModel;
                if (map.containsKey(entity.getSpaceKey())) {
                    pageStatisticsModel = map.get(entity.getSpaceKey());
                } else {
                    boolean havePermission = isHavePermission(isAdmin, allowSpaceAdmin, hasViewPermission, entity.getSpaceKey());
                    if (!havePermission) {
                        noPermissionSpaceKeys.add(entity.getSpaceKey());
                        continue;
                    }

                    pageStatisticsModel = new PageStatisticsModel();
                    map.put(entity.getSpaceKey(), pageStatisticsModel);
                }

                // Each statistics row becomes a lightweight PageViewModel in its space's list.
                // Rows for the same page are merged later by getDistinctSortPageViewModel.
                List<PageViewModel> pageList = pageStatisticsModel.getPageList();
                PageViewModel page = new PageViewModel();
                page.setSpaceKey(entity.getSpaceKey());
                page.setPageId(entity.getPageId());
                page.setLastViewed(entity.getLastViewed());
                page.setTimesViewed(entity.getPageViews());
                page.setPageComments(entity.getPageComments());
                pageStatisticsModel.setSpaceKey(entity.getSpaceKey());

                if (!disabledTrackingPages.contains(page.getPageId())) {
                    pageList.add(page);
                }
                pageStatisticsModel.setPageList(pageList);

            } catch (Exception ex) {
                // Any failure drops the space's model built so far. A later row for that space
                // starts a fresh model, because the space was not added to the denied list.
                if (map.containsKey(entity.getSpaceKey())) {
                    map.remove(entity.getSpaceKey());
                }
                LOG.debug(ex.getMessage());
            }
        }

        List<PageStatisticsModel> list = new ArrayList<PageStatisticsModel>();
        for (Map.Entry<String, PageStatisticsModel> entry : map.entrySet()) {
            try {
                PageStatisticsModel model = entry.getValue();
                // Rows are merged per page: views are summed and comments take the maximum. For
                // example, rows with 3 and 4 views and 2 and 5 comments become 7 views and 5
                // comments. totalVisitedPage is the number of distinct pages.
                List<PageViewModel> pageList = getDistinctSortPageViewModel(model.getPageList());
                // The per-row lists are cleared once the totals are computed, so the returned
                // models carry only aggregate numbers.
                model.setPageList(new ArrayList<PageViewModel>());
                model.setBlogList(new ArrayList<PageViewModel>());
                long totalView = 0;
                long totalComment = 0;
                for (int i = 0; i < pageList.size(); i++) {
                    PageViewModel item = pageList.get(i);
                    totalView += item.getTimesViewed();
                    totalComment += item.getPageComments();
                }
                model.setPageView(totalView);
                model.setTotalPageComment(totalComment);
                model.setTotalVisitedPage(pageList.size());
                // Adds the space name and the page and blog totals from the live space. A space
                // that no longer exists keeps only its key and view totals.
                model = getPageStatisticsDetail(model);
                list.add(model);
            } catch (Exception ex) {
                LOG.debug(ex.getMessage());
            }
        }

        return list;
    }

    /**
     * Aggregates statistics rows per page id. Along the way it drops rows for spaces the caller
     * may not see, disabled pages, deleted or missing pages, and titles that miss the keyword.
     * With loadAll it can also add untracked content of one space. The result is unordered.
     */
    private List<PageViewModel> getPageViewModels(String spaceKey, String keyword, String startDate, String endDate, final boolean loadAll) {
        List<Object> querySubstitutions = Lists.newArrayList();

        StringBuilder queryBuilder = new StringBuilder();

        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

        // The keyword is trimmed and lowercased once, so title matching below is case-insensitive.
        keyword = keyword == null ? "" : keyword.trim().toLowerCase();
        spaceKey = spaceKey == null ? "" : spaceKey.trim();

        if (StringUtils.isNotEmpty(startDate)) {
            DateTime dt = formatter.parseDateTime(startDate);
            queryBuilder.append("AND LAST_VIEWED >= ? ");
            querySubstitutions.add(dt.getMillis());
        }

        if (StringUtils.isNotEmpty(endDate)) {
            DateTime dt = formatter.parseDateTime(endDate).plusSeconds(86399);
            queryBuilder.append("AND LAST_VIEWED <= ? ");
            querySubstitutions.add(dt.getMillis());
        }

        // A space key filters with exact equality in the query. It is not lowercased, unlike the
        // keyword.
        if (StringUtils.isNotEmpty(spaceKey)) {
            queryBuilder.append("AND SPACE_KEY = ? ");
            querySubstitutions.add(spaceKey);
        }

        if (queryBuilder.length() > 0) {
            queryBuilder.replace(0, 3, "");
        }

        Query query = Query.select();
        if (querySubstitutions.size() > 0) {
            query = query.where(queryBuilder.toString(), querySubstitutions.toArray());
        }

        List<Long> disabledTrackingPages = settingService.getDisableTrackingPages();

        final PageSettingModel pageSettingModel = settingService.getPageSetting();

        final boolean isAdmin = pageService.isAdministrator();
        final boolean allowSpaceAdmin = pageSettingModel.isAllowSpaceAdmin();
        final boolean hasViewPermission = pageService.hasViewingStatisticsPermission(pageSettingModel);

        // Three caches: spaces already denied, the permission decision per space, and pages
        // rejected by the keyword, so titles are not checked again for repeated rows. Only key
        // presence is read from the denied map.
        Map<String, Boolean> noPermissionSpaceKeys = new HashMap<String, Boolean>();
        Map<String, Boolean> havePermissionSpaceKeys = new HashMap<String, Boolean>();
        Map<Long, Long> ignoredPageIds = new HashMap<Long, Long>();

        Map<Long, PageViewModel> map = new HashMap<Long, PageViewModel>();

        PageTrackingStatisticsEntity[] pageTrackingStatisticsEntities = activeObjects.find(PageTrackingStatisticsEntity.class, query);
        for (PageTrackingStatisticsEntity entity : pageTrackingStatisticsEntities) {
            try {
                // Rows are skipped before any page or permission lookup when their page or space
                // has already been rejected, or the page has tracking disabled.
                if (ignoredPageIds.containsKey(entity.getPageId()) || noPermissionSpaceKeys.containsKey(entity.getSpaceKey()) || disabledTrackingPages.contains(entity.getPageId())) {
                    continue;
                }

                PageViewModel pageViewModel;
                if (map.containsKey(entity.getPageId())) {
                    pageViewModel = map.get(entity.getPageId());
                } else {
                    boolean haveViewSpacePermission = false;

                    if (havePermissionSpaceKeys.containsKey(entity.getSpaceKey())) {
                        haveViewSpacePermission = havePermissionSpaceKeys.get(entity.getSpaceKey());
                    } else {
                        haveViewSpacePermission = isHavePermission(isAdmin, allowSpaceAdmin, hasViewPermission, entity.getSpaceKey());
                        havePermissionSpaceKeys.put(entity.getSpaceKey(), haveViewSpacePermission);
                    }

                    if (!haveViewSpacePermission) {
                        noPermissionSpaceKeys.put(entity.getSpaceKey(), hasViewPermission);
                        continue;
                    }

                    AbstractPage abstractPage = pageManager.getAbstractPage(entity.getPageId());
                    // Missing or trashed pages are not cached, so every row for them repeats the
                    // page lookup before being skipped.
                    if (abstractPage == null || abstractPage.isDeleted()) {
                        continue;
                    }

                    if (StringUtils.isNotEmpty(keyword)) {
                        if (!abstractPage.getTitle().toLowerCase().contains(keyword)) {
                            ignoredPageIds.put(entity.getPageId(), entity.getPageId());
                            continue;
                        }
                    }

                    pageViewModel = new PageViewModel();
                    pageViewModel.setAbstractPage(abstractPage);
                    pageViewModel.setPageName(abstractPage.getTitle());
                    pageViewModel.setSpaceName(abstractPage.getSpace().getName());

                    map.put(entity.getPageId(), pageViewModel);
                }

                // Views are summed across all rows of a page. For example, rows with 3 and 5 views
                // give 8. The last-viewed value is the largest LAST_MODIFIED among the page's
                // rows.
                pageViewModel.setTimesViewed(pageViewModel.getTimesViewed() + entity.getPageViews());
                if (entity.getLastModified() > pageViewModel.getLastViewed()) {
                    pageViewModel.setLastViewed(entity.getLastModified());
                }

            } catch (Exception ex) {
                LOG.debug(ex.getMessage());
            }
        }

        // With loadAll and a space key, every page and blog post of that space that is not already
        // listed, rejected or disabled is added with zero views. Exports can therefore include
        // never-viewed content. This is skipped when a row for that space was denied.
        if (loadAll && StringUtils.isNotEmpty(spaceKey) && !noPermissionSpaceKeys.containsKey(spaceKey)) {
            Space space = spaceManager.getSpace(spaceKey);
            List<Page> pages = pageManager.getPages(space, true);
            List<BlogPost> blogPosts = pageManager.getBlogPosts(space, true);
            List<AbstractPage> abstractPages = new ArrayList<AbstractPage>();
            abstractPages.addAll(pages);
            abstractPages.addAll(blogPosts);
            for (AbstractPage page : abstractPages) {
                if (map.containsKey(page.getId()) || ignoredPageIds.containsKey(page.getId()) || disabledTrackingPages.contains(page.getId())) {
                    continue;
                }

                if (StringUtils.isNotEmpty(keyword)) {
                    if (!page.getTitle().toLowerCase().contains(keyword)) {
                        continue;
                    }
                }

                PageViewModel pageViewModel = new PageViewModel();
                pageViewModel.setAbstractPage(page);
                pageViewModel.setPageName(page.getTitle());
                pageViewModel.setSpaceName(page.getSpace().getName());

                map.put(page.getId(), pageViewModel);
            }

        }

        // The list follows HashMap iteration order, so callers sort it themselves.
        List<PageViewModel> list = new ArrayList<PageViewModel>();

        for (Map.Entry<Long, PageViewModel> entry : map.entrySet()) {
            list.add(entry.getValue());
        }

        return list;
    }

    /**
     * Fills in display details from the live page stored on each model: URL, space, dates, like
     * and comment counts, and creator and last modifier. Each row costs several lookups, which is
     * why getPageViewStatistics calls this only on the current slice. Every model must carry a
     * page.
     */
    private void getPageViewModelDetail(List<PageViewModel> list) {
        if (list == null) {
            return;
        }

        for (PageViewModel pageViewModel : list) {
            AbstractPage abstractPage = pageViewModel.getAbstractPage();

            pageViewModel.setPageId(abstractPage.getId());
            pageViewModel.setPageName(abstractPage.getTitle());
            pageViewModel.setPageUrl(abstractPage.getUrlPath());
            pageViewModel.setSpaceKey(abstractPage.getSpaceKey());
            pageViewModel.setSpaceName(abstractPage.getSpace().getName());

            pageViewModel.setPageCreationDate(abstractPage.getCreationDate().getTime());
            pageViewModel.setPageLastModificationDate(abstractPage.getLastModificationDate().getTime());

            pageViewModel.setTotalLike(likeManager.countLikes(abstractPage));
            pageViewModel.setTotalComment(commentManager.countComments(abstractPage));

            // A missing creator or modifier is shown with an empty user name and the full name
            // "Anonymous".
            pageViewModel.setCreatorName("");
            pageViewModel.setCreatorFullName("Anonymous");

            ConfluenceUser creator = abstractPage.getCreator();
            if (creator != null) {
                pageViewModel.setCreatorName(creator.getName());
                pageViewModel.setCreatorFullName(creator.getFullName());
            }

            pageViewModel.setLastModifierName("");
            pageViewModel.setLastModifierFullName("Anonymous");

            ConfluenceUser lastModifier = abstractPage.getLastModifier();
            if (lastModifier != null) {
                pageViewModel.setLastModifierName(lastModifier.getName());
                pageViewModel.setLastModifierFullName(lastModifier.getFullName());
            }
        }
    }

    /**
     * Decides access to one space's statistics. Administrators always pass. Otherwise a space
     * admin passes when allowSpaceAdmin is on, and failing that, a user with statistics permission
     * passes only with VIEWSPACE on the space. For example, view access without statistics
     * permission gives false.
     */
    private boolean isHavePermission(boolean isAdmin, boolean allowSpaceAdmin, boolean hasViewPermission, String spaceKey) {
        boolean havePermission = false;

        if (isAdmin) {
            havePermission = true;
        } else {
            Space space = spaceManager.getSpace(spaceKey);

            if (allowSpaceAdmin) {
                havePermission = isSpaceAdmin(space);
            }

            if (!havePermission && hasViewPermission) {
                havePermission = hasViewSpacePermission(space);
            }
        }

        return havePermission;
    }

    /**
     * Update user's statistics
     * 
     * @param pageId, id of the page
     * @return true or false
     */
    @PUT
    @Path("user-statistics")
    @AnonymousAllowed
    @Produces({ MediaType.APPLICATION_JSON })
    public Response updateUserStatistics(@FormParam("pageId") final long pageId) {
        boolean status = true;

        // Only administrators trigger the full rebuild. Anyone else gets status false and nothing
        // changes.
        if (pageService.isAdministrator()) {
            refreshUserStatistics();
        } else {
            status = false;
        }

        JSONObject thisObject = new JSONObject();
        try {
            thisObject.put("status", status);
        } catch (JSONException e) {
            LOG.error(e.getMessage());
            e.printStackTrace();
        }

        return Response.ok(thisObject.toString()).build();
    }

    /**
     * Rebuilds activity history from the pages of every space. Each version summary becomes an
     * UPDATE, except the last summary in the list, which becomes the CREATE. Each non-inline
     * comment becomes a COMMENT. Blog posts are not read here. The activities are sent to
     * pageService.updatePageActivities in batches.
     */
    private void refreshUserStatistics() {
        List<PageActivityModel> activityModels = new ArrayList<PageActivityModel>();
        List<Space> spaces = spaceManager.getAllSpaces();

        for (Space space : spaces) {
            String spaceKey = space.getKey();
            final List<Page> pages = pageManager.getPages(space, true);
            if (pages != null && pages.size() > 0) {
                int batchSize = 0;
                for (Page page : pages) {
                    batchSize++;
                    List<VersionHistorySummary> summaries = pageManager.getVersionHistorySummaries(page);
                    for (int i = 0; i < summaries.size(); i++) {
                        VersionHistorySummary summary = summaries.get(i);
                        ConfluenceUser user = summary.getLastModifier();
                        // An unknown last modifier is stored as an empty user key rather than
                        // skipped.
                        String userId = user == null ? "" : user.getKey().getStringValue();
                        int action = (i == summaries.size() - 1) ? PageAction.CREATE : PageAction.UPDATE;
                        long lastViewed = summary.getLastModificationDate().getTime();

                        // actionDate is the start of the day from PageViewUtils.getBeginningDate,
                        // while lastViewed keeps the exact modification time.
                        long actionDate = PageViewUtils.getBeginningDate(lastViewed);

                        PageActivityModel activityModel = new PageActivityModel(0L, page.getId(), summary.getVersion(), userId, 0L, action, actionDate, lastViewed, 0L, spaceKey);
                        activityModels.add(activityModel);
                    }

                    List<Comment> comments = page.getComments();
                    for (Comment comment : comments) {
                        if (comment.isInlineComment()) {
                            continue;
                        }
                        ConfluenceUser user = comment.getLastModifier();
                        String userId = user == null ? "" : user.getKey().getStringValue();

                        long lastViewed = comment.getLastModificationDate().getTime();

                        long actionDate = PageViewUtils.getBeginningDate(lastViewed);

                        // Comment activities carry the page's current version and the comment id.
                        // Version activities pass 0 in that position.
                        PageActivityModel activityModel = new PageActivityModel(0L, page.getId(), page.getVersion(), userId, comment.getId(), PageAction.COMMENT, actionDate, lastViewed, 0L, spaceKey);
                        activityModels.add(activityModel);
                    }
                    // batchSize counts pages, not activities. A space of 30 pages flushes once at
                    // page 30. A space of 250 pages flushes at pages 100 and 200. The last 50
                    // pages stay in the list and are sent with a later space's batch or by the
                    // final save below.
                    if (batchSize == 100 || batchSize == pages.size()) {
                        batchSize = 0;
                        pageService.updatePageActivities(activityModels);
                        activityModels = new ArrayList<PageActivityModel>();
                    }
                }
            }
        }

        // save the activities of the last, incomplete batch
        if (!activityModels.isEmpty()) {
            pageService.updatePageActivities(activityModels);
        }
    }

    /**
     * Adds the name and the page and blog totals for the model's space. If the space no longer
     * resolves, the model is returned with those fields unset.
     */
    private PageStatisticsModel getPageStatisticsDetail(PageStatisticsModel pageStatisticsModel) {
        Space space = spaceManager.getSpace(pageStatisticsModel.getSpaceKey());

        if (space != null) {
            pageStatisticsModel.setSpaceName(space.getName());

            long totalPage = pageManager.getPages(space, true).size();
            long totalBlog = pageManager.getBlogPosts(space, true).size();

            pageStatisticsModel.setTotalPage(totalPage);
            pageStatisticsModel.setTotalBlog(totalBlog);
        }

        return pageStatisticsModel;
    }

    /**
     * Merges rows that share a page id into one model. Views are summed, comments take the
     * maximum, and last-viewed takes the value from the last row seen rather than the largest. The
     * result is sorted by PageViewModel's natural order. A null input is treated as empty.
     */
    private List<PageViewModel> getDistinctSortPageViewModel(List<PageViewModel> pageViewModels) {
        if (pageViewModels == null) {
            pageViewModels = new ArrayList<PageViewModel>();
        }
        Map<Long, PageViewModel> mapPage = new HashMap<Long, PageViewModel>();

        for (PageViewModel page : pageViewModels) {
            PageViewModel pageViewModel;
            if (mapPage.containsKey(page.getPageId())) {
                pageViewModel = mapPage.get(page.getPageId());
            } else {
                pageViewModel = new PageViewModel();
                mapPage.put(page.getPageId(), pageViewModel);
            }
            pageViewModel.setPageId(page.getPageId());
            pageViewModel.setSpaceKey(page.getSpaceKey());
            pageViewModel.setTimesViewed(pageViewModel.getTimesViewed() + page.getTimesViewed());
            pageViewModel.setPageComments(page.getPageComments() > pageViewModel.getPageComments() ? page.getPageComments() : pageViewModel.getPageComments());
            pageViewModel.setLastViewed(page.getLastViewed());
        }

        List<PageViewModel> pageList = new ArrayList<PageViewModel>();
        for (Map.Entry<Long, PageViewModel> entry : mapPage.entrySet()) {
            pageList.add(entry.getValue());
        }

        Collections.sort(pageList);
        return pageList;
    }

    /**
     * Get settings for page tracking
     * 
     * @return map of public settings
     */
    @GET
    @Path("page-view-settings")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getPageViewSettings() {
        PageSettingModel pageSettingModel = settingService.getPageSetting();

        String trackedSpaceKeys = "";
        String trackedSpaceNames = "";

        // Only administrators receive the tracked-space keys and names. Other callers get empty
        // strings, but still get every other setting below.
        if (pageService.isAdministrator() && StringUtils.isNotEmpty(pageSettingModel.getTrackedSpaces())) {
            List<String> spaceKeys = pageSettingModel.getTrackedSpaceList();
            for (String spaceKey : spaceKeys) {
                Space space = spaceManager.getSpace(spaceKey);
                if (space != null) {
                    trackedSpaceKeys += space.getKey() + ",";
                    // Keys are joined with "," and names with ";#", and the trailing separator is
                    // cut off. For example, two spaces give "A,B" and "Alpha;#Beta". Keys that no
                    // longer resolve to a space are left out.
                    trackedSpaceNames += space.getName() + ";#";
                }
            }
            if (trackedSpaceKeys.length() > 0) {
                trackedSpaceKeys = trackedSpaceKeys.substring(0, trackedSpaceKeys.length() - 1);
            }
            if (trackedSpaceNames.length() > 0) {
                trackedSpaceNames = trackedSpaceNames.substring(0, trackedSpaceNames.length() - 2);
            }
        }

        JSONObject thisObject = new JSONObject();
        try {
            thisObject.put("showPageView", pageSettingModel.isShowPageView());
            thisObject.put("showPageViewDetail", pageSettingModel.isShowPageViewDetail());
            thisObject.put("allowSpaceAdmin", pageSettingModel.isAllowSpaceAdmin());
            thisObject.put("disableTrackingUserName", pageSettingModel.isDisableTrackingUserName());
            thisObject.put("googleApiKey", pageSettingModel.getGoogleApiKey());
            thisObject.put("trackAllSpaces", pageSettingModel.isTrackAllSpaces());

            // tracked spaces
            thisObject.put("trackedSpaces", trackedSpaceKeys);
            thisObject.put("trackedSpaceNames", trackedSpaceNames);

            // ip Geolocation api
            thisObject.put("ipGeolocationApi", pageSettingModel.getIpGeolocationApi());

            // access groups and users
            thisObject.put("accessGroups", pageSettingModel.getAccessGroups());
            thisObject.put("accessUsers", pageSettingModel.getAccessUsers());

        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }
        return Response.ok(thisObject.toString()).build();
    }

    /**
     * Update page view settings
     * 
     * @param showPageView, true or false, show page view in main page
     * @param showPageViewDetail, true or false, show page view details
     * @param allowSpaceAdmin, true or false
     * @param disableTrackingUserName, true or false
     * @param googleApiKey
     * @param trackAllSpaces
     * @param trackedSpaces
     * @param ipGeolocationApi
     * @param accessGroups
     * @param accessUsers
     * @return settings
     */
    @PUT
    @Path("page-view-settings")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response updatePageViewSettings(@FormParam("showPageView") final boolean showPageView,
            @FormParam("showPageViewDetail") final boolean showPageViewDetail,
            @FormParam("allowSpaceAdmin") final boolean allowSpaceAdmin,
            @FormParam("disableTrackingUserName") final boolean disableTrackingUserName,
            @FormParam("googleApiKey") @DefaultValue("") final String googleApiKey,
            @FormParam("trackAllSpaces") final boolean trackAllSpaces,
            @FormParam("trackedSpaces") @DefaultValue("") final String trackedSpaces,
            @FormParam("ipGeolocationApi") @DefaultValue("") final String ipGeolocationApi,
            @FormParam("accessGroups") @DefaultValue("") final String accessGroups,
            @FormParam("accessUsers") @DefaultValue("") final String accessUsers
            ) {

        // Only administrators can save. The model is written, and then the service's cached
        // view-statistics conditions are cleared. The response echoes some of the submitted values
        // even when nothing was saved.
        boolean success = pageService.isAdministrator();
        try {
            if (success) {
                PageSettingModel pageSettingModel = new PageSettingModel(allowSpaceAdmin, showPageView, showPageViewDetail,
                        disableTrackingUserName, googleApiKey, ipGeolocationApi,
                        trackAllSpaces, trackedSpaces, accessGroups, accessUsers);
                settingService.updatePageSetting(pageSettingModel);
                pageService.clearPageViewStatisticsConditionCache();
            }
        } catch (Exception ex) {
            success = false;
            LOG.error("Fail to update page view setting", ex.getMessage());
        }

        JSONObject thisObject = new JSONObject();
        try {
            thisObject.put("showPageView", showPageView);
            thisObject.put("allowSpaceAdmin", allowSpaceAdmin);
            thisObject.put("success", success);
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }
        return Response.ok(thisObject.toString()).build();
    }

    /**
     * Check the license status of the plugin
     * 
     * @return license status and whether it is an evaluation
     */
    @GET
    @Path("page-system")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getPageSystem() {
        boolean status = false;
        boolean evaluation = false;

        try {
            // A defined license with no error gives status true, plus its evaluation flag. No
            // license, a license error, or any exception gives status false and evaluation false.
            if (licenseManager.getLicense().isDefined()) {
                PluginLicense pluginLicense = (PluginLicense) licenseManager.getLicense().get();

                if (pluginLicense.getError().isDefined()) {
                    status = false;
                } else {
                    status = true;
                    evaluation = pluginLicense.isEvaluation();
                }
            } else {
                status = false;
            }
        } catch (Exception ex) {
            status = false;
        }

        JSONObject thisObject = new JSONObject();
        try {
            thisObject.put("status", status);
            thisObject.put("evaluation", evaluation);
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }
        return Response.ok(thisObject.toString()).build();
    }

    @GET
    @Path("page-activity")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getPageActivity(
            @QueryParam("keyword") @DefaultValue("") String keyword,
            @QueryParam("startDate") @DefaultValue("") String startDate,
            @QueryParam("endDate") @DefaultValue("") String endDate,
            @QueryParam("sortKey") @DefaultValue("") final String sortKey,
            @QueryParam("sortOrder") @DefaultValue("") final String sortOrder,
            @QueryParam("spaceKey") @DefaultValue("") final String spaceKey
            ) {
        boolean status = false;
        JSONArray activityArray = new JSONArray();
        try {
            // The activity list is returned whole. totalPages and pageIndex are fixed at 1, and
            // status reports license availability.
            List<UserStatisticsModel> activityModels = pageService.getPageActivities(spaceKey, startDate, endDate);
            for (UserStatisticsModel activityModel : activityModels) {
                activityArray.put(activityModel.toJson());
            }
        } catch (Exception e) {
            status = false;
        }

        JSONObject thisObject = new JSONObject();
        try {
            thisObject.put("status", pageService.isPageServiceAvailable());
            thisObject.put("users", activityArray);
            thisObject.put("totalPages", 1);
            thisObject.put("pageIndex", 1);
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }
        return Response.ok(thisObject.toString()).build();
    }

    @GET
    @Path("page-chart-statistics")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getPageStatisticsChart(
            @QueryParam("startDate") @DefaultValue("") String startDate,
            @QueryParam("endDate") @DefaultValue("") String endDate,
            @QueryParam("spaceKey") @DefaultValue("") String spaceKey,
            @QueryParam("pageId") long pageId
            ) {
        // Builds a daily chart series of views, comments, pages and blogs. The query filters
        // mirror getPageStatisticsModels, with optional space and page filters added.
        List<Object> querySubstitutions = Lists.newArrayList();

        StringBuilder queryBuilder = new StringBuilder();

        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

        if (StringUtils.isNotEmpty(startDate)) {
            DateTime dt = formatter.parseDateTime(startDate);
            queryBuilder.append("AND LAST_VIEWED >= ? ");
            querySubstitutions.add(dt.getMillis());
        }

        if (StringUtils.isNotEmpty(endDate)) {
            DateTime dt = formatter.parseDateTime(endDate).plusSeconds(86399);
            queryBuilder.append("AND LAST_VIEWED <= ? ");
            querySubstitutions.add(dt.getMillis());
        }

        if (StringUtils.isNotEmpty(spaceKey)) {
            queryBuilder.append("AND SPACE_KEY = ? ");
            querySubstitutions.add(spaceKey);
        }

        if (pageId > 0) {
            queryBuilder.append("AND PAGE_ID = ? ");
            querySubstitutions.add(pageId);
        }

        if (queryBuilder.length() > 0) {
            queryBuilder.replace(0, 3, "");
        }

        Query query = Query.select();
        if (querySubstitutions.size() > 0) {
            query = query.where(queryBuilder.toString(), querySubstitutions.toArray());
        }

        List<Long> disabledTrackingPages = settingService.getDisableTrackingPages();

        PageTrackingStatisticsEntity[] pageTrackingStatisticsEntities = activeObjects.find(PageTrackingStatisticsEntity.class, query);
        Map<Long, PageStatisticsModel> map = new HashMap<Long, PageStatisticsModel>();

        for (PageTrackingStatisticsEntity entity : pageTrackingStatisticsEntities) {
            try {
                PageStatisticsModel pageStatisticsModel;
                // Rows are grouped by their exact LAST_VIEWED value, so each distinct timestamp
                // becomes one chart bucket that mixes all spaces and pages stamped with it.
                if (map.containsKey(entity.getLastViewed())) {
                    pageStatisticsModel = map.get(entity.getLastViewed());
                } else {
                    pageStatisticsModel = new PageStatisticsModel();
                    map.put(entity.getLastViewed(), pageStatisticsModel);
                }

                List<PageViewModel> pageList = pageStatisticsModel.getPageList();
                PageViewModel page = new PageViewModel();
                page.setSpaceKey(entity.getSpaceKey());
                page.setPageId(entity.getPageId());
                page.setLastViewed(entity.getLastViewed());
                page.setTimesViewed(entity.getPageViews());
                page.setPageComments(entity.getPageComments());
                page.setPageCount(entity.getPageCount());
                page.setBlogCount(entity.getBlogCount());
                page.setLastModified(entity.getLastModified());

                if (!disabledTrackingPages.contains(page.getPageId())) {
                    pageList.add(page);
                }
                pageStatisticsModel.setPageList(pageList);
                pageStatisticsModel.setSpaceKey(entity.getSpaceKey());
                pageStatisticsModel.setLastViewed(entity.getLastViewed());

            } catch (Exception ex) {
                LOG.debug(ex.getMessage());
            }
        }

        List<PageStatisticsModel> list = new ArrayList<PageStatisticsModel>();
        for (Map.Entry<Long, PageStatisticsModel> entry : map.entrySet()) {
            try {
                PageStatisticsModel model = entry.getValue();
                List<PageViewModel> pageList = model.getPageList();
                model.setPageList(new ArrayList<PageViewModel>());
                model.setBlogList(new ArrayList<PageViewModel>());
                long totalView = 0;
                long totalComment = 0;
                for (int i = 0; i < pageList.size(); i++) {
                    PageViewModel item = pageList.get(i);
                    totalView += item.getTimesViewed();
                    totalComment += item.getPageComments();
                }
                model.setPageView(totalView);
                model.setTotalPageComment(totalComment);
                // Page and blog totals per bucket take each space's most recently stored counts
                // and fall back to live counts when the stored value is 0, as getTotalPage and
                // getTotalBlog do.
                model.setTotalBlog(getTotalBlog(pageList));
                model.setTotalPage(getTotalPage(pageList));
                list.add(model);
            } catch (Exception ex) {
                LOG.debug(ex.getMessage());
            }
        }

        // Buckets are sorted by timestamp, ascending, so the first and last entries give the range
        // for the day list.
        Collections.sort(list, new Comparator<PageStatisticsModel>() {
            public int compare(final PageStatisticsModel o1, final PageStatisticsModel o2) {
                if (o1.getLastViewed() < o2.getLastViewed()) {
                    return -1;
                } else if (o1.getLastViewed() > o2.getLastViewed()) {
                    return 1;
                }
                return 0;
            }
        });

        List<Long> dateList = new ArrayList<Long>();

        // The day list runs from the earliest bucket to the latest in steps of 24 hours. For
        // example, buckets three days apart produce four dates.
        if (list.size() > 0) {
            long begin = list.get(0).getLastViewed();
            long end = list.get(list.size() - 1).getLastViewed();

            while (begin <= end) {
                dateList.add(begin);
                begin += DateTimeConstants.MILLIS_PER_DAY;
            }
        }

        JSONObject thisObject = new JSONObject();
        try {
            JSONArray pageArray = new JSONArray();

            PageStatisticsModel defaultValuePage = new PageStatisticsModel();

            // Each date takes the first bucket within two hours either side (7,200,000 ms). A date
            // with no bucket copies pages, blogs and comments from the last matched bucket and
            // takes views from a new, empty model. For example, after a day with 2 comments, a
            // missing day still shows 2 comments.
            for (long date : dateList) {
                PageStatisticsModel result = new PageStatisticsModel();
                result.setTotalBlog(defaultValuePage.getTotalBlog());
                result.setTotalPage(defaultValuePage.getTotalPage());
                result.setTotalPageComment(defaultValuePage.getTotalPageComment());
                for (PageStatisticsModel page : list) {
                    long delta = 2 * 3600 * 1000l;
                    if (page.getLastViewed() >= date - delta && page.getLastViewed() <= date + delta) {
                        result = page;
                        defaultValuePage = page;
                        break;
                    }
                }
                JSONObject item = new JSONObject();
                DateTime dt = new DateTime(date);
                item.put("date", dt.toString("yyyy-MM-dd"));
                item.put("blogs", result.getTotalBlog());
                item.put("pages", result.getTotalPage());
                item.put("comments", result.getTotalPageComment());
                item.put("views", result.getPageView());
                pageArray.put(item);
            }

            // Permission is checked after the series is built. A non-admin without
            // showPageViewDetail or statistics permission must be a space admin, with
            // allowSpaceAdmin on, of the space named by spaceKey or, when that is empty, of the
            // page's space. Otherwise the result is emptied, while status stays true.
            if (!pageService.isAdministrator()) {
                PageSettingModel model = settingService.getPageSetting();
                if (!(model.isShowPageViewDetail() || pageService.hasViewingStatisticsPermission(model))) {
                    Space space = null;

                    if (StringUtils.isEmpty(spaceKey) && pageId > 0) {
                        try {
                            AbstractPage abstractPage = pageManager.getAbstractPage(pageId);
                            space = abstractPage.getSpace();
                        } catch (Exception ex) {
                            //swallow
                        }
                    } else {
                        space = spaceManager.getSpace(spaceKey);
                    }

                    if (!(model.isAllowSpaceAdmin() && isSpaceAdmin(space))) {
                        pageArray = new JSONArray();
                    }
                }
            }

            thisObject.put("result", pageArray);
            thisObject.put("status", true);
        } catch (JSONException e) {
            LOG.error(e.getMessage());
            e.printStackTrace();
        }

        return Response.ok(thisObject.toString()).build();
    }

    /**
     * Sums page counts across the spaces in a bucket, using the latest stored count for each
     * space. A stored 0 is replaced by the live page count, and a failed lookup keeps 0. For
     * example, spaces with 12 and 0 (8 live) give 20.
     */
    private Long getTotalPage(List<PageViewModel> pageViewModels) {
        Long total = 0L;
        Map<String, PageViewModel> mapPage = getSpaceKeyPageViewModelMap(pageViewModels);

        for (Map.Entry<String, PageViewModel> entry : mapPage.entrySet()) {
            Long item = entry.getValue().getPageCount();
            if (item == 0) {
                try {
                    Space space = spaceManager.getSpace(entry.getValue().getSpaceKey());
                    long totalPage = pageManager.getPages(space, true).size();
                    item = totalPage;
                } catch (Exception ex) {

                }
            }
            total += item;
        }
        return total;
    }

    /**
     * Works like getTotalPage but for blog posts. A stored 0 is replaced by the space manager's
     * live blog-post count.
     */
    private Long getTotalBlog(List<PageViewModel> pageViewModels) {
        Long total = 0L;
        Map<String, PageViewModel> mapPage = getSpaceKeyPageViewModelMap(pageViewModels);
        for (Map.Entry<String, PageViewModel> entry : mapPage.entrySet()) {
            Long item = entry.getValue().getBlogCount();
            if (item == 0) {
                try {
                    Space space = spaceManager.getSpace(entry.getValue().getSpaceKey());
                    item = (long) spaceManager.getNumberOfBlogPosts(space);
                } catch (Exception ex) {

                }
            }
            total += item;
        }
        return total;
    }

    /**
     * Keeps one entry per space key, holding the page and blog counts from that space's row with
     * the largest lastModified. On a tie, the earlier row's counts stay. A null list gives an
     * empty map.
     */
    private Map<String, PageViewModel> getSpaceKeyPageViewModelMap(List<PageViewModel> pageViewModels) {
        if (pageViewModels == null) {
            pageViewModels = new ArrayList<PageViewModel>();
        }
        Map<String, PageViewModel> mapPage = new HashMap<String, PageViewModel>();

        for (PageViewModel page : pageViewModels) {
            PageViewModel pageViewModel;
            if (mapPage.containsKey(page.getSpaceKey())) {
                pageViewModel = mapPage.get(page.getSpaceKey());
            } else {
                pageViewModel = new PageViewModel();
                mapPage.put(page.getSpaceKey(), pageViewModel);
            }
            pageViewModel.setSpaceKey(page.getSpaceKey());
            if (pageViewModel.getLastModified() < page.getLastModified()) {
                pageViewModel.setPageCount(page.getPageCount());
                pageViewModel.setBlogCount(page.getBlogCount());
                pageViewModel.setLastModified(page.getLastModified());
            }
        }
        return mapPage;
    }

    @GET
    @Path("page-viewers.csv")
    @Produces("application/octet-stream; charset=UTF-8")
    public Response getPageViewerAsCSVFile(@QueryParam("pageId") long pageId) {
        StringBuilder result = new StringBuilder();

        // A caller who may not see viewers gets a body of one space, not an error. The license
        // check at the end replaces any body with "Invalid License.".
        boolean canExport = canSeePageViewers(pageId);

        if (canExport) {

            String NEWLINE = System.getProperty("line.separator");
            try {
                AbstractPage abstractPage = pageManager.getAbstractPage(pageId);
                if (abstractPage != null) {
                    // Commas are removed from the title and from every text field, because fields
                    // are joined with ", " and never quoted.
                    result.append(abstractPage.getTitle().replace(",", "")).append(NEWLINE).append(NEWLINE);
                }
            } catch (Exception ex) {

            }

            // The site date pattern is used with its commas removed, so dates do not split into
            // extra columns.
            DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(getCsvDateFormat());

            long i = 1;

            result.append("#, User, User name, Views, Last viewed").append(NEWLINE);
            PageTrackingEntity[] pageTrackingEntities = activeObjects.find(PageTrackingEntity.class,
                    Query.select().where(" PAGE_ID = ? ", pageId).order(" TIMES_VIEWED DESC, LAST_VIEWED DESC, VIEWER ASC ")
            );

            for (PageTrackingEntity page : pageTrackingEntities) {
                String user = page.getViewer();

                try {
                    // The column shows the full name when the stored viewer resolves to a user.
                    // Otherwise it shows the stored viewer string. The second column always holds
                    // the stored viewer string.
                    ConfluenceUser confUser = this.userAccessor.getUserByName(page.getViewer());
                    if (confUser != null) {
                        user = confUser.getFullName();
                    }
                } catch (Exception ex) {

                }

                DateTime dateTime = new DateTime(page.getLastViewed());

                result.append(String.format("%s, %s, %s, %s, %s", i + "", user.replace(",", ""),
                        page.getViewer().replace(",", ""), page.getTimesViewed(),
                        dateTime.toString(dateTimeFormatter)))
                        .append(NEWLINE);
                i++;
            }

        } else {
            result.append(" ");
        }

        if (!pageService.isPageServiceAvailable()) {
            result = new StringBuilder("Invalid License.");
        }

        InputStream is = createInputStream(result.toString());
        return Response.ok(is, "application/octet-stream; charset=UTF-8").header("Content-Disposition", "attachment; filename=page-viewers.csv").build();
    }

    @GET
    @Path("page-viewers.xlsx")
    @Produces("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
    public Response getPageViewerAsExcelFile(@QueryParam("pageId") long pageId) {
        List<List<Object>> workbookData = new ArrayList<List<Object>>();

        // In this export the license is checked before anything else. An invalid license yields a
        // sheet with one "Invalid License." cell.
        if (!pageService.isPageServiceAvailable()) {
            List<Object> row = Arrays.asList(new Object[] { "Invalid License." });
            workbookData.add(row);
        } else {

            boolean canExport = canSeePageViewers(pageId);
            if (canExport) {

                String pageTitle = "";
                try {
                    AbstractPage abstractPage = pageManager.getAbstractPage(pageId);
                    if (abstractPage != null) {
                        pageTitle = abstractPage.getTitle();
                    }
                } catch (Exception ex) {

                }

                // Row 1 holds the page title and row 2 the column headers. Viewer rows start at
                // row 3, numbered from 1 as text cells.
                List<Object> pageHeader = Arrays.asList(new Object[] { pageTitle, "", "", "", "" });
                workbookData.add(pageHeader);

                List<Object> header = Arrays.asList(new Object[] { "#", "User", "User name", "Views", "Last viewed" });
                workbookData.add(header);

                long i = 1;
                PageTrackingEntity[] pageTrackingEntities = activeObjects.find(PageTrackingEntity.class,
                        Query.select().where(" PAGE_ID = ? ", pageId).order(" TIMES_VIEWED DESC, LAST_VIEWED DESC, VIEWER ASC ")
                        );
                for (PageTrackingEntity page : pageTrackingEntities) {
                    String userFullName = page.getViewer();
                    String userName = page.getViewer();

                    try {
                        // The two placeholder viewers keep their stored string in both columns. A
                        // name that does not resolve becomes "Deleted User" in both columns.
                        if ("Anonymous".equalsIgnoreCase(page.getViewer())) {
                        } else if ("Authorized User".equalsIgnoreCase(page.getViewer())) {
                        } else {
                            ConfluenceUser confUser = this.userAccessor.getUserByName(page.getViewer());
                            if (confUser != null) {
                                userFullName = confUser.getFullName();
                            } else {
                                userFullName = "Deleted User";
                                userName = userFullName;
                            }
                        }
                    } catch (Exception ex) {

                    }
                    // The last-viewed time is passed as a Date, so exportExcelContent writes it as
                    // a date-styled cell rather than text.
                    java.util.Date dateTime = new java.util.Date(page.getLastViewed());

                    List<Object> row = Arrays.asList(new Object[] { i + "", userFullName, userName, page.getTimesViewed(), dateTime });
                    workbookData.add(row);

                    i++;
                }
            } else {
                // A caller without access gets a sheet with a single empty cell.
                List<Object> row = Arrays.asList(new Object[] { "" });
                workbookData.add(row);
            }
        }

        StreamingOutput streamOutput = exportExcelContent(workbookData, "Page's Viewers");
        return Response.ok(streamOutput, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                .header("Content-Disposition", "attachment; filename=page-viewers.xlsx").build();
    }

    @GET
    @Path("page-statistics.csv")
    @Produces("application/octet-stream; charset=UTF-8")
    public Response getPageStatisticsAsCSVFile(
            @QueryParam("startDate") @DefaultValue("") String startDate,
            @QueryParam("endDate") @DefaultValue("") String endDate,
            @QueryParam("spaceKey") @DefaultValue("") String spaceKey,
            @QueryParam("keyword") @DefaultValue("") String keyword
            ) {

        // loadAll is always false here, so only tracked pages are listed. Details are fetched for
        // every row, not just one page of results, so the cost grows with the number of tracked
        // pages.
        List<PageViewModel> listResult = getPageViewModels(spaceKey, keyword, startDate, endDate, false);

        getPageViewModelDetail(listResult);

        Collections.sort(listResult);

        String NEWLINE = System.getProperty("line.separator");
        String baseURL = settingsManager.getGlobalSettings().getBaseUrl();

        StringBuilder result = new StringBuilder();
        result.append("Page Id, Page Name, Page URL, Space Name, Number of Likes, Number of Comments, Number of Views, Last Viewed, Created, Last Modified").append(NEWLINE);

        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(getCsvDateFormat());
        for (PageViewModel page : listResult) {
            DateTime dateTime = new DateTime(page.getLastViewed());
            DateTime pageCreationDate = new DateTime(page.getPageCreationDate());
            DateTime pageLastModificationDate = new DateTime(page.getPageLastModificationDate());

            // The page URL is the site base URL joined to the page's relative path. Name fields
            // have their commas removed because the fields are not quoted.
            result.append(String.format("%s, %s, %s, %s, %s, %s, %s, %s, %s, %s",
                    page.getPageId(), page.getPageName().replace(",", ""), baseURL + page.getPageUrl(),
                    page.getSpaceName().replace(",", ""), page.getTotalLike(), page.getTotalComment(), page.getTimesViewed(),
                    dateTime.toString(dateTimeFormatter), pageCreationDate.toString(dateTimeFormatter), pageLastModificationDate.toString(dateTimeFormatter)))
                    .append(NEWLINE);
        }

        if (!pageService.isPageServiceAvailable()) {
            result = new StringBuilder("Invalid License.");
        }

        InputStream is = createInputStream(result.toString());
        return Response.ok(is, "application/octet-stream; charset=UTF-8").header("Content-Disposition", "attachment; filename=page-statistics.csv").build();
    }

    @GET
    @Path("page-statistics.xlsx")
    @Produces("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
    public Response getPageStatisticsAsExcelFile(
            @QueryParam("startDate") @DefaultValue("") String startDate,
            @QueryParam("endDate") @DefaultValue("") String endDate,
            @QueryParam("spaceKey") @DefaultValue("") String spaceKey,
            @QueryParam("keyword") @DefaultValue("") String keyword,
            @QueryParam("loadAll") boolean loadAll
            ) {

        // Unlike the CSV export, this passes loadAll through. Never-viewed pages then appear with
        // a last-viewed value of 0.
        List<PageViewModel> listResult = getPageViewModels(spaceKey, keyword, startDate, endDate, loadAll);

        getPageViewModelDetail(listResult);

        Collections.sort(listResult);

        String baseURL = settingsManager.getGlobalSettings().getBaseUrl();

        List<List<Object>> workbookData = new ArrayList<List<Object>>();

        if (!pageService.isPageServiceAvailable()) {
            List<Object> row = Arrays.asList(new Object[] { "Invalid License." });
            workbookData.add(row);
        } else {
            List<Object> header = Arrays.asList(new Object[] { "Page Id", "Page Name", "Page URL", "Space Name", "Number of Likes",
                    "Number of Comments", "Number of Views", "Last Viewed", "Created", "Creator", "Last Modified", "Last Modifier" });
            workbookData.add(header);

            for (PageViewModel page : listResult) {
                // A last-viewed value of 0 becomes null, and exportExcelContent leaves null cells
                // blank. The creation and modification dates are always written.
                java.util.Date dateTime = page.getLastViewed() == 0 ? null : new java.util.Date(page.getLastViewed());
                java.util.Date pageCreationDate = new java.util.Date(page.getPageCreationDate());
                java.util.Date pageLastModificationDate = new java.util.Date(page.getPageLastModificationDate());

                // Shows "Full Name(username)", or just the full name when the user name is empty,
                // such as "Anonymous" for a missing creator.
                String creator = StringUtils.isEmpty(page.getCreatorName()) ? page.getCreatorFullName() : page.getCreatorFullName() + "(" + page.getCreatorName() + ")";
                String lastModifier = StringUtils.isEmpty(page.getLastModifierName()) ? page.getLastModifierFullName() : page.getLastModifierFullName() + "(" + page.getLastModifierName()
                        + ")";

                List<Object> row = Arrays.asList(new Object[] { page.getPageId(), page.getPageName(), baseURL + page.getPageUrl(), page.getSpaceName(), page.getTotalLike(),
                        page.getTotalComment(), page.getTimesViewed(), dateTime, pageCreationDate, creator, pageLastModificationDate, lastModifier });
                workbookData.add(row);

            }
        }

        StreamingOutput streamOutput = exportExcelContent(workbookData, "Page Statistics");
        return Response.ok(streamOutput, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                .header("Content-Disposition", "attachment; filename=page-statistics.xlsx").build();
    }

    @GET
    @Path("space-statistics.csv")
    @Produces("application/octet-stream; charset=UTF-8")
    public Response getSpaceStatisticsAsCSVFile(@QueryParam("keyword") @DefaultValue("") String keyword,
            @QueryParam("startDate") @DefaultValue("") String startDate,
            @QueryParam("endDate") @DefaultValue("") String endDate) {

        // Uses the same aggregation and keyword filter as getPageStatistics, without paging,
        // sorted by PageStatisticsModel's natural order.
        List<PageStatisticsModel> list = getPageStatisticsModels(startDate, endDate);
        list = getPageStatisticsModelsBySpaceName(list, keyword);

        Collections.sort(list);

        String NEWLINE = System.getProperty("line.separator");
        StringBuilder result = new StringBuilder();
        result.append("Space Name, Total number of pages, Total number of blogs, Total number of comments, Total number of views").append(NEWLINE);

        for (PageStatisticsModel page : list) {
            result.append(String.format("%s, %s, %s, %s, %s", page.getSpaceName().replace(",", ""), page.getTotalPage(),
                    page.getTotalBlog(), page.getTotalPageComment(), page.getPageView()))
                    .append(NEWLINE);
        }

        if (!pageService.isPageServiceAvailable()) {
            result = new StringBuilder("Invalid License.");
        }

        InputStream is = createInputStream(result.toString());
        return Response.ok(is, "application/octet-stream").header("Content-Disposition", "attachment; filename=space-statistic.csv").build();
    }

    @GET
    @Path("space-statistics.xlsx")
    @Produces("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
    public Response getSpaceStatisticsAsExcelFile(@QueryParam("keyword") @DefaultValue("") String keyword,
            @QueryParam("startDate") @DefaultValue("") String startDate,
            @QueryParam("endDate") @DefaultValue("") String endDate) {

        List<PageStatisticsModel> list = getPageStatisticsModels(startDate, endDate);
        list = getPageStatisticsModelsBySpaceName(list, keyword);

        Collections.sort(list);
        List<List<Object>> workbookData = new ArrayList<List<Object>>();

        if (!pageService.isPageServiceAvailable()) {
            List<Object> row = Arrays.asList(new Object[] { "Invalid License." });
            workbookData.add(row);
        } else {

            List<Object> header = Arrays.asList(new Object[] { "Space Name", "Total number of pages", "Total number of blogs", "Total number of comments", "Total number of views" });
            workbookData.add(header);

            for (PageStatisticsModel page : list) {
                List<Object> row = Arrays.asList(new Object[] { page.getSpaceName(), page.getTotalPage(),
                        page.getTotalBlog(), page.getTotalPageComment(), page.getPageView() });
                workbookData.add(row);
            }
        }

        StreamingOutput streamOutput = exportExcelContent(workbookData, "Space Statistics");
        return Response.ok(streamOutput, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                .header("Content-Disposition", "attachment; filename=space-statistic.xlsx").build();
    }

    @GET
    @Path("user-statistics.csv")
    @Produces("application/octet-stream; charset=UTF-8")
    public Response getUserStatisticsAsCSVFile(@QueryParam("startDate") @DefaultValue("") String startDate,
            @QueryParam("endDate") @DefaultValue("") String endDate,
            @QueryParam("spaceKey") @DefaultValue("") String spaceKey) {
        // Placeholder users get a blank user-name column. Only the full name is escaped with
        // escapeCsv, which wraps it in quotes when it contains a comma or quote.
        List<UserStatisticsModel> activityModels = pageService.getPageActivities(spaceKey, startDate, endDate);

        String NEWLINE = System.getProperty("line.separator");
        StringBuilder result = new StringBuilder();
        result.append("User name, Full name, Number of created blogs/pages, Number of updated blogs/pages, Number of comments, Number of views").append(NEWLINE);

        for (UserStatisticsModel model : activityModels) {
            String userName = model.getUserName();

            if (userName.equalsIgnoreCase("anonymous") || userName.equalsIgnoreCase("authorizeduser")) {
                userName = "";
            }

            String fullName = StringEscapeUtils.escapeCsv(model.getFullName());

            result.append(String.format("%s, %s, %s, %s, %s, %s", userName, fullName, model.getCreatedCount(),
                    model.getUpdatedCount(), model.getCommentedCount(), model.getViewCount())).append(NEWLINE);
        }

        if (!pageService.isPageServiceAvailable()) {
            result = new StringBuilder("Invalid License.");
        }

        InputStream is = createInputStream(result.toString());
        return Response.ok(is, "application/octet-stream; charset=UTF-8").header("Content-Disposition", "attachment; filename=user-statistics.csv").build();
    }

    @GET
    @Path("user-statistics.xlsx")
    @Produces("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
    public Response getUserStatisticsAsExcelFile(@QueryParam("startDate") @DefaultValue("") String startDate,
            @QueryParam("endDate") @DefaultValue("") String endDate,
            @QueryParam("spaceKey") @DefaultValue("") String spaceKey) {
        // The rows match the CSV export, except that the full name is written as a plain cell
        // without CSV escaping.
        List<UserStatisticsModel> activityModels = pageService.getPageActivities(spaceKey, startDate, endDate);

        List<List<Object>> workbookData = new ArrayList<List<Object>>();

        if (!pageService.isPageServiceAvailable()) {
            List<Object> row = Arrays.asList(new Object[] { "Invalid License." });
            workbookData.add(row);
        } else {

            List<Object> header = Arrays.asList(new Object[] { "User name", "Full name", "Number of created blogs/pages",
                    "Number of updated blogs/pages", "Number of comments", "Number of views" });
            workbookData.add(header);

            for (UserStatisticsModel model : activityModels) {
                String userName = model.getUserName();

                if (userName.equalsIgnoreCase("anonymous") || userName.equalsIgnoreCase("authorizeduser")) {
                    userName = "";
                }

                List<Object> row = Arrays.asList(new Object[] { userName, model.getFullName(), model.getCreatedCount(),
                        model.getUpdatedCount(), model.getCommentedCount(), model.getViewCount() });
                workbookData.add(row);
            }
        }

        StreamingOutput streamOutput = exportExcelContent(workbookData, "User Statistics");
        return Response.ok(streamOutput, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                .header("Content-Disposition", "attachment; filename=user-statistics.xlsx").build();
    }

    @GET
    @Path("search-spaces")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response searchSpaces(@QueryParam("query") @DefaultValue("") String query) {
        // Collects at most 20 spaces, either those whose name starts with the query (ignoring
        // case) or the first 20 of all spaces when the query is empty.
        List<Space> spaces = spaceManager.getAllSpaces();
        List<Space> result = new ArrayList<Space>();
        int i = 0;
        for (Space space : spaces) {
            if (StringUtils.isNotEmpty(query)) {
                if (space.getName().toLowerCase().startsWith(query.toLowerCase())) {
                    result.add(space);
                    i++;
                }
            } else {
                result.add(space);
                i++;
            }
            if (i == 20) {
                break;
            }
        }

        // Non-administrators get an empty result. The scan above still runs for them.
        if (!pageService.isAdministrator()) {
            result = new ArrayList<Space>();
        }

        JSONObject thisObject = new JSONObject();
        try {
            JSONArray spaceArray = new JSONArray();
            for (Space space : result) {
                JSONObject jsonSpaceObject = new JSONObject();
                jsonSpaceObject.put("key", space.getKey());
                jsonSpaceObject.put("name", space.getName());
                spaceArray.put(jsonSpaceObject);
            }
            thisObject.put("result", spaceArray);
            thisObject.put("status", pageService.isPageServiceAvailable());

        } catch (JSONException e) {
            LOG.error(e.getMessage());
            e.printStackTrace();
        }

        return Response.ok(thisObject.toString()).build();
    }

    /**
     * Delete page view for a page
     * 
     * @param pageId, id of page
     * @return true or false
     */
    @PUT
    @Path("clear-page-view")
    @Produces({
            MediaType.APPLICATION_JSON
    })
    public Response clearPageViews(@FormParam("pageId") final long pageId) {
        // Only administrators can clear a page. All deletes run in one ActiveObjects transaction:
        // viewer rows, statistics rows, VIEW activities only (other actions are kept), and
        // attachment activity for the page. The cached view count is reset last, and any exception
        // reports success false.
        boolean success = pageService.isAdministrator();
        try {
            if (success) {
                activeObjects.executeInTransaction(new TransactionCallback<Void>() {
                    @Override
                    public Void doInTransaction() {
                        PageTrackingEntity[] pageTrackingEntities = activeObjects.find(PageTrackingEntity.class, Query.select().where(" PAGE_ID = ? ", pageId));
                        if (pageTrackingEntities != null && pageTrackingEntities.length > 0) {
                            activeObjects.delete(pageTrackingEntities);
                        }

                        PageTrackingStatisticsEntity[] pageTrackingStatisticsEntities = activeObjects.find(PageTrackingStatisticsEntity.class, Query.select().where(" PAGE_ID = ? ", pageId));
                        if (pageTrackingStatisticsEntities != null && pageTrackingStatisticsEntities.length > 0) {
                            activeObjects.delete(pageTrackingStatisticsEntities);
                        }

                        PageActivityEntity[] pageActivityEntities = activeObjects.find(PageActivityEntity.class,
                                Query.select().where(" PAGE_ID = ? AND ACTION = ? ", pageId, PageAction.VIEW));
                        if (pageActivityEntities != null && pageActivityEntities.length > 0) {
                            activeObjects.delete(pageActivityEntities);
                        }

                        AttachmentActivityEntity[] attachmentActivityEntities = activeObjects.find(AttachmentActivityEntity.class, Query.select().where(" PAGE_ID = ? ", pageId));
                        if (attachmentActivityEntities != null && attachmentActivityEntities.length > 0) {
                            activeObjects.delete(attachmentActivityEntities);
                        }

                        pageService.resetPageViewCountOnCache(pageId);
                        return null;
                    }
                });
            }
        } catch (Exception ex) {
            success = false;
            LOG.error("Fail to delete page view", ex.getMessage());
        }

        JSONObject thisObject = new JSONObject();
        try {
            thisObject.put("success", success);
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }

        return Response.ok(thisObject.toString()).build();
    }

    /**
     * Delete all page views for a space
     * 
     * @param spaceKey, key of space
     * @return true or false
     */
    @PUT
    @Path("clear-space-view")
    @Produces({
            MediaType.APPLICATION_JSON
    })
    public Response clearSpaceViews(@FormParam("spaceKey") @DefaultValue("") final String spaceKey) {
        // An empty space key does nothing, yet an administrator still receives success true. For a
        // real key the deletes mirror clearPageViews for the whole space, and the entire
        // view-count cache is cleared rather than one page's entry.
        boolean success = pageService.isAdministrator();
        try {
            if (StringUtils.isNotEmpty(spaceKey) && success) {
                activeObjects.executeInTransaction(new TransactionCallback<Void>() {
                    @Override
                    public Void doInTransaction() {
                        PageTrackingEntity[] pageTrackingEntities = activeObjects.find(PageTrackingEntity.class, Query.select().where(" SPACE_KEY = ? ", spaceKey));
                        if (pageTrackingEntities != null && pageTrackingEntities.length > 0) {
                            activeObjects.delete(pageTrackingEntities);
                        }

                        PageTrackingStatisticsEntity[] pageTrackingStatisticsEntities = activeObjects.find(PageTrackingStatisticsEntity.class, Query.select().where(" SPACE_KEY = ? ", spaceKey));
                        if (pageTrackingStatisticsEntities != null && pageTrackingStatisticsEntities.length > 0) {
                            activeObjects.delete(pageTrackingStatisticsEntities);
                        }

                        PageActivityEntity[] pageActivityEntities = activeObjects.find(PageActivityEntity.class,
                                Query.select().where(" SPACE_KEY = ? AND ACTION = ? ", spaceKey, PageAction.VIEW));
                        if (pageActivityEntities != null && pageActivityEntities.length > 0) {
                            activeObjects.delete(pageActivityEntities);
                        }

                        // The attachment activity query lowercases the space key, while the other
                        // three tables are queried with the key as given.
                        AttachmentActivityEntity[] attachmentActivityEntities = activeObjects.find(AttachmentActivityEntity.class, Query.select().where(" SPACE_KEY = ? ", spaceKey.toLowerCase()));
                        if (attachmentActivityEntities != null && attachmentActivityEntities.length > 0) {
                            activeObjects.delete(attachmentActivityEntities);
                        }

                        pageService.clearPageViewCountCache();

                        return null;
                    }
                });
            }
        } catch (Exception ex) {
            success = false;
            LOG.error("Fail to delete page view", ex.getMessage());
        }

        JSONObject thisObject = new JSONObject();
        try {
            thisObject.put("success", success);
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }

        return Response.ok(thisObject.toString()).build();
    }

    /**
     * Enable or disable page tracking
     * 
     * @param pageId, id of page
     * @param status true or false
     * @return true or false
     */
    @PUT
    @Path("update-tracking-status")
    @Produces({
            MediaType.APPLICATION_JSON
    })
    public Response updatePageTrackingStatus(@FormParam("pageId") long pageId, @FormParam("status") boolean status) {
        boolean success = false;
        try {
            // Administrators, admins of the page's space (regardless of the allowSpaceAdmin
            // setting) and users with statistics permission may switch tracking for a page.
            if (pageService.isAdministrator() || isSpaceAdmin(pageId) || pageService.hasViewingStatisticsPermission(settingService.getPageSetting())) {
                settingService.updatePageTrackingStatus(pageId, status);
                success = true;
            }
        } catch (Exception ex) {
            success = false;
            LOG.error("Fail to update tracking status", ex.getMessage());
        }

        JSONObject thisObject = new JSONObject();
        try {
            thisObject.put("success", success);
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }

        return Response.ok(thisObject.toString()).build();
    }

    @GET
    @Path("page-disable-tracking")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getDisableTrackingPages() {
        // Lists pages with tracking turned off. A page that is deleted, or whose lookup throws, is
        // skipped silently. Non-admins receive an empty array even though the list is built.
        boolean isAdmin = pageService.isAdministrator();

        JSONArray pageArray = new JSONArray();
        try {
            List<Long> disablePages = settingService.getDisableTrackingPages();
            List<PageViewModel> listResult = new ArrayList<PageViewModel>();

            for (Long pageId : disablePages) {
                try {
                    AbstractPage abstractPage = pageManager.getAbstractPage(pageId);
                    if (abstractPage.isDeleted()) {
                        continue;
                    }

                    PageViewModel pageViewModel = new PageViewModel();
                    pageViewModel.setPageId(pageId);

                    pageViewModel.setPageName(abstractPage.getTitle());
                    pageViewModel.setPageUrl(abstractPage.getUrlPath());
                    pageViewModel.setSpaceKey(abstractPage.getSpaceKey());
                    pageViewModel.setSpaceName(abstractPage.getSpace().getName());

                    listResult.add(pageViewModel);
                } catch (Exception ex) {

                }
            }

            Collections.sort(listResult);

            for (PageViewModel page : listResult) {
                JSONObject pageObject = new JSONObject();
                pageObject.put("pageId", page.getPageId());
                pageObject.put("pageName", page.getPageName());
                pageObject.put("pageUrl", page.getPageUrl());
                pageObject.put("spaceName", page.getSpaceName());
                pageObject.put("spaceKey", page.getSpaceKey());

                pageArray.put(pageObject);
            }
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }
        JSONObject thisObject = new JSONObject();
        try {
            if (!isAdmin) {
                pageArray = new JSONArray();
            }

            thisObject.put("status", pageService.isPageServiceAvailable());
            thisObject.put("pages", pageArray);
            thisObject.put("isAdmin", isAdmin);
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }

        return Response.ok(thisObject.toString()).build();
    }

    @PUT
    @Path("map-view")
    @AnonymousAllowed
    @Produces({ MediaType.APPLICATION_JSON })
    public Response setMapViews(@FormParam("pageId") long pageId,
            @FormParam("countryCode") @DefaultValue("") String countryCode,
            @FormParam("countryName") @DefaultValue("") String countryName,
            @FormParam("regionCode") @DefaultValue("") String regionCode,
            @FormParam("regionName") @DefaultValue("") String regionName,
            @FormParam("city") @DefaultValue("") String city,
            @FormParam("latitude") float latitude,
            @FormParam("longitude") float longitude
            ) {
        boolean status = true;
        boolean hasViewPermission = false;
        try {
            // A missing country code throws to the outer catch, which only logs at debug level.
            // status stays true even though nothing is recorded.
            if (StringUtils.isEmpty(countryCode)) {
                throw new Exception("No country code.");
            }

            boolean isAdmin = pageService.isAdministrator();

            AbstractPage abstractPage = pageManager.getAbstractPage(pageId);

            // The location is recorded only for callers who can view the page, or administrators.
            // That right is revoked when the page's space is outside the tracked list or tracking
            // is off for the page.
            if (permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, abstractPage) || isAdmin) {
                hasViewPermission = true;
            }

            PageSettingModel pageSettingModel = settingService.getPageSetting();
            if (!pageSettingModel.isTrackAllSpaces()) {
                List<String> trackedSpaces = pageSettingModel.getTrackedSpaceList();
                if (!trackedSpaces.contains(abstractPage.getSpaceKey().toLowerCase())) {
                    hasViewPermission = false;
                }
            }

            if (!settingService.isEnableTrackingPage(pageId)) {
                hasViewPermission = false;
            }

            try {
                if (pageService.isPageServiceAvailable() && hasViewPermission) {
                    // Each call adds one view at this location. Coordinates are passed as their
                    // string form, for example 12.5 becomes "12.5".
                    PageLocationModel model = new PageLocationModel(0L, pageId, 1L, abstractPage.getSpaceKey(),
                            countryCode, countryName, regionCode, regionName,
                            city, latitude + "", longitude + "");
                    pageViewManager.updatePageLocation(model);
                }
            } catch (Exception ex) {
                // Only a failure while writing the location sets status to false.
                status = false;
                LOG.error("Cannot add map tracking for page " + pageId + " " + ex.getMessage());
            }
        } catch (Exception ex) {
            LOG.debug(ex.getMessage());
        }

        JSONObject thisObject = new JSONObject();
        try {
            thisObject.put("status", status);
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }

        return Response.ok(thisObject.toString()).build();
    }

    @GET
    @Path("map-view")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getMapView(@QueryParam("pageId") long pageId) {
        boolean status = true;
        JSONArray pageArray = new JSONArray();
        // These are the fallback map center coordinates when a page has no locations. Otherwise
        // the center moves to the location with the highest total view count, and the first one
        // wins a tie.
        float centerLatitude = 39.208218f;
        float centerLongitude = -101.1819f;
        long totalView = 0;
        try {
            List<PageLocationModel> result = pageViewManager.getPageLocations(pageId);
            for (PageLocationModel model : result) {
                pageArray.put(model.toJson());
                if (model.getTotalView() > totalView) {
                    totalView = model.getTotalView();
                    centerLatitude = Float.parseFloat(model.getLatitude());
                    centerLongitude = Float.parseFloat(model.getLongitude());
                }
            }
        } catch (Exception e) {
            // A failed load or coordinate parse sets status false, but locations added to the
            // array before the failure are kept.
            status = false;
        }

        boolean shouldLoad = true;
        boolean isSpaceAdmin = false;
        boolean valid = pageService.isPageServiceAvailable();

        if (!valid) {
            shouldLoad = false;
        } else if (!pageService.isAdministrator()) {
            PageSettingModel model = settingService.getPageSetting();
            if (model.isAllowSpaceAdmin() && isSpaceAdmin(pageId)) {
                shouldLoad = true;
                isSpaceAdmin = true;
            } else if (AuthenticatedUserThreadLocal.get() != null && settingService.isShowPageView() && settingService.isShowPageViewDetail()) {
                shouldLoad = true;
            } else if (pageService.hasViewingStatisticsPermission(model)) {
                shouldLoad = true;
            } else {
                shouldLoad = false;
            }
        } else {
            isSpaceAdmin = true;
        }

        JSONObject thisObject = new JSONObject();
        try {
            if (!shouldLoad) {
                pageArray = new JSONArray();
            }

            thisObject.put("status", status);
            thisObject.put("valid", valid);
            thisObject.put("locations", pageArray);
            thisObject.put("spaceAdmin", isSpaceAdmin);
            thisObject.put("centerLatitude", centerLatitude);
            thisObject.put("centerLongitude", centerLongitude);
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }

        return Response.ok(thisObject.toString()).build();
    }

    @GET
    @AnonymousAllowed
    @Path("pvms")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getPageViewMapSettings() {
        // Anonymous callers receive the configured map API key as gak and the IP geolocation
        // setting as iga.
        PageSettingModel pageSettingModel = settingService.getPageSetting();
        JSONObject thisObject = new JSONObject();
        try {
            thisObject.put("gak", pageSettingModel.getGoogleApiKey());
            thisObject.put("iga", pageSettingModel.getIpGeolocationApi());
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }

        return Response.ok(thisObject.toString()).build();
    }

    /**
     * Set page views for a blog post opened from the blog landing page
     * 
     * @param spaceKey, key of space
     * @param blogUrl, url of the blog post
     * @param blogTitle, title of the blog post
     * @return true or false
     */
    @PUT
    @Path("blog-landing-view")
    @AnonymousAllowed
    @Produces({ MediaType.APPLICATION_JSON })
    public Response setBlogLandingPageViews(@FormParam("spaceKey") String spaceKey, @FormParam("blogUrl") String blogUrl, @FormParam("blogTitle") String blogTitle) {
        boolean status = false;

        try {
            long pageId = 0;

            // A URL containing "pageid=" (ignoring case) must split on "=" into exactly two parts.
            // For example, "/pages/viewpage.action?pageId=123" gives 123, while a URL with another
            // "=" leaves pageId at 0 and records nothing.
            if (blogUrl.toLowerCase().contains("pageid=")) {
                List<String> result = Lists.newArrayList(blogUrl.split("="));
                if (result.size() == 2) {
                    pageId = Long.parseLong(result.get(1));
                }
            } else {
                // Other URLs are treated as dated blog paths. The blog post is found by space key,
                // title and the date parsed from the path. Any failure, including a null URL,
                // leaves status false.
                Calendar calendar = BlogPost.getCalendarFromDatePath(blogUrl);
                BlogPost blogPost = pageManager.getBlogPost(spaceKey, blogTitle, calendar);

                if (blogPost != null) {
                    pageId = blogPost.getId();
                }
            }

            if (pageId > 0) {
                status = pageService.setPageViews(pageId);
            }
        } catch (Exception ex) {

        }

        JSONObject thisObject = new JSONObject();
        try {
            thisObject.put("status", status);
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }

        return Response.ok(thisObject.toString()).build();
    }

    @GET
    @Path("page-attachments")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getAttachments(
            @QueryParam("pageId") long pageId,
            @QueryParam("startDate") @DefaultValue("") String startDate,
            @QueryParam("endDate") @DefaultValue("") String endDate,
            @QueryParam("sortKey") @DefaultValue("") final String sortKey,
            @QueryParam("sortOrder") @DefaultValue("") final String sortOrder
            ) {
        boolean status = false;
        JSONArray activityArray = new JSONArray();
        try {
            // Filtering by page and date is done by pageService.getPageAttachmentActivities.
            // status reports license availability, not query success.
            List<AttachmentActivityModel> attachmentActivityModels = pageService.getPageAttachmentActivities(pageId, startDate, endDate);
            for (AttachmentActivityModel attachmentActivityModel : attachmentActivityModels) {
                activityArray.put(attachmentActivityModel.toJson());
            }
        } catch (Exception e) {
            status = false;
        }

        JSONObject thisObject = new JSONObject();
        try {
            thisObject.put("status", pageService.isPageServiceAvailable());
            thisObject.put("attachments", activityArray);
            thisObject.put("startDate", startDate);
            thisObject.put("endDate", endDate);
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }
        return Response.ok(thisObject.toString()).build();
    }

    @PUT
    @Path("page-attachments")
    @AnonymousAllowed
    @Produces({ MediaType.APPLICATION_JSON })
    public Response setPageAttachmentViews(@FormParam("spaceKey") String spaceKey, @FormParam("pageId") long pageId, @FormParam("attachmentId") long attachmentId, @FormParam("version") int version) {
        boolean status = false;
        try {
            String currentSpaceKey = spaceKey;
            // An empty space key falls back to the page's space. If the page does not resolve, the
            // empty key is passed on unchanged.
            if (StringUtils.isEmpty(spaceKey)) {
                AbstractPage page = pageManager.getAbstractPage(pageId);
                if (page != null) {
                    currentSpaceKey = page.getSpaceKey();
                }
            }

            // The view is stored only when the service accepts this attachment view at the current
            // time and the space is tracked. status is true whenever no exception occurs, even
            // when the view was not counted.
            if (pageService.shouldAddAttachmentView(attachmentId, DateTime.now().getMillis()) && pageService.shouldTrackPageActivity(currentSpaceKey)) {
                pageService.addAttachmentActivity(currentSpaceKey, pageId, attachmentId, version);
            }
            status = true;
        } catch (Exception ex) {
            // Swallow
        }

        JSONObject thisObject = new JSONObject();
        try {
            thisObject.put("status", status);
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }

        return Response.ok(thisObject.toString()).build();
    }

    /**
     * Get attachment's viewers
     * 
     * @param attachmentId, attachment id
     * @param startDate, start date
     * @param endDate, end date
     * @param sortKey
     * @param sortOrder
     * @return list of views
     */
    @GET
    @Path("attachment-viewers")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getAttachmentViewers(
            @QueryParam("attachmentId") long attachmentId,
            @QueryParam("startDate") @DefaultValue("") String startDate,
            @QueryParam("endDate") @DefaultValue("") String endDate,
            @QueryParam("sortKey") @DefaultValue("") final String sortKey,
            @QueryParam("sortOrder") @DefaultValue("") final String sortOrder
            ) {
        boolean status = false;

        JSONArray activityArray = new JSONArray();
        try {
            // The service applies the attachment and date filters. A failure is logged and leaves
            // the viewers array empty.
            List<AttachmentActivityModel> attachmentActivityModels = pageService.getAttachmentViewers(attachmentId, startDate, endDate);
            for (AttachmentActivityModel attachmentActivityModel : attachmentActivityModels) {
                activityArray.put(attachmentActivityModel.toJson());
            }
        } catch (Exception e) {
            status = false;
            LOG.error(e.getMessage());
        }

        JSONObject thisObject = new JSONObject();
        try {
            thisObject.put("status", pageService.isPageServiceAvailable());
            thisObject.put("viewers", activityArray);
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }

        return Response.ok(thisObject.toString()).build();
    }

    @GET
    @AnonymousAllowed
    @Path("system-activity")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getSystemActivity() {
        JSONObject thisObject = new JSONObject();
        try {
            // Anonymous callers receive the result of pageService.checkSystemActivity under the
            // key v.
            thisObject.put("v", pageService.checkSystemActivity());
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }

        return Response.ok(thisObject.toString()).build();
    }

    /**
     * Get unique viewed users
     * 
     * @param startDate, start date
     * @param endDate, end date
     * @param pageId, page id
     * @param userName, user name
     * @param code, request code, only multiples of 5 are answered
     * @return list of views
     */
    @GET
    @AnonymousAllowed
    @Path("viewed-users")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getViewedUsers(@QueryParam("startDate") @DefaultValue("") String startDate,
            @QueryParam("endDate") @DefaultValue("") String endDate,
            @QueryParam("pageId") long pageId,
            @QueryParam("userName") @DefaultValue("") String userName,
            @QueryParam("code") long code
            ) {

        JSONArray activityArray = new JSONArray();
        try {
            // Both the viewer-visibility check and the multiple-of-5 code rule must pass. For
            // example, code 15 with access returns users, while code 4 returns an empty list.
            // Exceptions are swallowed and also give an empty list.
            if (canSeePageViewers(pageId) && code > 0 && code % 5 == 0) {
                List<UserStatisticsModel> activityModels = pageService.getViewedUsers(startDate, endDate, pageId, userName);
                for (UserStatisticsModel activityModel : activityModels) {
                    activityArray.put(activityModel.toViewedUserJson());
                }
            }
        } catch (Exception e) {

        }

        JSONObject thisObject = new JSONObject();
        try {
            thisObject.put("status", pageService.isPageServiceAvailable());
            thisObject.put("users", activityArray);
        } catch (JSONException e) {
            LOG.error("Unable to create a JSON object based on this object", e);
        }
        return Response.ok(thisObject.toString()).build();
    }

    private InputStream createInputStream(String input) {
        // A U+FEFF byte order mark is prepended so spreadsheet programs read the file as UTF-8.
        // Every Java platform must support UTF-8, so the fallback to the default charset is not
        // expected to run.
        input = "\uFEFF" + input;
        InputStream is;
        try {
            is = new ByteArrayInputStream(input.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            is = new ByteArrayInputStream(input.getBytes());
        }

        return is;
    }

    /**
     * The whole workbook is built in memory when this is called, and writing is deferred until the
     * response is streamed. Cells are typed by value: String, Long and Integer as given, and Date
     * with an "m/d/yy h:mm" style. Any other type, or null, leaves the cell blank.
     */
    private StreamingOutput exportExcelContent(final List<List<Object>> workbookData, String sheetName) {
        final XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet(sheetName);

        CellStyle cellStyle = workbook.createCellStyle();
        CreationHelper createHelper = workbook.getCreationHelper();
        cellStyle.setDataFormat(createHelper.createDataFormat().getFormat("m/d/yy h:mm"));

        int rowNum = 0;
        for (List<Object> workbookRow : workbookData) {
            XSSFRow row = sheet.createRow(rowNum++);

            int colNum = 0;
            for (Object field : workbookRow) {
                Cell cell = row.createCell(colNum++);
                if (field instanceof String) {
                    cell.setCellValue((String) field);
                } else if (field instanceof Long) {
                    cell.setCellValue((Long) field);
                } else if (field instanceof Date) {
                    cell.setCellValue((Date) field);
                    cell.setCellStyle(cellStyle);
                } else if (field instanceof Integer) {
                    cell.setCellValue((Integer) field);
                }
            }
        }

        // The anonymous StreamingOutput captures the finished workbook. Any error while writing is
        // wrapped in WebApplicationException.
        return new StreamingOutput() {
            public void write(OutputStream output) throws IOException, WebApplicationException {
                try {
                    workbook.write(output);
                } catch (Exception e) {
                    throw new WebApplicationException(e);
                }
            }
        };
    }

    /**
     * Admins, space admins when allowed, signed-in users when page views and their details are
     * shown to all, and users with statistics permission may see who viewed the page.
     */
    private boolean canSeePageViewers(long pageId) {
        if (pageService.isAdministrator()) {
            return true;
        }
        PageSettingModel pageSettingModel = settingService.getPageSetting();
        // && binds tighter than ||. The first test therefore passes for a space admin when
        // allowSpaceAdmin is on, or for any signed-in user when both show settings are on.
        // Statistics permission is checked only if neither holds.
        boolean canSee = pageSettingModel.isAllowSpaceAdmin() && isSpaceAdmin(pageId)
                || (AuthenticatedUserThreadLocal.get() != null && pageSettingModel.isShowPageView() && pageSettingModel.isShowPageViewDetail());
        if (!canSee) {
            canSee = pageService.hasViewingStatisticsPermission(pageSettingModel);
        }
        return canSee;
    }

    /**
     * Being a space admin means holding SETSPACEPERMISSIONS on the page's space. An anonymous
     * caller passes a null user to the check. A missing page or any exception gives false.
     */
    private boolean isSpaceAdmin(long pageId) {
        try {
            AbstractPage page = pageManager.getAbstractPage(pageId);
            if (page == null) {
                return false;
            } else {
                return spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", page.getSpace(), AuthenticatedUserThreadLocal.get());
            }
        } catch (Exception ex) {
            return false;
        }
    }

    private boolean isSpaceAdmin(Space space) {
        try {
            return spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", space, AuthenticatedUserThreadLocal.get());
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Checks VIEWSPACE for the current user. isHavePermission uses it only for users who also hold
     * statistics permission. An exception gives false.
     */
    private boolean hasViewSpacePermission(Space space) {
        try {
            return spacePermissionManager.hasPermission("VIEWSPACE", space, AuthenticatedUserThreadLocal.get());
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Ascending numeric order: -1, 0 or 1. getPageStatistics reverses the sorted list for
     * descending order.
     */
    private int CompareNumber(long l1, long l2) {
        if (l1 > l2) {
            return 1;
        } else if (l1 == l2) {
            return 0;
        }
        return -1;
    }

    private int CompareString(String s1, String s2) {
        return s1.compareToIgnoreCase(s2);
    }

    private String getDateFormat() {
        // This pattern is used when the site's date-time format cannot be read.
        String dateFormat = "MM-dd-yyyy HH:mm:ss";

        try {
            dateFormat = formatSettingsManager.getDateTimeFormat();
        } catch (Exception ex) {

        }

        return dateFormat;
    }

    private String getCsvDateFormat() {
        // Commas are removed because CSV fields are not quoted. For example, a pattern "MMM dd,
        // yyyy" becomes "MMM dd yyyy".
        return getDateFormat().replace(",", "");
    }
}
