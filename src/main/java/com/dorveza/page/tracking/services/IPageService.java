/*
 * Declares the transactional service behind page tracking. It adds and deletes activity rows for
 * pages, blog posts, comments and attachment views, and queries them by space, page, user and date
 * range. It also covers page view counts and summaries, permission checks, and clearing cached
 * counts and display conditions. PageEventListener drives the write side from Confluence content
 * events and asks shouldTrackPageActivity for the space before each add.
 */
package com.dorveza.page.tracking.services;

import com.atlassian.activeobjects.tx.Transactional;
import com.dorveza.page.tracking.model.AttachmentActivityModel;
import com.dorveza.page.tracking.model.PageActivityModel;
import com.dorveza.page.tracking.model.PageDateGroupModel;
import com.dorveza.page.tracking.model.PageSettingModel;
import com.dorveza.page.tracking.model.PageViewModel;
import com.dorveza.page.tracking.model.UserStatisticsModel;

import java.util.List;

import org.json.JSONObject;

@Transactional
public interface IPageService
{
    public boolean isPageServiceAvailable();
    public void addPageActivity(PageActivityModel model);
    public void updatePageViewActivity(PageActivityModel model);    
    public void deletePageActivity(long pageId);
    public void addCommentActivity(PageActivityModel model);
    public void deleteCommentActivity(long commentId);
    public boolean updatePageActivities(List<PageActivityModel> models);
    public List<UserStatisticsModel> getPageActivities(String spaceKey, String startDate, String endDate);
    public List<UserStatisticsModel> getViewedUsers(String startDate, String endDate, long pageId, String userName);    
    public boolean setPageViews(long pageId);
    public boolean isAdministrator();
    public boolean hasViewingStatisticsPermission(PageSettingModel pageSettingModel);
    public void addPageViewActivity(long pageId, int pageVersion, String spaceKey);
    /**
     * PageEventListener always passes 0 as pageId, after a page or blog post is created, removed,
     * trashed or restored.
     */
    public void updatePageSummary(String spaceKey, long pageId);
    public List<PageViewModel> getPageViewData(String spaceKey, int type);
    public List<PageDateGroupModel> getUniquePageActivities(String spaceKey, long pageId, String startDate, String endDate);
    public void addAttachmentActivity(String spaceKey, long pageId, long attachmentId, int version);
    /**
     * PageEventListener passes the current time in epoch milliseconds and adds no attachment view
     * when this returns false.
     */
    public boolean shouldAddAttachmentView(long attachmentId, long currentTime);
    public void deleteAttachmentActivity(long attachmentId);
    public List<AttachmentActivityModel> getPageAttachmentActivities(long pageId, String startDate, String endDate);
    public List<AttachmentActivityModel> getAttachmentViewers(long attachmentId, String startDate, String endDate);
    /**
     * Checked only before adds; the listener deletes activity and refreshes summaries without
     * asking it.
     */
    public boolean shouldTrackPageActivity(String spaceKey);
    public boolean checkSystemActivity();
    public long countPageView(long pageId);
    public JSONObject updatePageViewCount(long pageId);
    public boolean shouldDisplayPageViewStatisticsCondition();
    public void clearPageViewStatisticsConditionCache();
    public void resetPageViewCountOnCache(long pageId);
    public void clearPageViewCountCache();
}
