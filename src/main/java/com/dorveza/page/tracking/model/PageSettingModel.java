/*
 * Carries the tracking settings: display flags, space selection, an API key, a geolocation setting
 * and comma-separated user and group access lists. Both constructors set the id to 1. Two rules
 * tie fields together: page view details count as off while page views are hidden, and choosing to
 * track all spaces clears the tracked space list in the full constructor. String getters and
 * setters replace null with "", the key and geolocation values are also trimmed, and the list
 * getters split the comma-separated strings into new lowercase lists.
 */
package com.dorveza.page.tracking.model;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PageSettingModel {

    // Main Setting ID
    private int id;

    // Allow space admins
    private boolean allowSpaceAdmin;
    // Show page views
    private boolean showPageView;
    // Show page view details; forced off when page views are hidden
    private boolean showPageViewDetail;
    // Disable tracking user names
    private boolean disableTrackingUserName;
    // Track all spaces
    private boolean trackAllSpaces;
    // Comma-separated keys of tracked spaces
    private String trackedSpaces;
    // Google API key
    private String googleApiKey;
    // IP geolocation API setting
    private String ipGeolocationApi;
    // Access control setting
    private String accessUsers;
    /**
     * Comma-separated like accessUsers, and split into a list by getAccessGroupList.
     */
    private String accessGroups;

    /**
     * The defaults track every space with an empty list, leave the display and user-name flags off
     * and leave every string empty.
     */
    public PageSettingModel() {

        // Init default value
        setId(1);
        allowSpaceAdmin = false;
        showPageView = false;
        showPageViewDetail = false;
        disableTrackingUserName = false;
        setTrackAllSpaces(true);
        setTrackedSpaces("");
        googleApiKey = "";
        ipGeolocationApi = "";
        setAccessGroups("");
        setAccessUsers("");
    }

    public PageSettingModel(boolean allowSpaceAdmin, boolean showPageView, boolean showPageViewDetail, boolean disableTrackingUserName, String googleApiKey, String ipGeolocationApi, boolean trackAllSpaces, String trackedSpaces, String accessGroups, String accessUsers) {

        setId(1);
        this.allowSpaceAdmin = allowSpaceAdmin;
        this.showPageView = showPageView;

        // Details are forced off while page views are hidden, so showPageView=false with
        // showPageViewDetail=true stores false.
        if (!showPageView) {
            showPageViewDetail = false;
        }
        this.showPageViewDetail = showPageViewDetail;
        this.disableTrackingUserName = disableTrackingUserName;

        setGoogleApiKey(googleApiKey);
        setTrackAllSpaces(trackAllSpaces);
        setTrackedSpaces(trackedSpaces);
        // Runs after setTrackedSpaces so that choosing all spaces discards any list passed in; the
        // list is kept only when trackAllSpaces is false.
        if (trackAllSpaces) {
            setTrackedSpaces("");
        }

        setIpGeolocationApi(ipGeolocationApi);
        setAccessGroups(accessGroups);
        setAccessUsers(accessUsers);

    }

    public boolean isAllowSpaceAdmin() {
        return allowSpaceAdmin;
    }

    public void setAllowSpaceAdmin(boolean allowSpaceAdmin) {
        this.allowSpaceAdmin = allowSpaceAdmin;
    }

    public boolean isShowPageView() {
        return showPageView;
    }

    public void setShowPageView(boolean showPageView) {
        this.showPageView = showPageView;
    }

    public boolean isShowPageViewDetail() {
        // Applies the constructor's rule again at read time and writes the result back, because
        // setShowPageView and setShowPageViewDetail can be called separately.
        if (!showPageView) {
            showPageViewDetail = false;
        }
        return showPageViewDetail;
    }

    public void setShowPageViewDetail(boolean showPageViewDetail) {
        this.showPageViewDetail = showPageViewDetail;
    }

    public boolean isTrackAllSpaces () {
        return trackAllSpaces;
    }

    public void setTrackAllSpaces (boolean trackAllSpaces) {
        this.trackAllSpaces = trackAllSpaces;
    }

    public String getTrackedSpaces () {
        return trackedSpaces;
    }

    public void setTrackedSpaces (String trackedSpaces) {
        this.trackedSpaces = trackedSpaces;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGoogleApiKey() {
        if (googleApiKey == null) {
            googleApiKey = "";
        }
        return googleApiKey.trim();
    }

    public void setGoogleApiKey(String googleApiKey) {

        if (googleApiKey == null) {
            googleApiKey = "";
        }
        // Example: "  abc  " is stored as "abc", and null is stored as "".
        this.googleApiKey = googleApiKey.trim();
    }

    public boolean hasGoogleApiKey() {
        // Uses the trimmed getter, so a key made only of spaces counts as absent.
        if (StringUtils.isEmpty(this.getGoogleApiKey())) {
            return false;
        }
        return true;
    }

    public String getIpGeolocationApi() {

        if (ipGeolocationApi == null) {
            ipGeolocationApi = "";
        }
        return ipGeolocationApi.trim();
    }

    public void setIpGeolocationApi(String ipGeolocationApi) {
        if (ipGeolocationApi == null) {
            ipGeolocationApi = "";
        }
        this.ipGeolocationApi = ipGeolocationApi.trim();
    }

    public boolean isDisableTrackingUserName() {
        return disableTrackingUserName;
    }

    public void setDisableTrackingUserName(boolean disableTrackingUserName) {
        this.disableTrackingUserName = disableTrackingUserName;
    }

    public String getAccessUsers() {
        if (accessUsers == null) {
            accessUsers = "";
        }
        return accessUsers;
    }

    public void setAccessUsers(String accessUsers) {
        if (accessUsers == null) {
            accessUsers = "";
        }
        this.accessUsers = accessUsers;
    }

    public String getAccessGroups() {
        if (accessGroups == null) {
            accessGroups = "";
        }
        return accessGroups;
    }

    public void setAccessGroups(String accessGroups) {
        if (accessGroups == null) {
            accessGroups = "";
        }
        this.accessGroups = accessGroups;
    }

    public List<String> getAccessUserList() {
        // Checks the raw field, so null or "" gives a new empty list. Otherwise the text is
        // lowercased and split on commas without trimming, so "U1, U2" becomes ["u1", " u2"].
        if (StringUtils.isEmpty(this.accessUsers)) {
            return new ArrayList<>();
        }
        return Lists.newArrayList(getAccessUsers().toLowerCase().split(","));
    }

    public List<String> getAccessGroupList() {
        if (StringUtils.isEmpty(this.accessGroups)) {
            return new ArrayList<>();
        }
        return Lists.newArrayList(getAccessGroups().toLowerCase().split(","));
    }

    public List<String> getTrackedSpaceList() {
        // Each call builds a new mutable list, so changes to it do not reach trackedSpaces.
        // String.split drops trailing empty entries, so "a,,b," yields ["a", "", "b"].
        if (StringUtils.isEmpty(trackedSpaces)) {
            return new ArrayList<>();
        }
        return Lists.newArrayList(this.trackedSpaces.toLowerCase().split(","));
    }
}
