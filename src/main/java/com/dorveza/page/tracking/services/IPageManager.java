/*
 * Declares transactional storage of visitor locations per page: counting one view at a location
 * and listing the locations stored for a page.
 */
package com.dorveza.page.tracking.services;

import com.atlassian.activeobjects.tx.Transactional;
import com.dorveza.page.tracking.model.PageLocationModel;

import java.util.List;

@Transactional
public interface IPageManager
{
    public PageLocationModel updatePageLocation(PageLocationModel locationModel);
    public List<PageLocationModel> getPageLocations(long pageId);
}
