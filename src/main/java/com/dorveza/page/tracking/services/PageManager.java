/*
 * Stores per-page visitor location counts with Active Objects. updatePageLocation upserts one row
 * per page and location key, adding one view on each call, and getPageLocations reads every row
 * for a page back into models. Both methods catch and log any exception, so storage exceptions
 * reach the log rather than the caller.
 */
package com.dorveza.page.tracking.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.dorveza.page.tracking.activeobjects.PageLocationEntity;
import com.dorveza.page.tracking.model.PageLocationModel;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageManager implements IPageManager
{
    private static final Logger LOG = LoggerFactory.getLogger(PageManager.class);
    private final ActiveObjects ao;

    public PageManager(ActiveObjects ao)
    {
        // Fails fast with a NullPointerException at construction instead of at the first query.
        this.ao = Preconditions.checkNotNull(ao);
    }

    @Override
    public PageLocationModel updatePageLocation(PageLocationModel locationModel)
    {
        try
        {
            // Column names are raw SQL in the where clause; values are bound through the ?
            // placeholders in order.
            PageLocationEntity[] locationEntities = ao.find(PageLocationEntity.class,
                    Query.select().where(" PAGE_ID = ? AND LOCATION_KEY = ? ", locationModel.getPageId(), locationModel.getLocationKey())
            );
            if (null != locationEntities && locationEntities.length > 0)
            {
                // If several rows exist for the same page and key, only the first returned row is
                // counted and the others stay as they are.
                PageLocationEntity locationEntity = locationEntities[0];
                // Page id and location key are rewritten with the values just matched, so only the
                // view total and the descriptive fields actually change.
                locationEntity.setPageId(locationModel.getPageId());
                locationEntity.setTotalView(locationEntity.getTotalView() + 1L);
                locationEntity.setSpaceKey(locationModel.getSpaceKey());
                locationEntity.setCountryCode(locationModel.getCountryCode());
                locationEntity.setCountryName(locationModel.getCountryName());
                locationEntity.setRegionCode(locationModel.getRegionCode());
                locationEntity.setRegionName(locationModel.getRegionName());
                locationEntity.setCity(locationModel.getCity());
                locationEntity.setLongitude(locationModel.getLongitude());
                locationEntity.setLatitude(locationModel.getLatitude());
                locationEntity.setLocationKey(locationModel.getLocationKey());
                locationEntity.save();
            }
            else
            {
                PageLocationEntity locationEntity = ao.create(PageLocationEntity.class);
                locationEntity.setPageId(locationModel.getPageId());
                locationEntity.setTotalView(1L);
                locationEntity.setSpaceKey(locationModel.getSpaceKey());
                locationEntity.setCountryCode(locationModel.getCountryCode());
                locationEntity.setCountryName(locationModel.getCountryName());
                locationEntity.setRegionCode(locationModel.getRegionCode());
                locationEntity.setRegionName(locationModel.getRegionName());
                locationEntity.setCity(locationModel.getCity());
                locationEntity.setLongitude(locationModel.getLongitude());
                locationEntity.setLatitude(locationModel.getLatitude());
                locationEntity.setLocationKey(locationModel.getLocationKey());
                locationEntity.save();
            }
        }
        catch (Exception ex)
        {
            LOG.error("Cannot add/update page location", ex);
        }
        return locationModel;
    }

    @Override
    public List<PageLocationModel> getPageLocations(long pageId)
    {
        List<PageLocationModel> result = new ArrayList<PageLocationModel>();
        try
        {
            PageLocationEntity[] locationEntities = ao.find(PageLocationEntity.class,
                    Query.select().where(" PAGE_ID = ? ", pageId)
            );
            if (null != locationEntities && locationEntities.length > 0)
            {
                for(PageLocationEntity entity : locationEntities)
                {
                    // The location key is not among the values passed here, and latitude comes
                    // before longitude, the reverse of the setter order above.
                    PageLocationModel model = new PageLocationModel(
                            entity.getID(),
                            entity.getPageId(),
                            entity.getTotalView(),
                            entity.getSpaceKey(),
                            entity.getCountryCode(),
                            entity.getCountryName(),
                            entity.getRegionCode(),
                            entity.getRegionName(),
                            entity.getCity(),
                            entity.getLatitude(),
                            entity.getLongitude()
                    );
                    result.add(model);
                }
            }
        }
        catch (Exception ex)
        {
            LOG.error("Canot get page locations", ex);
        }
        return result;
    }
}
