/*
 * Holds the view and metadata figures for one tracked page, and turns them into JSON objects of
 * three different sizes for output. Most string setters turn null or empty input into "", and the
 * getters for the version and viewer-profile fields do the same lazily, so the JSON builders
 * mostly write empty strings rather than nulls. Timestamps are stored as epoch milliseconds and
 * only formatted when JSON is built. compareTo orders models by view count, most viewed first,
 * with ties broken by page name.
 */
package com.dorveza.page.tracking.model;

import com.atlassian.confluence.pages.AbstractPage;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PageViewModel implements Comparable<PageViewModel> {

	private String viewer;
	private long pageId;
	private String pageName;
	private String pageUrl;
	private long lastViewed;
	private long timesViewed;
	private long pageComments;
	private long pageCount;
	private long blogCount;
	private String spaceName;
	private String spaceKey;
	private long lastModified;
	private long pageCreationDate;
	private long pageLastModificationDate;
	private int totalComment;
	private int totalLike;
	private int pageVersion;
	private String pageVersionDetail;
	private String pageVersionLink;
	private String viewerFullName;
	private String viewerAvatar;
	private String creatorName;
	private String creatorFullName;
	private String lastModifierName;
	private String lastModifierFullName;
	/**
	 * Held only so callers can fetch it again; none of the JSON builders read it.
	 */
	private AbstractPage abstractPage;

	/**
	 * Sets the five core string fields to "" so that their getters return non-null even before any
	 * setter runs; all other reference fields stay null here.
	 */
	public PageViewModel() {
		viewer = "";
		pageName = "";
		pageUrl = "";
		spaceName = "";
		spaceKey = "";
	}

	/**
	 * Routes every argument through its setter so the null and empty rules and the name trimming
	 * apply. The version, profile, creator and modifier fields and abstractPage are not set here.
	 */
	public PageViewModel(String viewer, long pageId, String pageName, String pageUrl, long lastViewed,
			long timesViewed, long pageComments, long pageCount, long blogCount, String spaceName, String spaceKey,
			long lastModified, long pageCreationDate, long pageLastModificationDate, int totalComment, int totalLike) {
		this.setViewer(viewer);
		this.setPageId(pageId);
		this.setPageName(pageName);
		this.setPageUrl(pageUrl);
		this.setLastViewed(lastViewed);
		this.setTimesViewed(timesViewed);
		this.setPageComments(pageComments);
		this.setPageCount(pageCount);
		this.setBlogCount(blogCount);
		this.setSpaceName(spaceName);
		this.setSpaceKey(spaceKey);
		this.setLastModified(lastModified);
		this.setPageCreationDate(pageCreationDate);
		this.setPageLastModificationDate(pageLastModificationDate);
		this.setTotalComment(totalComment);
		this.setTotalLike(totalLike);
	}

	/**
	 * Builds the full JSON record with formatted dates. If put throws a JSONException, it is
	 * swallowed, and the object comes back holding only the keys added before the failure.
	 */
	public JSONObject toJson() {
		JSONObject thisObject = new JSONObject();
		try {
			// A new formatter is created on each call, and it uses the JVM default time zone. For
			// example, 0 millis in a UTC JVM becomes "01-01-1970 00:00:00".
			SimpleDateFormat dateFormatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
			thisObject.put("pageId", pageId);
			thisObject.put("viewer", viewer);
			thisObject.put("pageName", pageName);
			thisObject.put("pageUrl", pageUrl);
			thisObject.put("timesViewed", timesViewed);
			// DateFormat.format(Object) accepts the boxed long as a Number of epoch milliseconds,
			// so no Date object is needed here.
			thisObject.put("lastViewed", dateFormatter.format(lastViewed));
			thisObject.put("spaceKey", spaceKey);
			thisObject.put("spaceName", spaceName);
			thisObject.put("totalComment", pageComments);
			thisObject.put("pageCreationDate", dateFormatter.format(pageCreationDate));
			thisObject.put("pageLastModificationDate", dateFormatter.format(pageLastModificationDate));
			thisObject.put("totalComment", totalComment);
			thisObject.put("totalLike", totalLike);
			thisObject.put("pageVersion", pageVersion);

		} catch (JSONException e) {
		}
		return thisObject;
	}

	/**
	 * Builds a compact record of four keys with no date formatting, so it cannot fail on
	 * timestamps.
	 */
	public JSONObject toSmallJson() {
		JSONObject thisObject = new JSONObject();
		try {
			thisObject.put("pageId", pageId);
			thisObject.put("timesViewed", timesViewed);
			thisObject.put("spaceKey", spaceKey);
			thisObject.put("totalLike", totalLike);

		} catch (JSONException e) {
		}
		return thisObject;
	}

	/**
	 * Reads through the getters rather than the fields, so null version and profile values are
	 * written as "" by the lazy defaults.
	 */
	public JSONObject toPageViewModelJson() {
		JSONObject thisObject = new JSONObject();
		try {
			thisObject.put("pageId", this.getPageId());
			thisObject.put("pageName", this.getPageName());
			thisObject.put("pageUrl", this.getPageUrl());
			thisObject.put("viewer", this.getViewer());
			thisObject.put("timesViewed", this.getTimesViewed());
			thisObject.put("spaceKey", this.getSpaceKey());

			SimpleDateFormat dateFormatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
			Date dateTime = new Date(this.getLastViewed());
			thisObject.put("lastViewed", dateFormatter.format(dateTime));
			thisObject.put("pageVersion", this.getPageVersion());
			thisObject.put("pageVersionDetail", this.getPageVersionDetail());
			thisObject.put("pageVersionLink", this.getPageVersionLink());
			thisObject.put("viewerFullName", this.getViewerFullName());
			thisObject.put("viewerAvatar", this.getViewerAvatar());
		} catch (JSONException e) {
		}
		return thisObject;
	}

	public String getViewer() {
		return viewer;
	}

	public void setViewer(String viewer) {
		// StringUtils.isEmpty is true for both null and "", so either becomes "". Whitespace is
		// kept as given.
		if (StringUtils.isEmpty(viewer))
			viewer = "";
		this.viewer = viewer;
	}

	public long getPageId() {
		return pageId;
	}

	public void setPageId(long pageId) {
		this.pageId = pageId;
	}

	/**
	 * Replaces a null name with "" on first read. This matters because setPageName trims the name
	 * and the field is only null when no constructor or setter has run.
	 */
	public String getPageName() {
		if (pageName == null)
			pageName = "";

		return pageName;
	}

	public void setPageName(String pageName) {
		if (pageName == null)
			pageName = "";
		// The name is trimmed, so " Home " and "Home" compare and serialize the same.
		this.pageName = pageName.trim();
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		if (StringUtils.isEmpty(pageUrl))
			pageUrl = "";
		this.pageUrl = pageUrl;
	}

	public long getLastViewed() {
		return lastViewed;
	}

	public void setLastViewed(long lastViewed) {
		this.lastViewed = lastViewed;
	}

	public long getTimesViewed() {
		return timesViewed;
	}

	public void setTimesViewed(long timesViewed) {
		this.timesViewed = timesViewed;
	}

	public String getSpaceName() {
		return spaceName;
	}

	public void setSpaceName(String spaceName) {
		if (StringUtils.isEmpty(spaceName))
			spaceName = "";
		this.spaceName = spaceName;
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public void setSpaceKey(String spaceKey) {
		if (StringUtils.isEmpty(spaceKey))
			spaceKey = "";
		this.spaceKey = spaceKey;
	}

	/**
	 * Sorts descending by timesViewed, then ascending by case-insensitive name. For example, with
	 * this at 5 views and the other at 3, it returns -1, so this comes first. With both at 4 and
	 * names "beta" and "Alpha", the positive result puts "Alpha" first.
	 */
	public int compareTo(PageViewModel pageViewModel) {
		try {
			if (pageViewModel.timesViewed > this.timesViewed)
				return 1;
			else if (pageViewModel.timesViewed == this.timesViewed) {
				// sub sort by pageName

				String otherPageName = pageViewModel.getPageName();
				if (StringUtils.isEmpty(otherPageName))
					otherPageName = "";

				// Writes "" back into the field on this instance, so comparing can change a null
				// name to empty.
				if (StringUtils.isEmpty(this.pageName))
					this.pageName = "";

				return this.pageName.compareToIgnoreCase(otherPageName);

			} else
				return -1;
		} catch (Exception e) {
		}

		// Reached only when an exception was caught, such as a null argument. That pair is then
		// treated as this-first.
		return -1;
	}

	public long getPageComments() {
		return pageComments;
	}

	public void setPageComments(long pageComments) {
		this.pageComments = pageComments;
	}

	public long getPageCount() {
		return pageCount;
	}

	public void setPageCount(long pageCount) {
		this.pageCount = pageCount;
	}

	public long getBlogCount() {
		return blogCount;
	}

	public void setBlogCount(long blogCount) {
		this.blogCount = blogCount;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public long getPageCreationDate() {
		return pageCreationDate;
	}

	public void setPageCreationDate(long pageCreationDate) {
		this.pageCreationDate = pageCreationDate;
	}

	public long getPageLastModificationDate() {
		return pageLastModificationDate;
	}

	public void setPageLastModificationDate(long pageLastModificationDate) {
		this.pageLastModificationDate = pageLastModificationDate;
	}

	public int getTotalComment() {
		return totalComment;
	}

	public void setTotalComment(int totalComment) {
		this.totalComment = totalComment;
	}

	public int getTotalLike() {
		return totalLike;
	}

	public void setTotalLike(int totalLike) {
		this.totalLike = totalLike;
	}

	public int getPageVersion() {
		return pageVersion;
	}

	public void setPageVersion(int pageVersion) {
		this.pageVersion = pageVersion;
	}

	public String getPageVersionDetail() {
		// Caches "" into the field on first read, so later reads and JSON output see an empty
		// string.
		if (this.pageVersionDetail == null)
			this.pageVersionDetail = "";

		return pageVersionDetail;
	}

	public void setPageVersionDetail(String pageVersionDetail) {

		this.pageVersionDetail = pageVersionDetail;
	}

	public String getPageVersionLink() {
		if (this.pageVersionLink == null)
			this.pageVersionLink = "";

		return pageVersionLink;
	}

	public void setPageVersionLink(String pageVersionLink) {
		this.pageVersionLink = pageVersionLink;
	}

	public String getViewerFullName() {
		if (viewerFullName == null)
			viewerFullName = "";
		return viewerFullName;
	}

	public void setViewerFullName(String viewerFullName) {
		this.viewerFullName = viewerFullName;
	}

	public String getViewerAvatar() {
		if (viewerAvatar == null)
			viewerAvatar = "";
		return viewerAvatar;
	}

	public void setViewerAvatar(String viewerAvatar) {
		this.viewerAvatar = viewerAvatar;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public String getCreatorFullName() {
		return creatorFullName;
	}

	public void setCreatorFullName(String creatorFullName) {
		this.creatorFullName = creatorFullName;
	}

	public String getLastModifierName() {
		return lastModifierName;
	}

	public void setLastModifierName(String lastModifierName) {
		this.lastModifierName = lastModifierName;
	}

	public String getLastModifierFullName() {
		return lastModifierFullName;
	}

	public void setLastModifierFullName(String lastModifierFullName) {
		this.lastModifierFullName = lastModifierFullName;
	}

	public AbstractPage getAbstractPage() {
		return abstractPage;
	}

	public void setAbstractPage(AbstractPage abstractPage) {
		this.abstractPage = abstractPage;
	}
}
