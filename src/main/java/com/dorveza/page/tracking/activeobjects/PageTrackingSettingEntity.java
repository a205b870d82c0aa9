/*
 * Active Objects entity for the page_setting table holding the plugin's settings: boolean switches
 * plus free-form text for tracked spaces, API settings, and allowed users and groups. The text
 * fields have no declared format here, so their encoding is decided by whatever code writes and
 * reads them.
 */
package com.dorveza.page.tracking.activeobjects;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table(value = "page_setting")
public interface PageTrackingSettingEntity extends RawEntity<Integer>{

	/**
	 * There is no auto-increment, so the caller must supply the ID value when creating the row;
	 * setID exists for that.
	 */
	@PrimaryKey
	@NotNull
	int getID();
	void setID(int ID);
	
	boolean isAllowSpaceAdmin();
	void setAllowSpaceAdmin(boolean allowSpaceAdmin);
	
	boolean isShowPageView();
	void setShowPageView(boolean showPageView);
	
	boolean isShowPageViewDetail();
	void setShowPageViewDetail(boolean showPageViewDetail);
	
	boolean isDisableTrackingUserName();
	void setDisableTrackingUserName(boolean disableTrackingUserName);
	
	boolean isTrackAllSpaces();
	void setTrackAllSpaces(boolean trackAllSpaces);
	
	@StringLength(-1)
	String getTrackedSpaces();
	void setTrackedSpaces(String trackedSpaces);

	@StringLength(255)
	String getGoogleApiKey();
	void setGoogleApiKey(String googleApiKey);
	
	@StringLength(-1)
	String getIpGeolocationApi();
	void setIpGeolocationApi(String ipGeolocationApi);
	
	@StringLength(-1)
	String getAccessUsers();
	void setAccessUsers(String users);
	
	@StringLength(-1)
	String getAccessGroups();
	void setAccessGroups(String groups);
}
