/*
 * Active Objects entity for the page_activity table, one row per action by a user on a page,
 * optionally linked to a comment id, with page version and view counters. The indexes cover
 * lookups by page, by comment, and by action plus date, with or without the page id appended.
 */
package com.dorveza.page.tracking.activeobjects;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Indexes({
	@Index(name = "pageid", methodNames = {"getPageId"}), 
	@Index(name = "commentid", methodNames = {"getCommentId"}),
	@Index(name = "all", methodNames = {"getAction", "getActionDate"}),
	@Index(name = "page", methodNames = {"getAction", "getActionDate", "getPageId"}) 
})
@Preload
@Table(value = "page_activity")
public interface PageActivityEntity extends RawEntity<Long>{

	// The key is generated on insert; there is no setter.
	@AutoIncrement
	@NotNull
	@PrimaryKey("ID")
	public long getID();

	public long getPageId();
	public void setPageId(long pageId);

	public String getUserId();
	public void setUserId(String userId);

	public long getCommentId();
	public void setCommentId(long commentId);

	public int getAction();
	public void setAction(int action);

	public long getActionDate();
	public void setActionDate(long actionDate);
	
	public String getSpaceKey();
	public void setSpaceKey(String spaceKey);
	
	public int getPageVersion();
	public void setPageVersion(int pageVersion);
	
	public long getLastViewed();
	public void setLastViewed(long lastViewed);
	
	public long getTimesViewed();
	public void setTimesViewed(long timesViewed);
}
