/*
 * Holds one location record for a page: page and space ids, a view total, country, region and city
 * codes and names, and latitude and longitude stored as strings. Both constructors send every
 * value through the setters, so no string field is ever null, and an empty latitude or longitude
 * is replaced by a fixed fallback coordinate. getLocationKey builds a lowercase key from the two
 * codes, and toJson writes only the id, the coordinates parsed to floats and the view total.
 */
package com.dorveza.page.tracking.model;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PageLocationModel {

	private long id;

	private long pageId;
	private long totalView;
	private String spaceKey;
	private String countryCode;
	private String countryName;
	private String regionCode;
	private String regionName;
	private String city;
	private String latitude;
	private String longitude;

	public PageLocationModel() {
		// Passing empty strings leaves every text field as "", except latitude and longitude,
		// which their setters replace with the fallback values.
		this(0,0,0,"","","","","","","","");
	}

	public PageLocationModel(
		long id,
		long pageId,
		long totalView,
		String spaceKey,
		String countryCode,
		String countryName,
		String regionCode,
		String regionName,
		String city,
		String latitude,
		String longitude
	) {
		// Assigning through the setters rather than the fields applies their null and empty
		// handling to constructor arguments too.
		setId(id);
		setPageId(pageId);
		setTotalView(totalView);
		setSpaceKey(spaceKey);
		setCountryCode(countryCode);
		setCountryName(countryName);
		setRegionCode(regionCode);
		setRegionName(regionName);
		setCity(city);
		setLatitude(latitude);
		setLongitude(longitude);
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

	public long getTotalView() {
		return totalView;
	}

	public void setTotalView(long totalView) {
		this.totalView = totalView;
	}

	/**
	 * Cannot hit a null here because every string setter turns null into "". Example: country code
	 * "US" and region code "CA" give "us_ca"; with both codes empty the key is just "_".
	 */
	public String getLocationKey() {
		return countryCode.toLowerCase() + "_" + regionCode.toLowerCase();
	}
	public String getSpaceKey() {
		return spaceKey;
	}

	public void setSpaceKey(String spaceKey) {
		if (StringUtils.isEmpty(spaceKey)) {
			spaceKey = "";
		}
		this.spaceKey = spaceKey;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		if (StringUtils.isEmpty(countryCode)) {
			countryCode = "";
		}
		this.countryCode = countryCode;
	}

	public String getCountryName() {
		return countryName;
	}

	public void setCountryName(String countryName) {
		if (StringUtils.isEmpty(countryName)) {
			countryName = "";
		}
		this.countryName = countryName;
	}

	public String getRegionCode() {
		return regionCode;
	}

	public void setRegionCode(String regionCode) {
		if (StringUtils.isEmpty(regionCode)) {
			regionCode = "";
		}
		this.regionCode = regionCode;
	}

	public String getRegionName() {
		return regionName;
	}

	public void setRegionName(String regionName) {
		if (StringUtils.isEmpty(regionName)) {
			regionName = "";
		}
		this.regionName = regionName;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		if (StringUtils.isEmpty(city)) {
			city = "";
		}
		this.city = city;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		if (StringUtils.isEmpty(latitude)) {
			// Default latitude
			latitude = "38.566024";
		}
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		if (StringUtils.isEmpty(longitude)) {
			// Default longitude
			longitude = "-102.120793";
		}
		this.longitude = longitude;
	}

	/**
	 * Convert object to json
	 *
	 * @return JSON object
	 */
	public JSONObject toJson() {

		JSONObject thisObject = new JSONObject();
		try {
			thisObject.put("id", getId());
			// The coordinate strings must hold decimal numbers, because Float.parseFloat throws
			// NumberFormatException on anything else and the handler below only catches
			// JSONException.
			thisObject.put("latitude", Float.parseFloat(getLatitude()));
			thisObject.put("longitude", Float.parseFloat(getLongitude()));
			thisObject.put("totalView", getTotalView());

		} catch (JSONException e) {
		}

		return thisObject;
	}

}
