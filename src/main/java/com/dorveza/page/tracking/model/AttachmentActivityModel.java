package com.dorveza.page.tracking.model;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries two sets of data: activity fields from the first constructor, and display fields from
 * the second. toJson writes only the display fields plus attachmentId, spaceKey and version.
 */
public class AttachmentActivityModel {
	
	private long pageId;
	private long attachmentId;
	private String userId;
	private int action;
	private long actionDate;
	private String spaceKey;
	private int version;
	
	private String fileExtension;
	
	public AttachmentActivityModel(){
		
	}
	
	/**
	 * The field initializers declared below run before this body, so the display strings start as
	 * "", and id and views start as 0.
	 */
	public AttachmentActivityModel(long pageId, long attachmentId, int version, String userId, int action, long actionDate, long lastViewed, String spaceKey){
		this.setPageId(pageId);
		this.setAttachmentId(attachmentId);
		this.setUserId(userId);
		this.setAction(action);
		this.setActionDate(actionDate);
		this.setLastViewed(lastViewed);
		this.setSpaceKey(spaceKey);
		this.setVersion(version);
	}
	
	private long id = 0L;
	private String name = "";
	private long lastViewed;
	private long views;
	private String creatorName = "";
	private String creatorFullName = "";
	private String creatorAvatar = "";
	private String downloadPath = "";
	private String fileSize = "";
	
	/**
	 * pageId, userId, action, actionDate and version are left at 0 or null here, so toJson reports
	 * version 0.
	 */
	public AttachmentActivityModel(long id, long attachmentId, String name, long lastViewed, long views, String creatorName, String creatorFullName, 
					String creatorAvatar, String downloadPath, String fileSize, String spaceKey){
		this.setId(id);
		this.setName(name);
		this.setLastViewed(lastViewed);
		this.setViews(views);
		this.setCreatorName(creatorName);
		this.setCreatorFullName(creatorFullName);
		this.setCreatorAvatar(creatorAvatar);
		this.setDownloadPath(downloadPath);
		this.setFileSize(fileSize);
		this.setAttachmentId(attachmentId);
		this.setSpaceKey(spaceKey);
	}
	
	/**
	 * String getters turn null into "", but getSpaceKey does not. If spaceKey was never set, it is
	 * null and org.json omits the key.
	 */
	public JSONObject toJson(){
		JSONObject attachmentObj = new JSONObject();
		
		// Month-day-year with a 24-hour clock, rendered in the JVM's default time zone, so output
		// shifts with the server zone.
		DateTimeFormatter formatter = DateTimeFormat.forPattern("MM-dd-yyyy HH:mm:ss");
		DateTime date = new DateTime(this.getLastViewed());
		
		try {
			attachmentObj.put("id", this.getId());
			attachmentObj.put("name", this.getName());
			String lastViewedStr = "";
			// Zero or negative means never viewed and is written as "" instead of an epoch
			// timestamp.
			if(this.getLastViewed() > 0) {
				lastViewedStr = date.toString(formatter);
			}
			attachmentObj.put("lastViewed", lastViewedStr);
			attachmentObj.put("views", this.getViews());
			attachmentObj.put("creatorName", this.getCreatorName());
			attachmentObj.put("creatorFullName", this.getCreatorFullName());
			attachmentObj.put("creatorAvatar", this.getCreatorAvatar());
			attachmentObj.put("downloadPath", this.getDownloadPath());
			attachmentObj.put("fileSize", this.getFileSize());
			attachmentObj.put("attachmentId", this.getAttachmentId());
			attachmentObj.put("spaceKey", this.getSpaceKey());
			attachmentObj.put("version", this.getVersion());
		} catch (JSONException e) {
			//Skip
		}
		return attachmentObj;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		// Guards null in case the field is changed directly, so callers always get a string.
		if(name == null)
			name = "";
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		if(name == null)
			name = "";
		this.name = name;
	}

	/**
	 * @return the lastViewed
	 */
	public long getLastViewed() {
		return lastViewed;
	}

	/**
	 * @param lastViewed the lastViewed to set
	 */
	public void setLastViewed(long lastViewed) {
		this.lastViewed = lastViewed;
	}

	/**
	 * @return the views
	 */
	public long getViews() {
		return views;
	}

	/**
	 * @param views the views to set
	 */
	public void setViews(long views) {
		this.views = views;
	}

	/**
	 * @return the creatorName
	 */
	public String getCreatorName() {
		if(creatorName == null)
			creatorName = "";
		return creatorName;
	}

	/**
	 * @param creatorName the creatorName to set
	 */
	public void setCreatorName(String creatorName) {
		if(creatorName == null)
			creatorName = "";
		this.creatorName = creatorName;
	}

	/**
	 * @return the creatorFullName
	 */
	public String getCreatorFullName() {
		if(creatorFullName == null)
			creatorFullName = "";
		return creatorFullName;
	}

	/**
	 * @param creatorFullName the creatorFullName to set
	 */
	public void setCreatorFullName(String creatorFullName) {
		if(creatorFullName == null)
			creatorFullName = "";
		this.creatorFullName = creatorFullName;
	}

	/**
	 * @return the creatorAvatar
	 */
	public String getCreatorAvatar() {
		if(creatorAvatar == null)
			creatorAvatar = "";
		return creatorAvatar;
	}

	/**
	 * @param creatorAvatar the creatorAvatar to set
	 */
	public void setCreatorAvatar(String creatorAvatar) {
		if(creatorAvatar == null)
			creatorAvatar = "";
		this.creatorAvatar = creatorAvatar;
	}

	/**
	 * @return the downloadPath
	 */
	public String getDownloadPath() {
		if(downloadPath == null)
			downloadPath = "";
		return downloadPath;
	}

	/**
	 * @param downloadPath the downloadPath to set
	 */
	public void setDownloadPath(String downloadPath) {
		if(downloadPath == null)
			downloadPath = "";
		this.downloadPath = downloadPath;
	}

	/**
	 * @return the fileSize
	 */
	public String getFileSize() {
		if(fileSize == null)
			fileSize = "";
		return fileSize;
	}

	/**
	 * @param fileSize the fileSize to set
	 */
	public void setFileSize(String fileSize) {
		if(fileSize == null)
			fileSize = "";
		this.fileSize = fileSize;
	}

	/**
	 * @return the pageId
	 */
	public long getPageId() {
		return pageId;
	}

	/**
	 * @param pageId the pageId to set
	 */
	public void setPageId(long pageId) {
		this.pageId = pageId;
	}

	/**
	 * @return the attachmentId
	 */
	public long getAttachmentId() {
		return attachmentId;
	}

	/**
	 * @param attachmentId the attachmentId to set
	 */
	public void setAttachmentId(long attachmentId) {
		this.attachmentId = attachmentId;
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		// Returned as set, null included. Neither accessor normalizes it.
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return the action
	 */
	public int getAction() {
		return action;
	}

	/**
	 * @param action the action to set
	 */
	public void setAction(int action) {
		this.action = action;
	}

	/**
	 * @return the actionDate
	 */
	public long getActionDate() {
		return actionDate;
	}

	/**
	 * @param actionDate the actionDate to set
	 */
	public void setActionDate(long actionDate) {
		this.actionDate = actionDate;
	}

	/**
	 * @return the spaceKey
	 */
	public String getSpaceKey() {
		return spaceKey;
	}

	/**
	 * @param spaceKey the spaceKey to set
	 */
	public void setSpaceKey(String spaceKey) {
		// Only the setter maps null to "". Until it is called, spaceKey stays null.
		if(spaceKey == null)
			spaceKey = "";
		this.spaceKey = spaceKey;
	}

	/**
	 * @return the version
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * @return the fileExtension
	 */
	public String getFileExtension() {
		// The getter maps null to "" even though the setter accepts null.
		if(fileExtension == null)
			fileExtension = "";
		return fileExtension;
	}

	/**
	 * @param fileExtension the fileExtension to set
	 */
	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}
}
