/*
 * Active Objects entity for the attachment_activity table, one row per recorded action on an
 * attachment of a page, with action code, date, user, space, version and view counters. Every
 * declared index starts with the page or attachment id, serving lookups by attachment alone, by
 * page and attachment ordered by action date, and by page, attachment and user. @Preload makes the
 * library fetch all columns when rows are loaded.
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
	@Index(name = "attachmentid", methodNames = {"getAttachmentId"}),	
	@Index(name = "actiondate", methodNames = {"getPageId", "getAttachmentId", "getActionDate"}),
	@Index(name = "userid", methodNames = {"getPageId", "getAttachmentId", "getUserId", "getActionDate"})
})
@Preload
@Table(value = "attachment_activity")
public interface AttachmentActivityEntity extends RawEntity<Long>{
	
	// The database generates this key on insert, and no setter is declared, so callers never
	// assign it.
	@AutoIncrement
	@NotNull
	@PrimaryKey("ID")
	long getID();
	
	long getPageId();
	void setPageId(long pageId);
	
	long getAttachmentId();
	void setAttachmentId(long attachmentId);
	
	String getUserId();
	void setUserId(String userId);
	
	int getAction();
	void setAction(int action);
	
	long getActionDate();
	void setActionDate(long actionDate);
	
	String getSpaceKey();
	void setSpaceKey(String spaceKey);
	
	int getVersion();
	void setVersion(int version);
	
	long getLastViewed();
	void setLastViewed(long lastViewed);
	
	long getTimesViewed();
	void setTimesViewed(long timesViewed);
}
