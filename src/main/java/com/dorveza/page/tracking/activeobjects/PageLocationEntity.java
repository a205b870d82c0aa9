/*
 * Active Objects entity for the page_location table: for a page and a location key it keeps a
 * running total view count plus country, region, city and coordinates. Page id and location key
 * are each indexed on their own, so lookups by either column can use an index. Every text column
 * is capped at 255 characters.
 */
package com.dorveza.page.tracking.activeobjects;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("page_location")
public interface PageLocationEntity extends RawEntity<Long>{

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

	public long getTotalView();
	public void setTotalView(long totalView);

	@Indexed
	@StringLength(255)
	public String getLocationKey();
	public void setLocationKey(String locationKey);

	@StringLength(255)
	public String getCountryCode();
	public void setCountryCode(String countryCode);

	@StringLength(255)
	public String getCountryName();
	public void setCountryName(String countryName);

	@StringLength(255)
	public String getRegionCode();
	public void setRegionCode(String regionCode);

	@StringLength(255)
	public String getRegionName();
	public void setRegionName(String regionName);

	@StringLength(255)
	public String getCity();
	public void setCity(String city);

	/**
	 * Coordinates are kept as text rather than numbers, so any code that needs numeric values must
	 * parse them.
	 */
	@StringLength(255)
	public String getLatitude();
	public void setLatitude(String latitude);

	@StringLength(255)
	public String getLongitude();
	public void setLongitude(String longitude);
}
