/*
 * Groups daily view entries under one page id and renders them as JSON of the form {"pageId": id,
 * "dates": [...]}. Each element of "dates" comes from the entry's own toJson, in list order.
 */
package com.dorveza.page.tracking.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageDateGroupModel {
	private long pageId;
	private List<PageDateModel> pageDateModels;
	
	public long getPageId() {
		return pageId;
	}
	
	public void setPageId(long pageId) {
		this.pageId = pageId;
	}
	
	/**
	 * Created lazily, so callers always get a list even after setPageDateModels(null); the
	 * returned list is the live one.
	 */
	public List<PageDateModel> getPageDateModels() {
		if(pageDateModels == null)
			pageDateModels = new ArrayList<PageDateModel>();
		return pageDateModels;
	}
	
	public void setPageDateModels(List<PageDateModel> pageDateModels) {
		this.pageDateModels = pageDateModels;
	}
	
	/**
	 * Appends rather than replaces; null entries are ignored.
	 */
	public void setPageDateModel(PageDateModel pageDateModel){
		if(pageDateModel != null){
			this.getPageDateModels().add(pageDateModel);
		}
	}
	
	public JSONObject toJson(){
		JSONObject groupObj = new JSONObject();
		
		JSONArray arr = new JSONArray();
		for(PageDateModel pageViewModel : this.getPageDateModels()){
			arr.put(pageViewModel.toJson());
		}
		
		try {
			groupObj.put("pageId", this.getPageId());
			groupObj.put("dates", arr);
		} catch (JSONException e) {
			//Skip
		}
		return groupObj;
	}
	
}
