/*
 * Pairs a view date in epoch milliseconds with a view count and renders them as {"view": n,
 * "date": "yyyy-MM-dd"}.
 */
package com.dorveza.page.tracking.model;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class PageDateModel {
	
	private long viewDate;
	private long view;
	
	public PageDateModel(){
		
	}
	
	public PageDateModel(long viewDate, long view){
		this.setViewDate(viewDate);
		this.setView(view);
	}

	public long getViewDate() {
		return viewDate;
	}

	public void setViewDate(long viewDate) {
		this.viewDate = viewDate;
	}

	public long getView() {
		return view;
	}

	public void setView(long view) {
		this.view = view;
	}
	
	public JSONObject toJson(){
		JSONObject pageViewObj = new JSONObject();
		
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
		// Joda's DateTime(long) uses the JVM default time zone, so the same millisecond value can
		// print as different calendar days on servers in different zones.
		DateTime date = new DateTime(this.getViewDate());
		
		try {
			pageViewObj.put("view", this.getView());
			pageViewObj.put("date", date.toString(formatter));
		} catch (JSONException e) {
			//Skip
		}
		return pageViewObj;
	}
}
