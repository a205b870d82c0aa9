/*
 * Active Objects entity for the page_tracking table, keeping per page and viewer the last view
 * time, view count, page name, URL, space key and version. The viewer index pairs page id with
 * viewer for finding one viewer's row on a page, and the timesviewed index supports ordering by
 * view count. Viewer is required and capped at 255 characters.
 */
package com.dorveza.page.tracking.activeobjects;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Indexes({
	@Index(name = "page", methodNames = {"getPageId"}), 
	@Index(name = "timesviewed", methodNames = {"getTimesViewed"}),
	@Index(name = "viewer", methodNames = {"getPageId", "getViewer"})
})
@Preload
@Table(value = "page_tracking")
public interface PageTrackingEntity extends RawEntity<Long>{

	@AutoIncrement
	@NotNull
	@PrimaryKey("ID")
	public long getID();
	
	// Not null, so every insert must set a viewer.
	@StringLength(255)
	@NotNull
	public String getViewer();
	public void setViewer(String viewer);
	
	@Indexed
	public long getPageId();
	public void setPageId(long pageId);
	
	// A length of -1 maps to an unlimited text column in Active Objects; such columns cannot be
	// indexed, so name and URL are never search keys.
	@StringLength(-1)
	public String getPageName();
	public void setPageName(String pageName);
	
	@StringLength(-1)
	public String getPageUrl();
	public void setPageUrl(String pageUrl);
	
	public long getLastViewed();
	public void setLastViewed(long lastViewed);
	
	public long getTimesViewed();
	public void setTimesViewed(long timesViewed);
	
	@StringLength(255)
	public String getSpaceKey();
	public void setSpaceKey(String spaceKey);
	
	public int getPageVersion();
	public void setPageVersion(int pageVersion);
}
