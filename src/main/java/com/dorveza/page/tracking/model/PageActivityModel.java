/*
 * Plain holder for one page activity record, used to carry row values and to render them as JSON.
 * Setters normalise input: null strings become empty and user id and space key are trimmed. A
 * last-viewed value of zero falls back to the action date, which only works if the action date has
 * already been set.
 */
package com.dorveza.page.tracking.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PageActivityModel {
	
	private long id = 0;
	private long pageId = 0;
	private String userId = "";
	private long commentId = 0;
	private int action = 0;
	private long actionDate = 0;
	private String spaceKey = "";
	private int pageVersion;
	private long lastViewed;
	private long timesViewed;
	
	public PageActivityModel() { }
	
	/**
	 * The parameter order here differs from the setter calls inside; the calls set the action date
	 * before the last-viewed value so the zero fallback can see it.
	 */
	public PageActivityModel(long id, long pageId, int pageVersion, String userId, long commentId, int action, long actionDate, long lastViewed, long timesViewed, String spaceKey){
		this.setId(id);
		this.setPageId(pageId);
		this.setUserId(userId);
		this.setAction(action);
		this.setActionDate(actionDate);
		this.setCommentId(commentId);
		this.setSpaceKey(spaceKey);
		this.setPageVersion(pageVersion);
		// With actionDate 5000 and lastViewed 0, lastViewed ends as 5000; if actionDate were set
		// afterwards it would stay 0.
		this.setLastViewed(lastViewed);
		this.setTimesViewed(timesViewed);
	}
	
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getPageId() {
		return pageId;
	}
	public void setPageId(long pageId) {
		this.pageId = pageId;
	}
	
	public long getCommentId() {
		return commentId;
	}

	public void setCommentId(long commentId) {
		this.commentId = commentId;
	}
	
	/**
	 * Null is replaced and trimmed again here as well, so the result is never null even if the
	 * field was changed by other means.
	 */
	public String getUserId() {
		if(userId == null)
			userId = "";
		return userId.trim();
	}
	public void setUserId(String userId) {
		if(userId == null)
			userId = "";
		this.userId = userId.trim();
	}
	
	public int getAction() {
		return action;
	}
	public void setAction(int action) {
		this.action = action;
	}
	
	public long getActionDate() {
		return actionDate;
	}
	public void setActionDate(long actionDate) {
		this.actionDate = actionDate;
	}
	
	public String getSpaceKey() {
		if(spaceKey == null)
			spaceKey = "";
		return spaceKey;
	}
	/**
	 * The setter trims but the getter does not, so only values passed through this setter are
	 * trimmed.
	 */
	public void setSpaceKey(String spaceKey) {
		if(spaceKey == null)
			spaceKey = "";
		this.spaceKey = spaceKey.trim();
	}
	
	public int getPageVersion() {
		return pageVersion;
	}
	
	public void setPageVersion(int pageVersion) {
		this.pageVersion = pageVersion;
	}

	public long getLastViewed() {
		return lastViewed;
	}

	/**
	 * Zero means "not recorded" and copies the current action date, which is 0 on a fresh
	 * instance.
	 */
	public void setLastViewed(long lastViewed) {
		if(lastViewed == 0){
			lastViewed = this.getActionDate();
		}
		this.lastViewed = lastViewed;
	}

	public long getTimesViewed() {
		return timesViewed;
	}

	public void setTimesViewed(long timesViewed) {
		this.timesViewed = timesViewed;
	}
	
	/**
	 * Only id, pageId, userId, actionDate, lastViewed and action are written; commentId, spaceKey,
	 * pageVersion and timesViewed are left out. A JSONException is swallowed, so a partly filled
	 * object may be returned.
	 */
	public JSONObject toJson(){
		JSONObject pageViewObj = new JSONObject();
		
		try {
			pageViewObj.put("id", this.getId());
			pageViewObj.put("pageId", this.getPageId());
			pageViewObj.put("userId", this.getUserId());
			pageViewObj.put("actionDate", this.getActionDate());
			pageViewObj.put("lastViewed", this.getLastViewed());
			pageViewObj.put("action", this.getAction());
		} catch (JSONException e) {
			//Skip
		}
		return pageViewObj;
	}
}
