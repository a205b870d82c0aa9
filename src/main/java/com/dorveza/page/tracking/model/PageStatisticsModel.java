/*
 * Gathers figures for one space: page, blog and comment counts, page and blog views, a last-viewed
 * value and lists of page and blog view entries. The space key and name are never null after
 * construction or after their setters run. toJson writes the space key and name and the counters,
 * leaving out totalVisitedPage, lastViewed and both lists. compareTo orders spaces by page views,
 * highest first, then by space name ignoring case, so sorting a list of these ranks the
 * most-viewed space first.
 */
package com.dorveza.page.tracking.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PageStatisticsModel implements Comparable<PageStatisticsModel> {

    private String spaceKey;
    private String spaceName;
    private long totalPage;
    private long totalVisitedPage;
    private long totalPageComment;
    private long totalBlog;
    private long totalBlogComment;
    private long pageView;
    private long blogView;
    private long lastViewed;
    /**
     * Both lists start empty, but the setters store whatever reference they are given, including
     * null, and the getters return that same list, so callers can change it in place.
     */
    private List<PageViewModel> pageList = new ArrayList<>();
    private List<PageViewModel> blogList = new ArrayList<>();

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        if (StringUtils.isEmpty(spaceKey)) {
            spaceKey = "";
        }
        this.spaceKey = spaceKey;
    }

    public String getSpaceName() {
        return spaceName;
    }

    public void setSpaceName(String spaceName) {
        if (StringUtils.isEmpty(spaceName)) {
            spaceName = "";
        }
        this.spaceName = spaceName;
    }

    public long getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(long totalPage) {
        this.totalPage = totalPage;
    }

    public long getTotalVisitedPage() {
        return totalVisitedPage;
    }

    public void setTotalVisitedPage(long totalVisitedPage) {
        this.totalVisitedPage = totalVisitedPage;
    }

    public long getTotalPageComment() {
        return totalPageComment;
    }

    public void setTotalPageComment(long totalPageComment) {
        this.totalPageComment = totalPageComment;
    }

    public long getTotalBlog() {
        return totalBlog;
    }

    public void setTotalBlog(long totalBlog) {
        this.totalBlog = totalBlog;
    }

    public long getTotalBlogComment() {
        return totalBlogComment;
    }

    public void setTotalBlogComment(long totalBlogComment) {
        this.totalBlogComment = totalBlogComment;
    }

    public long getPageView() {
        return pageView;
    }

    public void setPageView(long pageView) {
        this.pageView = pageView;
    }

    public long getBlogView() {
        return blogView;
    }

    public void setBlogView(long blogView) {
        this.blogView = blogView;
    }

    public List<PageViewModel> getPageList() {
        return pageList;
    }

    public void setPageList(List<PageViewModel> pageList) {
        this.pageList = pageList;
    }

    public List<PageViewModel> getBlogList() {
        return blogList;
    }

    public void setBlogList(List<PageViewModel> blogList) {
        this.blogList = blogList;
    }

    /**
     * Constructor
     */
    public PageStatisticsModel() {
        // Only the strings need setting here; the numbers default to 0 and the lists are already
        // initialized.
        spaceName = "";
        spaceKey = "";
    }

    /**
     * Convert object to json 
     *
     * @return JSON object
     */
    public JSONObject toJson() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("spaceKey", spaceKey);
            jsonObject.put("spaceName", spaceName);
            jsonObject.put("totalPage", totalPage);
            jsonObject.put("totalPageComment", totalPageComment);
            jsonObject.put("totalBlog", totalBlog);
            jsonObject.put("totalBlogComment", totalBlogComment);
            jsonObject.put("pageView", pageView);
            jsonObject.put("blogView", blogView);

        } catch (JSONException e) {
        }

        return jsonObject;
    }

    /**
     * Override compareTo method to custom order by pageView and spaceName
     */
    @Override
    public int compareTo(PageStatisticsModel pageStatisticsModel) {

        // A null argument throws NullPointerException at the first comparison; the catch turns
        // that, or any other exception, into -1.
        try {

            // Order by Page View DESC
            if (pageStatisticsModel.pageView > pageView) {
                // Example: this has 5 views and the other has 10, so this returns 1 and sorts
                // after the busier space; reversed, the next branch returns -1.
                return 1;
            } else if (pageStatisticsModel.pageView != pageView) {
                return -1;
            }

            // Order by Space name ASC
            if (StringUtils.isEmpty(spaceName)) {
                // Sets this object's own name to "" as a side effect, so a comparison can change
                // spaceName from null to "".
                spaceName = "";
            }

            String otherSpaceName = pageStatisticsModel.getSpaceName();
            if (StringUtils.isEmpty(otherSpaceName)) {
                otherSpaceName = "";
            }

            // Only equal view counts reach this line. Names "alpha" and "Beta" give a negative
            // result, so "alpha" sorts first, while "Alpha" and "alpha" compare as 0.
            return spaceName.compareToIgnoreCase(otherSpaceName);
        } catch (Exception cex) {

        }

        return -1;
    }

    /**
     * @return the lastViewed
     */
    public long getLastViewed() {
        return lastViewed;
    }

    /**
     * @param lastViewed the lastViewed to set
     */
    public void setLastViewed(long lastViewed) {
        this.lastViewed = lastViewed;
    }

}
