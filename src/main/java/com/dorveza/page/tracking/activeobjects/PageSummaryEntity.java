/*
 * Active Objects entity for the page_summary table, holding page, blog and comment totals next to
 * a space key and a page id. No index is declared on any column, and the ID is generated on
 * insert.
 */
package com.dorveza.page.tracking.activeobjects;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("page_summary")
public interface PageSummaryEntity extends RawEntity<Long>  {
	@AutoIncrement
	@NotNull
	@PrimaryKey("ID")
	public long getID();

	public String getSpaceKey();
	public void setSpaceKey(String spaceKey);

	public long getTotalPage();
	public void setTotalPage(long totalPage);

	public long getTotalBlog();
	public void setTotalBlog(long totalBlog);

	public long getPageId();
	public void setPageId(long pageId);

	public long getTotalComment();
	public void setTotalComment(long totalComment);
}
