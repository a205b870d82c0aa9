/*
 * Active Objects entity for the page_statistics table, one row per page with space key, last view
 * time, view, comment, page and blog counts, last modified time and a page type code. The
 * composite index on page id then last viewed serves fetching a page's rows ordered or ranged by
 * view time.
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

@Indexes(
		@Index(name = "lastviewed", methodNames = { "getPageId" , "getLastViewed" }))
@Preload
@Table("page_statistics")
public interface PageTrackingStatisticsEntity extends RawEntity<Long>{

	@AutoIncrement
	@NotNull
	@PrimaryKey("ID")
	public long getID();

	@Indexed
	public long getPageId();
	public void setPageId(long pageId);

	@StringLength(255)
	public String getSpaceKey();
	public void setSpaceKey(String spaceKey);

	public long getLastViewed();
	public void setLastViewed(long lastViewed);

	public long getPageViews();
	public void setPageViews(long pageViews);

	public long getPageComments();
	public void setPageComments(long pageComments);

	// The column name comes from the getter, so this maps to PageCount whatever the parameter is
	// called.
	public long getPageCount();
	public void setPageCount(long totalPageCount);

	public long getBlogCount();
	public void setBlogCount(long totalBlogCount);

	public long getLastModified();
	public void setLastModified(long lastModified);

	public int getPageType();
	public void setPageType(int pageType);	
}
