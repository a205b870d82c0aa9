/*
 * Holds per-user activity counts, with creations, updates, comments and views, along with identity
 * and avatar strings, and renders them as JSON. toJson gives the full set of counts, and
 * toViewedUserJson gives a view-focused record that adds the page id. Strings start as "", but
 * only setUserId guards against null. getFullName and getViewerAvatar replace null lazily on read.
 * setLastViewed depends on actionDate, so setActionDate must be called first for its fallback to
 * work.
 */
package com.dorveza.page.tracking.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStatisticsModel {
    /**
     * Initialised to "" so that the no-arg constructor yields empty strings rather than nulls.
     */
    private String userId = "";
    private String userName = "";
    private String fullName = "";
    private String viewerAvatar = "";

    private long createdCount = 0;
    private long updatedCount = 0;
    private long commentedCount = 0;
    private long viewCount = 0;
    private long pageId = 0;

    /**
     * Not covered by either JSON method; kept only for callers that read it directly.
     */
    private int pageVersion;
    private long actionDate;
    private long lastViewed;

    public UserStatisticsModel() {

    }

    /**
     * Fills only identity, avatar and the four counts. pageId, pageVersion, actionDate and
     * lastViewed keep their defaults of 0.
     */
    public UserStatisticsModel(String userId, String userName, String fullName, String viewerAvatar, long createdCount, long updatedCount, long commentedCount, long viewCount) {
        this.setUserId(userId);
        this.setUserName(userName);
        this.setFullName(fullName);
        this.setCreatedCount(createdCount);
        this.setUpdatedCount(updatedCount);
        this.setCommentedCount(commentedCount);
        this.setViewCount(viewCount);
        this.setViewerAvatar(viewerAvatar);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        if (userId == null)
            userId = "";
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Unlike setUserId, this keeps a null argument as null, so getUserName can return null.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Writes "" back into the field when it is null, so JSON output gets an empty string instead.
     */
    public String getFullName() {
        if (fullName == null)
            fullName = "";
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getViewerAvatar() {
        if (viewerAvatar == null)
            viewerAvatar = "";
        return viewerAvatar;
    }

    public void setViewerAvatar(String viewerAvatar) {
        this.viewerAvatar = viewerAvatar;
    }

    public long getCreatedCount() {
        return createdCount;
    }

    public void setCreatedCount(long createdCount) {
        this.createdCount = createdCount;
    }

    public long getUpdatedCount() {
        return updatedCount;
    }

    public void setUpdatedCount(long updatedCount) {
        this.updatedCount = updatedCount;
    }

    public long getCommentedCount() {
        return commentedCount;
    }

    public void setCommentedCount(long commentedCount) {
        this.commentedCount = commentedCount;
    }

    public long getViewCount() {
        return viewCount;
    }

    public void setViewCount(long viewCount) {
        this.viewCount = viewCount;
    }

    public long getPageId() {
        return pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public int getPageVersion() {
        return pageVersion;
    }

    public void setPageVersion(int pageVersion) {
        this.pageVersion = pageVersion;
    }

    public long getActionDate() {
        return actionDate;
    }

    public void setActionDate(long actionDate) {
        this.actionDate = actionDate;
    }

    public long getLastViewed() {
        return lastViewed;
    }

    public void setLastViewed(long lastViewed) {
        // A lastViewed of 0 is treated as "unknown" and replaced by actionDate. For example, with
        // actionDate 1000, setLastViewed(0) stores 1000. If actionDate is still 0, the stored
        // value stays 0.
        if (lastViewed == 0)
            lastViewed = this.getActionDate();
        this.lastViewed = lastViewed;
    }

    /**
     * Any JSONException is swallowed, and the keys written before the failure are returned.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", getUserId());
            jsonObject.put("userName", getUserName());
            jsonObject.put("fullName", getFullName());
            jsonObject.put("createdCount", getCreatedCount());
            jsonObject.put("updatedCount", getUpdatedCount());
            jsonObject.put("commentedCount", getCommentedCount());
            jsonObject.put("viewCount", getViewCount());
            jsonObject.put("viewerAvatar", getViewerAvatar());

        } catch (JSONException e) {

        }
        return jsonObject;
    }

    /**
     * Leaves out the created, updated and commented counts and adds pageId, so it suits per-page
     * viewer lists.
     */
    public JSONObject toViewedUserJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", getUserId());
            jsonObject.put("userName", getUserName());
            jsonObject.put("fullName", getFullName());
            jsonObject.put("viewCount", getViewCount());
            jsonObject.put("viewerAvatar", getViewerAvatar());
            jsonObject.put("pageId", getPageId());
        } catch (JSONException e) {

        }
        return jsonObject;
    }
}
