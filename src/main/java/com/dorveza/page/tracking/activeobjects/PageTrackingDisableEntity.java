/*
 * Active Objects entity for page_disable, a set of page ids; extending Entity gives it the
 * library's generated int ID.
 */
package com.dorveza.page.tracking.activeobjects;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Preload
@Table(value = "page_disable")
public interface PageTrackingDisableEntity extends Entity{
	
	@Indexed
	long getPageId();
	void setPageId(long id);
}
