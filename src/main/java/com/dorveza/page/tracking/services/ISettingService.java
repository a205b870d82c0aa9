/*
 * Declares reading and updating the tracking settings, single-flag shortcuts for space admins,
 * page view display, tracking all spaces and an API key, and turning tracking on or off per page.
 */
package com.dorveza.page.tracking.services;

import com.atlassian.activeobjects.tx.Transactional;
import com.dorveza.page.tracking.model.PageSettingModel;

import java.util.List;

@Transactional
public interface ISettingService
{
    public PageSettingModel getPageSetting();
    public PageSettingModel updatePageSetting(PageSettingModel settingModel);
    public boolean isAllowSpaceAdmin();
    public boolean isShowPageView();
    public boolean isShowPageViewDetail();
    public boolean isTrackAllSpaces();
    public boolean hasGoogleApiKey();
    public List<Long> getDisableTrackingPages();
    public boolean isEnableTrackingPage(long pageId);
    public boolean updatePageTrackingStatus(long pageId, boolean enable);
}
