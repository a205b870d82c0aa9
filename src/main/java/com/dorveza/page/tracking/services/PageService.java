/*
 * Records and reports page, comment and attachment activity in Active Objects tables, and decides
 * whether page-view statistics are shown to the current user. A page view enters through
 * setPageViews or updatePageViewCount. These check permissions and tracked-space settings, then
 * update a per-viewer tracking row, a per-day statistics row and a per-user-per-day activity row,
 * and bump an in-memory view counter. The report methods read activity rows in batches sorted by
 * user or page and fold consecutive rows into one model per user, page or day. View counts and the
 * statistics-panel decision are cached through CacheManager and filled from the database on a
 * miss, so writers must bump or clear those caches. License state and small counters live in
 * global plugin settings under one key prefix.
 */
package com.dorveza.page.tracking.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.like.LikeManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.hibernate.PluginHibernateSessionFactory;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.Contact;
import com.atlassian.upm.api.license.entity.Organization;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.dorveza.page.tracking.activeobjects.AttachmentActivityEntity;
import com.dorveza.page.tracking.activeobjects.PageActivityEntity;
import com.dorveza.page.tracking.activeobjects.PageSummaryEntity;
import com.dorveza.page.tracking.activeobjects.PageTrackingEntity;
import com.dorveza.page.tracking.activeobjects.PageTrackingStatisticsEntity;
import com.dorveza.page.tracking.model.AttachmentActivityModel;
import com.dorveza.page.tracking.model.PageActivityModel;
import com.dorveza.page.tracking.model.PageDateGroupModel;
import com.dorveza.page.tracking.model.PageDateModel;
import com.dorveza.page.tracking.model.PageSettingModel;
import com.dorveza.page.tracking.model.PageSummaryModel;
import com.dorveza.page.tracking.model.PageTrackingStatisticsDTO;
import com.dorveza.page.tracking.model.PageViewModel;
import com.dorveza.page.tracking.model.UserStatisticsModel;
import com.dorveza.page.tracking.querydsl.QueryDSLMapper;
import com.dorveza.page.tracking.querydsl.QueryDslHelper;
import com.dorveza.page.tracking.querydsl.mappings.PageTrackingTable;
import com.dorveza.page.tracking.utils.PageAction;
import com.dorveza.page.tracking.utils.PageViewUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.mysema.query.BooleanBuilder;
import com.mysema.query.sql.SQLQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state of its own; all state lives in Active Objects tables, global plugin
 * settings and named caches. The current user is always read from AuthenticatedUserThreadLocal, so
 * results depend on the user bound to the calling thread.
 */
public class PageService implements IPageService {
	private static final Logger LOG = LoggerFactory.getLogger(PageService.class);	
	/**
	 * Prefix for every plugin-settings key this class reads or writes; each setting is stored as
	 * prefix, a dot, then the setting name.
	 */
	private static final String PLUGIN_STORAGE_KEY = "com.elitesoftsp.confluence.page.tracking.plugins";
	
	/**
	 * Store for the five entity tables used here, and the only dependency the constructor checks
	 * for null.
	 */
	private final ActiveObjects ao;
    private final UserAccessor userAccessor;
	private final SpaceManager spaceManager;
	private final PermissionManager permissionManager;
	private final PageManager pageManager;
	private final CommentManager commentManager;
	private final ISettingService settingService;
	private final PluginLicenseManager licenseManager;
	private final PluginSettingsFactory pluginSettingsFactory;
	private final LikeManager likeManager;
	private final CacheManager cacheManager;
    /**
     * Together with sessionFactory this lets getPageViewCountByQueryDSL run a direct SQL SUM over
     * the page tracking table on the Hibernate session's connection.
     */
    private final QueryDSLMapper queryDSLMapper;
    private final PluginHibernateSessionFactory sessionFactory;
    private final SpacePermissionManager spacePermissionManager;
	
    //*************************************************************************
	// Initialize new PageService
	//*************************************************************************
	public PageService(
			ActiveObjects ao,
			PluginLicenseManager licenseManager,
			PluginSettingsFactory pluginSettingsFactory,
			UserAccessor userAccessor,
			SpaceManager spaceManager,
			PermissionManager permissionManager,
			PageManager pageManager,
			CommentManager commentManager,
			ISettingService settingService,
			LikeManager likeManager,
            CacheManager cacheManager,
			QueryDSLMapper queryDSLMapper,
            PluginHibernateSessionFactory sessionFactory,
            SpacePermissionManager spacePermissionManager) {
		this.licenseManager = licenseManager;
		this.pluginSettingsFactory = pluginSettingsFactory;
		// Only the Active Objects store is null-checked; a null in any other argument is accepted
		// here and fails only when that dependency is first used.
		this.ao = Preconditions.checkNotNull(ao);
        this.userAccessor = userAccessor;
		this.spaceManager = spaceManager;
		this.permissionManager = permissionManager;
		this.pageManager = pageManager;
		this.commentManager = commentManager;
		this.settingService = settingService;
		this.likeManager = likeManager;
		this.cacheManager = cacheManager;
		this.queryDSLMapper = queryDSLMapper;
		this.sessionFactory = sessionFactory;
		this.spacePermissionManager = spacePermissionManager;
	}

	
	//*************************************************************************
	// Add a page activity to database
	//*************************************************************************
	@Override
	public void addPageActivity(PageActivityModel pageActivityModel) {	
		
		// Skip an update if the same user updated the page within the last 5 minutes
		if(pageActivityModel.getAction() == PageAction.UPDATE){
			// An update is dropped if the same user already has an update row on this
			// page within the previous 300,000 ms (5 minutes) of its action date.
			long actionDate = pageActivityModel.getActionDate() - 300000;
			
			// The window check is inclusive. An action date of 1,000,000 matches stored update
			// rows at 700,000 or later, so an earlier update exactly 300,000 ms back still
			// suppresses this one.
			int totalPageActivity =  ao.count(PageActivityEntity.class, 
					Query.select().where(" PAGE_ID = ? AND USER_ID = ? AND ACTION_DATE >= ? AND ACTION = ? ", pageActivityModel.getPageId(), pageActivityModel.getUserId(), actionDate, pageActivityModel.getAction() ));
			if(totalPageActivity > 0){
				return;
			}
		}
		
		// Every non-update action, and any update outside the window, becomes a new row without
		// any duplicate check.
		addPageActivityEntity(pageActivityModel);
	}	

	//*************************************************************************
	// Update a page activity to database if viewed user - page - date is matched
	//*************************************************************************
	@Override
	public void updatePageViewActivity(PageActivityModel pageActivityModel) {
		// There is at most one view row per page, user and day, because callers pass the day's
		// start as ACTION_DATE. A repeat view bumps TIMES_VIEWED on the
		// first matching row.
		PageActivityEntity[] pageActivityEntities = ao.find(PageActivityEntity.class, 
				Query.select().where(" PAGE_ID = ? AND USER_ID = ? AND ACTION_DATE = ? AND ACTION = ? ", 
						pageActivityModel.getPageId(), pageActivityModel.getUserId(), pageActivityModel.getActionDate(), PageAction.VIEW));
					
		// Only the first matching row is updated; any further rows with the same key are left as
		// they are.
		if(pageActivityEntities != null && pageActivityEntities.length > 0){
			PageActivityEntity pageActivityEntity = pageActivityEntities[0];
			
			pageActivityEntity.setPageId(pageActivityModel.getPageId());
			pageActivityEntity.setUserId(pageActivityModel.getUserId());
			pageActivityEntity.setCommentId(pageActivityModel.getCommentId());
			pageActivityEntity.setActionDate(pageActivityModel.getActionDate());
			pageActivityEntity.setLastViewed(pageActivityModel.getLastViewed());
			// TIMES_VIEWED is incremented from the stored value rather than taken from the model.
			// LAST_VIEWED and the page version are overwritten, so the row ends up with the latest
			// view time and version of that day.
			pageActivityEntity.setTimesViewed(pageActivityEntity.getTimesViewed() + 1);
			pageActivityEntity.setAction(pageActivityModel.getAction());
			pageActivityEntity.setSpaceKey(pageActivityModel.getSpaceKey());
			pageActivityEntity.setPageVersion(pageActivityModel.getPageVersion());		
			pageActivityEntity.save();
		}
		else {
			// A first view of the day is inserted with the model's own TIMES_VIEWED, which
			// addPageViewActivity sets to 1.
			addPageActivityEntity(pageActivityModel);
		}
	}	
	
	//*************************************************************************
	// Delete a page activity from database
	//*************************************************************************
	@Override
	public void deletePageActivity(long pageId) {	
		// Removes every activity row of the page, whatever its action or user.
		PageActivityEntity[] pageActivityEntities = ao.find(PageActivityEntity.class, Query.select().where(" PAGE_ID = ? ", pageId));
		if(pageActivityEntities != null && pageActivityEntities.length > 0){
			ao.delete(pageActivityEntities);
		}
	}	
	
	//*************************************************************************
	// Add a comment activity to database
	//*************************************************************************
	@Override
	public void addCommentActivity(PageActivityModel pageActivityModel) {	
		// Comments are inserted without the update throttle that addPageActivity applies.
		addPageActivityEntity(pageActivityModel);
	}
	
	//*************************************************************************
	// Delete the comments' activity from database
	//*************************************************************************
	@Override
	public void deleteCommentActivity(long commentId) {	
		// Removes all rows tied to this comment id, across pages and users.
		PageActivityEntity[] pageActivityEntities = ao.find(PageActivityEntity.class, Query.select().where(" COMMENT_ID = ? ", commentId));
		if(pageActivityEntities != null && pageActivityEntities.length > 0){
			ao.delete(pageActivityEntities);
		}
	}		
	//*************************************************************************
	// Update the list of pages' activities to database
	//*************************************************************************
	@Override
	public boolean updatePageActivities(List<PageActivityModel> pageActivityModels) {
		// Synchronises the stored rows of actions 0, 1 and 2 on the listed pages with the list.
		// Stored rows that match a model are kept, stored rows matched by no model are deleted,
		// and models with no stored row are inserted. A null or empty list changes nothing and
		// still returns true.
		if(pageActivityModels == null || pageActivityModels.size() == 0) return true;
		
		List<Long> pageIds = new ArrayList<Long>();
		List<Long> modelIds = new ArrayList<Long>();
		
		// Each model's id is overwritten with its list position (0, 1, 2, ...) so that matched
		// models can be recorded in modelIds; any id the caller had set is replaced.
		long modelId = 0;
		for(PageActivityModel model : pageActivityModels){
			model.setId(modelId);
			modelId++;
			
			// pageIds holds each page once, in first-seen order, to feed the IN clause.
			if(!pageIds.contains(model.getPageId())){
				pageIds.add(model.getPageId());
			}
		}
		
		StringBuilder queryBuilder = new StringBuilder( " ACTION IN ( 0, 1, 2 ) AND ");
		List<Object> querySubstitutions = Lists.newArrayList();
		
		if(pageIds.size() > 0){
			// Adds one placeholder per page id; three pages give PAGE_ID IN (?, ?, ?).
			queryBuilder.append(" PAGE_ID IN (" + StringUtils.repeat("?", ", ", pageIds.size()) + ") ");
			querySubstitutions.addAll(Lists.newArrayList(pageIds));
		}		
		
		PageActivityEntity[] pageActivityEntities = ao.find(PageActivityEntity.class, Query.select().where(queryBuilder.toString(), querySubstitutions.toArray()));
		
		for (PageActivityEntity entity : pageActivityEntities) {
			// A stored row matches a model only when page, user, action, action date and
			// last-viewed time all agree.
			Collection<PageActivityModel> filteredActivityModels = Collections2.filter(pageActivityModels, new Predicate<PageActivityModel>(){
				public boolean apply(@Nullable PageActivityModel activityModel) {
					return activityModel != null 
							&& activityModel.getPageId() == entity.getPageId()
							&& activityModel.getUserId().equals(entity.getUserId())
							&& activityModel.getAction() == entity.getAction()
							&& activityModel.getActionDate() == entity.getActionDate()
							&& activityModel.getLastViewed() == entity.getLastViewed();
				}
			   });
			
			// No model describes this row any more, so it is deleted.
			if(filteredActivityModels.isEmpty()){
				ao.delete(entity);
			}
			else {
				// Every matching model is marked. Two identical models therefore both count as
				// present, and they keep one row between them rather than gaining a second.
				for(PageActivityModel model : filteredActivityModels){
					modelIds.add(model.getId());
				}
			}
		}
		
		// Only models that matched no stored row are inserted; when nothing was stored, the whole
		// list is inserted.
		for(PageActivityModel pageActivityModel : pageActivityModels){
			if(modelIds.contains(pageActivityModel.getId())){
				continue;
			}
			
			addPageActivityEntity(pageActivityModel);
		}
		
		return true;
	}
	
	//*************************************************************************
	// Get list of activities which those users involved between from and to date
	//*************************************************************************
	@Override
	public List<UserStatisticsModel> getPageActivities(String spaceKey, String startDate, String endDate) {		
		// Builds one statistics model per user from activity rows of actions 0 to 3, filtered by
		// an optional date range and space key. Rows are counted per action type, and the result
		// is sorted by full name.
		List<Object> querySubstitutions = Lists.newArrayList();
		StringBuilder queryBuilder = new StringBuilder();
		
		// Dates arrive as yyyy-MM-dd and are parsed in the JVM default time zone; a string in any
		// other form makes parseDateTime throw.
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
		
		queryBuilder.append("ACTION IN ( 0, 1, 2 ,3 ) ");	

		if(StringUtils.isNotEmpty(startDate)){
			DateTime dt = formatter.parseDateTime(startDate);
			queryBuilder.append("AND ACTION_DATE >= ? ");
			querySubstitutions.add(dt.getMillis());
		}
		
		if(StringUtils.isNotEmpty(endDate)){
			// The end date is pushed forward 86,399 seconds, to 23:59:59 of that day, so the whole
			// end day falls inside the inclusive upper bound.
			DateTime dt = formatter.parseDateTime(endDate).plusSeconds(86399);
			queryBuilder.append("AND ACTION_DATE <= ? ");
			querySubstitutions.add(dt.getMillis());
		}
		
		if(StringUtils.isNotEmpty(spaceKey)){
			queryBuilder.append("AND SPACE_KEY = ? ");
			querySubstitutions.add(spaceKey);
		}
		
		int totalItems = ao.count(PageActivityEntity.class, Query.select().where(queryBuilder.toString(), querySubstitutions.toArray()));
		int pageSize = 100000;		
		// Batch count is a ceiling division. 250,000 matching rows at 100,000 per batch give 2 by
		// integer division, and because 200,000 < 250,000 the check below raises it to 3.
		int totalPages = (pageSize == 0) ?  0 :(int) (totalItems / pageSize);
		if (totalPages * pageSize < totalItems){
			totalPages++;
		}

		List<UserStatisticsModel> userStatisticsModels = new ArrayList<UserStatisticsModel>();
		
		// Each batch uses limit and offset over rows ordered by USER_ID, so the rows of one user
		// are consecutive across batches.
		for(int pageIndex = 1; pageIndex <= totalPages; pageIndex++){
			int offset = (pageIndex - 1) * pageSize;
	
			Query query = Query.select("USER_ID, ACTION").where(queryBuilder.toString(), querySubstitutions.toArray())
					.limit(pageSize).offset(offset);
			
			PageActivityEntity[] pageActivityEntities = ao.find(PageActivityEntity.class, query.order(" USER_ID ASC "));
			
			if(pageActivityEntities != null && pageActivityEntities.length > 0){
				UserStatisticsModel model = null;
				
				// The last model of the previous batch is carried over, so a user whose rows
				// straddle a batch boundary is still counted in one model.
				if(userStatisticsModels.size() > 0){	
					model = userStatisticsModels.get(userStatisticsModels.size() - 1);
				}
				
				for (PageActivityEntity entity : pageActivityEntities) {	
					// A null user id is treated as empty, which getUserStatisticsModel reports as
					// anonymous.
					String userId = entity.getUserId() == null ? "" : entity.getUserId();
					
					// Users are compared ignoring case, so adjacent ids that differ only in case
					// fold into the same model.
					if(model == null || !model.getUserId().equalsIgnoreCase(userId)){							
						model = getUserStatisticsModel(entity, userId);
						userStatisticsModels.add(model);
					}
					
					if(entity.getAction() == PageAction.CREATE){
						model.setCreatedCount(model.getCreatedCount() + 1);
					} else if(entity.getAction() == PageAction.UPDATE){
						model.setUpdatedCount(model.getUpdatedCount() + 1);
					} 
                    else if(entity.getAction() == PageAction.COMMENT){
                        model.setCommentedCount(model.getCommentedCount() + 1);
                    }
                    else if(entity.getAction() == PageAction.VIEW){
                        // A view row with TIMES_VIEWED 0 still counts as one view; a row with 4
                        // adds 4.
                        long timesViewed = (entity.getTimesViewed() == 0) ? 1 : entity.getTimesViewed();
                        model.setViewCount(model.getViewCount() + timesViewed);
                    }
				}

			}
		}
		
		// Sorting by full name waits until all batches are read, because the grouping above
		// depends on the USER_ID order.
		Collections.sort(userStatisticsModels, new Comparator<UserStatisticsModel>() {
			@Override
			public int compare(UserStatisticsModel o1, UserStatisticsModel o2) {
				return o1.getFullName().compareToIgnoreCase(o2.getFullName());
			}
		});
		
		return userStatisticsModels;
	}

	//*************************************************************************
	// Get list of users who viewed pages between from and to date
	//*************************************************************************
	@Override
	public List<UserStatisticsModel> getViewedUsers(String startDate, String endDate, long pageId, String userName) {
		// Lists rows with ACTION 3 in the optional date range, one model per user and page, with
		// their view counts summed. A non-blank userName keeps only models whose user name matches
		// it, ignoring case. A null name is treated as empty.
		userName = (userName == null) ? "" : userName.trim(); 
		
		List<Object> querySubstitutions = Lists.newArrayList();
		StringBuilder queryBuilder = new StringBuilder();
		
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
		
		queryBuilder.append("ACTION = 3 ");	

		if(StringUtils.isNotEmpty(startDate)){
			DateTime dt = formatter.parseDateTime(startDate);
			queryBuilder.append("AND ACTION_DATE >= ? ");
			querySubstitutions.add(dt.getMillis());
		}
		
		if(StringUtils.isNotEmpty(endDate)){
			DateTime dt = formatter.parseDateTime(endDate).plusSeconds(86399);
			queryBuilder.append("AND ACTION_DATE <= ? ");
			querySubstitutions.add(dt.getMillis());
		}
		
		// With pageId > 0 every model carries that page. Otherwise each model keeps the page of
		// its rows, so one user can yield several models.
		if(pageId > 0){
			queryBuilder.append("AND PAGE_ID = ? ");
			querySubstitutions.add(pageId);
		}
		
		int totalItems = ao.count(PageActivityEntity.class, Query.select().where(queryBuilder.toString(), querySubstitutions.toArray()));
		int pageSize = 100000;		
		int totalPages = (pageSize == 0) ?  0 :(int) (totalItems / pageSize);
		if (totalPages * pageSize < totalItems){
			totalPages++;
		}

		List<UserStatisticsModel> userStatisticsModels = new ArrayList<UserStatisticsModel>();
		
		for(int pageIndex = 1; pageIndex <= totalPages; pageIndex++){
			int offset = (pageIndex - 1) * pageSize;
	
			// Ordering by user, then page, then time puts each user-and-page group in consecutive
			// rows, oldest first.
			Query query = Query.select("USER_ID, PAGE_ID, ACTION_DATE, LAST_VIEWED, PAGE_VERSION")
					.where(queryBuilder.toString(), querySubstitutions.toArray())
					.order(" USER_ID ASC, PAGE_ID ASC, ACTION_DATE ASC, LAST_VIEWED ASC ").limit(pageSize).offset(offset);
			
			PageActivityEntity[] pageActivityEntities = ao.find(PageActivityEntity.class, query);
			
			if(pageActivityEntities != null && pageActivityEntities.length > 0){
				UserStatisticsModel model = null;
				
				// Carries the last listed model into the new batch so that a group spanning two
				// batches merges.
				if(userStatisticsModels.size() > 0){	
					model = userStatisticsModels.get(userStatisticsModels.size() - 1);
				}
				
				for (PageActivityEntity entity : pageActivityEntities) {								
					String userId = entity.getUserId() == null ? "" : entity.getUserId();
					long currentPageId = (pageId > 0) ? pageId : entity.getPageId();
					long timesViewed = (entity.getTimesViewed() == 0) ? 1 : entity.getTimesViewed();
					
					// A row extends the current model only while the user (ignoring case) and the
					// page stay the same; any change starts a new model seeded with this row's
					// view count.
					if(model != null && model.getUserId().equalsIgnoreCase(userId) && model.getPageId() == currentPageId){							
						model.setViewCount(model.getViewCount() + timesViewed);
					}
					else {
						model = getUserStatisticsModel(entity, userId);	
						model.setPageId(currentPageId);
						model.setViewCount(timesViewed);
						
						// A model rejected by the name filter still becomes the current model.
						// Later rows of the same user and page are folded into it without it being
						// listed, and its dates are never set.
						if(StringUtils.isNotEmpty(userName) && !userName.equalsIgnoreCase(model.getUserName())){
							continue;
						}
						else {
							userStatisticsModels.add(model);
						}
					}
					
					// Rows within a group ascend by ACTION_DATE and LAST_VIEWED, so the last row
					// processed leaves the latest date, view time and page version on the model.
					model.setActionDate(entity.getActionDate());
					model.setLastViewed(entity.getLastViewed());
					model.setPageVersion(entity.getPageVersion());
                }
			}
		}
		
		Collections.sort(userStatisticsModels, new Comparator<UserStatisticsModel>() {
			@Override
			public int compare(UserStatisticsModel o1, UserStatisticsModel o2) {
				return o1.getFullName().compareToIgnoreCase(o2.getFullName());
			}
		});
		
		return userStatisticsModels;
	}
	
	/**
	 * Resolves display data for a stored user id. The authorizeduser placeholder gets fixed names,
	 * a blank id stays anonymous, and any other id is looked up as a user key. An id with no
	 * matching user keeps the anonymous defaults, and every count starts at 0 for the caller to
	 * fill.
	 */
	private UserStatisticsModel getUserStatisticsModel(PageActivityEntity entity, String userId){

        String userName = "anonymous";
        String fullName = "Anonymous";
        String viewerAvatar = "" ;

        if("authorizeduser".equalsIgnoreCase(userId)) {
            userName = "authorizeduser";
            fullName = "Authorized User";
        }

        else if(StringUtils.isBlank(userId) == false) {
            // The lookup uses the entity's raw user id, which equals userId whenever that id is
            // not blank.
            ConfluenceUser confluenceUser = userAccessor.getUserByKey(new UserKey(StringUtils.defaultString(entity.getUserId())));

            if(confluenceUser != null) {
                userName = confluenceUser.getName();
                fullName = confluenceUser.getFullName();
                viewerAvatar = userAccessor.getUserProfilePicture(confluenceUser).getDownloadPath();
            }
        }

		return new UserStatisticsModel(userId, userName, fullName, viewerAvatar, 0, 0, 0, 0);
	}
	
	//*************************************************************************
	// Get list of unique users which visited the page between from and to date
	//*************************************************************************
	@Override
	public List<PageDateGroupModel> getUniquePageActivities(String spaceKey, long pageId, String startDate, String endDate){
		// Counts distinct viewers per page per day. Matching view rows are grouped by page. Each
		// page's span is then cut into 24-hour windows starting at midnight of its first view, and
		// each window records how many different user ids appear in it.
		List<PageDateGroupModel> result = new ArrayList<PageDateGroupModel>();
        List<Object> querySubstitutions = Lists.newArrayList();
        StringBuilder queryBuilder = new StringBuilder();
		
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

		queryBuilder.append( " ACTION = ? ");	
        querySubstitutions.add(PageAction.VIEW);
		
		if(StringUtils.isNotEmpty(startDate)){
			DateTime dt = formatter.parseDateTime(startDate);
			queryBuilder.append(" AND ACTION_DATE >= ? ");
			querySubstitutions.add(dt.getMillis());
		}
		
		if(StringUtils.isNotEmpty(endDate)){
			DateTime dt = formatter.parseDateTime(endDate).plusSeconds(86399);
			queryBuilder.append(" AND ACTION_DATE <= ? ");
			querySubstitutions.add(dt.getMillis());
		}
		
		if(pageId > 0){
			queryBuilder.append(" AND PAGE_ID = ? ");
			querySubstitutions.add(pageId);
		}
				
		if(StringUtils.isNotEmpty(spaceKey)){
			queryBuilder.append(" AND SPACE_KEY = ? ");
			querySubstitutions.add(spaceKey);
		}
	
        Query query = Query.select();
        
        if(querySubstitutions.size() > 0){
        	query = query.where(queryBuilder.toString(), querySubstitutions.toArray());
        }
        
        // Rows come sorted by page and then action date, which lets the per-day scan below stop
        // early.
        PageActivityEntity[] pageActivityEntities = ao.find(PageActivityEntity.class, query.order(" PAGE_ID ASC, ACTION_DATE ASC "));   
       
        if(pageActivityEntities != null && pageActivityEntities.length > 0){   
        	// HashMap keeps no key order, so the returned groups are not ordered by page id even
        	// though the rows were.
        	HashMap<Long, List<PageActivityModel>> pageIdHashMap = new HashMap<Long, List<PageActivityModel>>();
        	
        	for (PageActivityEntity entity : pageActivityEntities) { 
        		PageActivityModel pageActivityModel = new PageActivityModel(   
        				entity.getID(),
        				entity.getPageId(), 
        				entity.getPageVersion(), 
                        entity.getUserId(), 
                        entity.getCommentId(), 
                        entity.getAction(),
                        entity.getActionDate(), 
                        entity.getLastViewed(), 
                        entity.getTimesViewed(),
                        entity.getSpaceKey());
                      
        		if(pageIdHashMap.containsKey(entity.getPageId())){
        			pageIdHashMap.get(entity.getPageId()).add(pageActivityModel);
        		}
        		else {
        			List<PageActivityModel> pageActivityModels = new ArrayList<PageActivityModel>();
        			pageActivityModels.add(pageActivityModel);
        			pageIdHashMap.put(entity.getPageId(), pageActivityModels);
        		}        		
        	}
        	
        	for (Map.Entry<Long, List<PageActivityModel>> entry : pageIdHashMap.entrySet()) {
        		List<PageActivityModel> activityModels = entry.getValue();
        		long currentPageId = entry.getKey();       
        		
        		DateTime firstDate = new DateTime(activityModels.get(0).getActionDate());
        		// The first window starts at local midnight of the earliest view, while the scan
        		// ends at the latest view's own time.
        		Long firstDateLong = new DateTime(firstDate.getYear(), firstDate.getMonthOfYear(), firstDate.getDayOfMonth(), 0, 0, 0).getMillis();
        		Long lastDateLong = activityModels.get(activityModels.size() - 1).getActionDate();
        		
                PageDateGroupModel pageDateGroupModel = new PageDateGroupModel();
                pageDateGroupModel.setPageId(currentPageId);   
                
                result.add(pageDateGroupModel);
        		
        		// Windows are 86,400,000 ms long. With the first view at 10:00 on one day and the
        		// last at 15:00 the next day, windows start at the two midnights and the loop runs
        		// twice.
        		long oneDayTime= 24 * 60 * 60 * 1000; 
        		long nextDate;
        		
        		for(long i = firstDateLong;  i <= lastDateLong; i = nextDate){
        			nextDate = i + oneDayTime; 
        		
        			List<String> userIds = new ArrayList<String>();

        			for (PageActivityModel model : activityModels) {  
        				// Rows are in date order, so once a row lies past the window's end, the
        				// remaining rows can be skipped.
        				if(model.getActionDate() > nextDate){
        					break;
        				}
        				
        				// The window is half-open, [i, nextDate), and a user counts once per
        				// window however many rows they have.
        				if(model.getActionDate() >= i && model.getActionDate() < nextDate && !userIds.contains(model.getUserId())){
        					userIds.add(model.getUserId());
        				}
        			}
        			
        			// A window with no views still yields a PageDateModel with count 0, so gaps
        			// between the first and last view show up as zero days.
        			PageDateModel pageDateModel = new PageDateModel(i, userIds.size());
        			pageDateGroupModel.setPageDateModel(pageDateModel);
        		}
        	}      
 		}
        
		return result;
	}
	
	
    //*************************************************************************
    // Check has license key
    //*************************************************************************
	@Override
	public boolean isPageServiceAvailable() {
		// Returns false when there is no license, when the license reports an error, or on any
		// exception. A non-evaluation license records type 2 and passes. An evaluation license
		// records type 1 and tracks changes to its support entitlement number, passing while those
		// changes stay at or below the limit below.
		try {
			if(!licenseManager.getLicense().isDefined()) 
				return false;		
		
			PluginLicense pluginLicense = licenseManager.getLicense().get();
			if(pluginLicense.getError().isDefined()) 
				return false;
			
			if(!pluginLicense.isEvaluation()) {
				UpdatePluginSetting("type", "2");
				return true;
			}
			
			int type = GetIntegerPluginSetting("type");
			// The type setting is rewritten only when it differs, unlike the unconditional write
			// for non-evaluation licenses.
			if(type != 1) {
				UpdatePluginSetting("type", "1");
			}
			
			String sen = GetStringPluginSetting("SEN");
			// When the license carries no entitlement number, the stored one is used instead, so
			// the number counts as unchanged.
			String licenseSen = pluginLicense.getSupportEntitlementNumber().getOrElse(sen);
			int senCount = GetIntegerPluginSetting("SENCount");
			
			// Each new number replaces the stored one and raises SENCount by one; a stored count
			// of 6 followed by a new number gives 7, which fails the check below.
			if(!licenseSen.equalsIgnoreCase(sen)) {
				senCount++;
				UpdatePluginSetting("SEN", licenseSen);
				UpdatePluginSetting("SENCount", senCount + "");
			}

			if(senCount <= 6) {
				return true;
			}
			
			return false;
		} catch(Exception e) {
			return false;
		}
	}	
	
    //*************************************************************************
    // Check has license key
    //*************************************************************************
	@Override
	public boolean checkSystemActivity() {
		// Passes only a defined, error-free license whose organization name is not one fixed
		// excluded name. An evaluation license also fails if any contact email ends with one of
		// several fixed suffixes or starts with a fixed prefix. A missing license or any exception
		// gives false.
		try {			

			if(licenseManager.getLicense().isDefined()) {
				PluginLicense pluginLicense = licenseManager.getLicense().get();
				
				if(pluginLicense.getError().isDefined()) return false;
				
				Organization organization = pluginLicense.getOrganization();
				
				// The name comparison ignores case, and a null organization skips it.
				if(organization!= null && organization.getName().equalsIgnoreCase("Sampleco")) return false;
				
				if(pluginLicense.isEvaluation()) {
					// Contacts with blank emails are skipped; the first contact whose email
					// matches a listed pattern ends the check with false.
					for(Contact contact : pluginLicense.getContacts()) {
						if(StringUtils.isNotBlank(contact.getEmail())) {
							String email = contact.getEmail();
							
							if(email.endsWith("@maildrop.ropot.net") || 
									email.endsWith("@clinic-one.example") || 
									email.endsWith("@protonmail.com") ||
									email.endsWith("@token-two.example") || 
									email.endsWith("@pay-three.example")||
									email.startsWith("jane.roe")) {
								return false;
							}
						}
					}
				}			
				return true;
			}
			else {
				return false;
			}
		} catch(Exception e) {
			return false;
		}
	}	
	
	
	//*************************************************************************
	// Update configuration value to database
	//*************************************************************************
	private void UpdatePluginSetting(String key, String value) {
		// Writes to global plugin settings. Any failure is swallowed, so callers cannot tell
		// whether the value was stored.
		try {
			PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
			pluginSettings.put(PLUGIN_STORAGE_KEY + "." + key, value);
			
		} catch(Exception e) { }
	}
	
	//*************************************************************************
	// Get configuration value from database
	//*************************************************************************
	private int GetIntegerPluginSetting(String key) {
		// A missing key is first written as "0" and then read back, so the setting exists after
		// the first read. A stored value that is not an integer, or any failure, returns 0.
		try {
			PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
			
			if(pluginSettings.get(PLUGIN_STORAGE_KEY + "." + key) == null) {
				pluginSettings.put(PLUGIN_STORAGE_KEY + "." + key, "0");
			}
			
			return Integer.parseInt(pluginSettings.get(PLUGIN_STORAGE_KEY + "." + key).toString());
			
		} catch(Exception e) {
			return 0;
		}
	}
	//*************************************************************************
    // Add a new unique view page each day 
    //*************************************************************************
	@Override
	public void addPageViewActivity(long pageId, int pageVersion, String spaceKey){
		// Anonymous viewers are stored under an empty user id. When user-name tracking is
		// disabled, signed-in viewers get the authorizeduser placeholder (see getUserKey).
		String userId = getUserKey();
		long lastViewed = DateTime.now().getMillis();
		// The action date comes from PageViewUtils.getBeginningDate applied to the view time.
		// Repeat views merge only if it yields the same value, because updatePageViewActivity
		// matches ACTION_DATE exactly.
		long actionDate = PageViewUtils.getBeginningDate(lastViewed);
        long timesViewed = 1;

		// The model starts at one view; when a row already exists, updatePageViewActivity ignores
		// this 1 and increments the stored count instead.
		PageActivityModel model = new PageActivityModel(0, pageId, pageVersion, userId, 0, PageAction.VIEW, actionDate, lastViewed, timesViewed, spaceKey);
		updatePageViewActivity(model);
	}

    //*************************************************************************
    // Check if need to track page view activity based on client settings
    //*************************************************************************
	@Override
	public boolean shouldTrackPageActivity(String spaceKey){
		// When tracking is limited to listed spaces, the key is lower-cased before the lookup, so
		// the tracked list must hold lower-case keys to match. When all spaces are tracked, the
		// key is not inspected.
		PageSettingModel pageSettingModel = settingService.getPageSetting();

		if(!pageSettingModel.isTrackAllSpaces())
		{
			List<String> trackedSpaces = pageSettingModel.getTrackedSpaceList();
			
			if(!trackedSpaces.contains(spaceKey.toLowerCase())){
				return false;
			}
		}
		
		return true;
	}
    //*************************************************************************
    // Track a view of the page by the current user
    //*************************************************************************
	@Override
    public boolean setPageViews(long pageId){
        // Id 0, and any id with no page, returns false before anything is recorded.
        if(pageId == 0) return false;

		PageSettingModel pageSettingModel = settingService.getPageSetting();
		
		AbstractPage abstractPage = pageManager.getAbstractPage(pageId);	
		if(abstractPage == null) return false;

		return setPageViews(abstractPage, pageSettingModel);
    }
    
	private boolean setPageViews(AbstractPage abstractPage, PageSettingModel pageSettingModel){
		// Records one view by the current user when they may view the page, the space is tracked
		// and tracking is enabled for the page. Returns false only if recording throws; a view
		// skipped for lack of permission still returns true.
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        // This name becomes the VIEWER key of the page-tracking row. All anonymous viewers
        // therefore share one row per page, and with name tracking disabled all signed-in viewers
        // share another.
        String userName = (user == null) ? "Anonymous" : user.getName();
		long pageId = abstractPage.getId();
		
        if (pageSettingModel.isDisableTrackingUserName() && user != null ) {
            userName = "Authorized User";
        }
        
        boolean hasViewPermission = false;
        
        try {
        	boolean isAdmin = isAdministrator();
        	// Administrators count as permitted even without page view permission; the two checks
        	// below can still withdraw it.
        	if(isAdmin || permissionManager.hasPermission(user, Permission.VIEW, abstractPage)) { 
            	hasViewPermission = true; 
            }

        	if(!pageSettingModel.isTrackAllSpaces()) { 
        		List<String> trackedSpaces = pageSettingModel.getTrackedSpaceList();
        		if(!trackedSpaces.contains(abstractPage.getSpaceKey().toLowerCase())){
        			hasViewPermission = false; 
        		}
        	}
        	
            if(!settingService.isEnableTrackingPage(pageId)){
                hasViewPermission = false;
            }	            
        }
        catch(Exception ex){
        	LOG.debug(ex.getMessage());
        }
        
        boolean status = true;
        
        try {            
            if(hasViewPermission) {               
            	PageViewModel pageViewModel = new PageViewModel();
                pageViewModel.setPageId(pageId);
                pageViewModel.setViewer(userName);
                pageViewModel.setPageName(abstractPage.getTitle());
                pageViewModel.setPageUrl(abstractPage.getUrlPath());
                pageViewModel.setSpaceKey(abstractPage.getSpaceKey());
                pageViewModel.setPageVersion(abstractPage.getVersion());

                // Writes happen in this order: per-viewer totals, per-day statistics, per-day
                // activity, then the cached counter.
                addPageTracking(pageViewModel);

                PageTrackingStatisticsDTO dto = new PageTrackingStatisticsDTO();

                String spaceKey = abstractPage.getSpaceKey(); 
                PageSummaryModel model = getPageSummary(spaceKey, pageId);
                
                long pageComments = commentManager.countComments(abstractPage);
                long totalPage = 0;
                long totalBlog = 0;
                
                // Negative totals are taken to mean the space has no stored summary. The space is
                // then counted once and its totals stored under PAGE_ID 0, so later views read
                // them through getPageSummary.
                if(model.getTotalBlog() < 0 || model.getTotalPage() < 0) {
                	Space space = spaceManager.getSpace(spaceKey);
                    totalPage = pageManager.getPages(space, true).size();
                    totalBlog = pageManager.getBlogPosts(space, true).size();

                    // store page and blog totals for that space
                    PageSummaryModel totalCommentModel = new PageSummaryModel(spaceKey.toLowerCase(), 0, totalPage, totalBlog, 0);
					addPageSummaryEntity(totalCommentModel);
                }
                else {
                	totalPage = model.getTotalPage();
                	totalBlog = model.getTotalBlog();
                }

                // Gives 0 for pages and for an empty type, and 1 for any other content type.
                int pageType = getPageType(abstractPage.getType());

                dto.setPageId(pageId);
                dto.setPageComments(pageComments);
                dto.setPageCount(totalPage);
                dto.setBlogCount(totalBlog);
                dto.setPageType(pageType);
                dto.setSpaceKey(spaceKey);
                
                addPageTrackingStatistics(dto);
                addPageViewActivity(pageId, abstractPage.getVersion(), abstractPage.getSpaceKey());

                // Bumps the cached count only if it is already cached; otherwise the next
                // countPageView reads the new total from the database.
                increasePageViewCountOnCache(pageId);
            }
        }
        catch (Exception ex){
        	status = false;

            LOG.error("Cannot add tracking for page " + pageId + " " + ex.getMessage());
        }	  
        return status;
	}
	
    //*************************************************************************
    // Increase cached page view count
    //*************************************************************************
    private void increasePageViewCountOnCache(long pageId){
        // Any failure, such as a cached value that is not a Long, is ignored and the cache is left
        // as it was.
        try{
            String cacheName = getPageViewCountCacheName();
            String cacheKey = getPageViewCountCacheKey(pageId);
            Cache cache = cacheManager.getCache(cacheName);

            Object cachedValue = cache.get(cacheKey);

            if(cachedValue != null){
                cache.put(cacheKey, (Long)cachedValue + 1);
            }
        }
        catch (Exception e){

        }
    }
    
    
    //*************************************************************************
    // Remove cached page view count of a page
    //*************************************************************************
    @Override
    public void resetPageViewCountOnCache(long pageId){
        String cacheName = getPageViewCountCacheName();
        String cacheKey = getPageViewCountCacheKey(pageId);
        Cache cache = cacheManager.getCache(cacheName);
        
        // Dropping the entry makes the next countPageView reload this page's total from the
        // database.
        cache.remove(cacheKey);
    }
    
    //*************************************************************************
    // Clear page view count cache
    //*************************************************************************
    @Override
    public void clearPageViewCountCache(){
        String cacheName = getPageViewCountCacheName();
        // Clears the cached counts of every page at once.
        cacheManager.getCache(cacheName).removeAll();
    }
	//*************************************************************************
    // Get list of page viewed by client from page tracking
    //*************************************************************************
	@Override
	public List<PageViewModel> getPageViewData(String spaceKey, int type) {
		// Totals stored views per page, optionally within one space. Only pages that exist, are
		// not deleted and are viewable by the current user are returned, each with its like count.
		// Type 1 keeps only pages, type 2 only blog posts, and any other type keeps both.
		List<PageViewModel> result = new ArrayList<PageViewModel>();
	    List<Object> querySubstitutions = Lists.newArrayList();
	    StringBuilder queryBuilder = new StringBuilder();
		
		if(StringUtils.isNotEmpty(spaceKey)){
			queryBuilder.append(" SPACE_KEY = ? ");
			querySubstitutions.add(spaceKey);
		}
			
	    Query query = Query.select();
	    
	    if(querySubstitutions.size() > 0){
	    	query = query.where(queryBuilder.toString(), querySubstitutions.toArray());
	    }
	    
	    // PAGE_ID comes first in the order, so all rows of a page are adjacent for the grouping
	    // loop.
	    PageTrackingEntity[] pageTrackingEntities = ao.find(PageTrackingEntity.class, query.order(" PAGE_ID DESC , TIMES_VIEWED DESC, LAST_VIEWED DESC, VIEWER ASC "));   
	   
	    // Group by page
	    List<PageViewModel> groupPageViews = new ArrayList<PageViewModel>();
	    PageViewModel model = new PageViewModel();
	    
	    for (PageTrackingEntity entity : pageTrackingEntities) { 
	    	// Adjacent rows of the same page add up their TIMES_VIEWED; rows with 3 and 5 views
	    	// give the group 8.
	    	if(model.getPageId() == entity.getPageId()){
	    		model.setTimesViewed(model.getTimesViewed() + entity.getTimesViewed());
	    	}
	    	else {
	    		model = new PageViewModel();
	    		model.setPageId(entity.getPageId());
	    		model.setTimesViewed(entity.getTimesViewed());
	    		model.setSpaceKey(entity.getSpaceKey());
	    		groupPageViews.add(model);
	    	}
	    }

	    // Permission is checked for the user bound to this request thread.
	    ConfluenceUser user = AuthenticatedUserThreadLocal.get();
	    
	    for(PageViewModel pageViewModel : groupPageViews){
	    	long pageId = pageViewModel.getPageId();
        	AbstractPage abstractPage = pageManager.getAbstractPage(pageId);
        	
            if(abstractPage != null){
            	if(!abstractPage.isDeleted() && permissionManager.hasPermission(user, Permission.VIEW, abstractPage)){
            		if(type == 1 && !"page".equalsIgnoreCase(abstractPage.getType())) continue;
            		if(type == 2 && !"blogpost".equalsIgnoreCase(abstractPage.getType())) continue;
            		
            		pageViewModel.setTotalLike(likeManager.countLikes(abstractPage));
            		
            		result.add(pageViewModel);
            	}        	
            }
	    }
	    
		return result;
	}	

	
	//*************************************************************************
    // Add a new downloaded attachment
    //*************************************************************************
	@Override
	public void addAttachmentActivity(String spaceKey, long pageId, long attachmentId, int version) {
		String userId = getUserKey();
		long lastViewed = DateTime.now().getMillis();
		long actionDate = PageViewUtils.getBeginningDate(lastViewed);
        // Versions of 0 or below are stored as 1.
        version = (version <= 0) ? 1 : version;

		// The space key is stored in lower case, and the action date is the start of the day,
		// giving one row per page, attachment, user and day.
		AttachmentActivityModel model = new AttachmentActivityModel(pageId, attachmentId, version, userId, PageAction.VIEW_ATTACHMENT, actionDate, lastViewed, spaceKey.toLowerCase());
		
		updateAttachmentActivity(model);
	}
	
	//*************************************************************************
	// Delete the attachments' activity from database
	//*************************************************************************
	@Override
	public void deleteAttachmentActivity(long attachmentId) {	
		// Removes the attachment's rows across all pages, users and days.
		AttachmentActivityEntity[] attachmentActivityEntities = ao.find(AttachmentActivityEntity.class, Query.select().where(" ATTACHMENT_ID = ? ", attachmentId));
		if(attachmentActivityEntities != null && attachmentActivityEntities.length > 0){
			ao.delete(attachmentActivityEntities);
		}
	}	
	
	//*************************************************************************
    // Get List of downloaded attachments per each page inside the space
    //*************************************************************************
	@Override
	public List<AttachmentActivityModel> getPageAttachmentActivities(long pageId, String startDate, String endDate) {
		// Returns one model per latest attachment version on the page, sorted by file name
		// ignoring case. An attachment with views in the date range gets its totals; otherwise it
		// gets a zero-view model with its file details and creator.
		List<AttachmentActivityModel> attachmentActivityModels = new ArrayList<AttachmentActivityModel>();
		
        AbstractPage abstractPage = pageManager.getAbstractPage(pageId);   
        List<Attachment> attachments = abstractPage.getLatestVersionsOfAttachments();
      
        String spaceKey = abstractPage.getSpaceKey();
        
        for (Attachment attachment : attachments) {
        	AttachmentActivityModel model = getPageAttachmentActivity(pageId, spaceKey, attachment, startDate, endDate);
        	
        	// Attachments with no views in the range still appear, so the list covers each latest
        	// attachment on the page.
        	if(model == null){
        		model = new AttachmentActivityModel(0, attachment.getId(), attachment.getFileName(), 0, 0, "", "", "", 
        				attachment.getDownloadPath(), attachment.getNiceFileSize(), spaceKey);
        		
            	// The attachment's creator fills the creator fields of the zero-view model.
            	getAttachmentCreator(model, attachment.getCreator());
        	}
        	
        	attachmentActivityModels.add(model);
		}
        
		Collections.sort(attachmentActivityModels, new Comparator<AttachmentActivityModel>() {
			@Override
			public int compare(AttachmentActivityModel o1, AttachmentActivityModel o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});
		
		return attachmentActivityModels;
	}
	
    //*************************************************************************
    // Get attachment activity information (total viewed) in the latest version
    //*************************************************************************
	public AttachmentActivityModel getPageAttachmentActivity(long pageId, String spaceKey, Attachment attachment, String startDate, String endDate) {		

		// Sums the views of one attachment on one page within the optional date range, and returns
		// null when no row falls in the range.
		List<Object> querySubstitutions = Lists.newArrayList();
		StringBuilder queryBuilder = new StringBuilder();
		
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
		queryBuilder.append("PAGE_ID = ? ");	
		querySubstitutions.add(pageId);
	
		queryBuilder.append("AND ATTACHMENT_ID = ? ");
		querySubstitutions.add(attachment.getId());

		if(StringUtils.isNotEmpty(startDate)){
			DateTime dt = formatter.parseDateTime(startDate);
			queryBuilder.append("AND ACTION_DATE >= ? ");
			querySubstitutions.add(dt.getMillis());
		}
		
		if(StringUtils.isNotEmpty(endDate)){
			DateTime dt = formatter.parseDateTime(endDate).plusSeconds(86399);
			queryBuilder.append("AND ACTION_DATE <= ? ");
			querySubstitutions.add(dt.getMillis());
		}

        AttachmentActivityModel model = null;

        // Latest viewed first
        Query selectQuery = Query.select("ID, ACTION_DATE, LAST_VIEWED, TIMES_VIEWED")
	           .where(queryBuilder.toString(), querySubstitutions.toArray())
	           .order(" LAST_VIEWED DESC ");

        AttachmentActivityEntity[] attachmentActivityEntities = ao.find(AttachmentActivityEntity.class, selectQuery);
        
        if(attachmentActivityEntities != null && attachmentActivityEntities.length > 0){        
            AttachmentActivityEntity entity = attachmentActivityEntities[0];
            // The first row has the latest LAST_VIEWED; if that value is 0, the row's action date
            // is used as the last view time.
            long lastViewed = entity.getLastViewed() > 0? entity.getLastViewed() : entity.getActionDate();
            
        	model = new AttachmentActivityModel(entity.getID(), attachment.getId(), attachment.getFileName(), lastViewed, 0, "", "", "", 
    				attachment.getDownloadPath(), attachment.getNiceFileSize(), spaceKey);
        	
        	getAttachmentCreator(model, attachment.getCreator());
        	
    		long totalViews = 0;
    		
            for (AttachmentActivityEntity attachmentActivityEntity : attachmentActivityEntities) { 
        		// Each row counts its TIMES_VIEWED, or 1 when that is 0, so rows with 3, 0 and 2
        		// give 6.
        		totalViews += attachmentActivityEntity.getTimesViewed() > 0 ? attachmentActivityEntity.getTimesViewed() : 1;
            }

            model.setViews(totalViews);
        }
		
		return model;
	}	
	
	//*************************************************************************
    // Get list of unique attachments' viewers
    //*************************************************************************
	@Override
	public List<AttachmentActivityModel> getAttachmentViewers(long attachmentId, String startDate, String endDate) {
		// Lists each distinct user who viewed the attachment in the optional date range, with
		// summed views, latest view time and version, sorted by full name. Rows are read in
		// batches of 50,000.
		List<Object> querySubstitutions = Lists.newArrayList();
		StringBuilder queryBuilder = new StringBuilder();
		
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

		queryBuilder.append("ATTACHMENT_ID = ? ");	
		querySubstitutions.add(attachmentId);	

		if(StringUtils.isNotEmpty(startDate)){
			DateTime dt = formatter.parseDateTime(startDate);
			queryBuilder.append("AND ACTION_DATE >= ? ");
			querySubstitutions.add(dt.getMillis());
		}
		
		if(StringUtils.isNotEmpty(endDate)){
			DateTime dt = formatter.parseDateTime(endDate).plusSeconds(86399);
			queryBuilder.append("AND ACTION_DATE <= ? ");
			querySubstitutions.add(dt.getMillis());
		}

		int totalItems = ao.count(AttachmentActivityEntity.class, Query.select().where(queryBuilder.toString(), querySubstitutions.toArray()));
		int pageSize = 50000;		
		int totalPages = (pageSize == 0) ?  0 :(int) (totalItems / pageSize);
		// 120,000 rows give 2 batches by division and 3 after this check.
		if (totalPages * pageSize < totalItems){
			totalPages++;
		}
		
		List<AttachmentActivityModel> attachmentActivityModels = new ArrayList<AttachmentActivityModel>();
		
		for(int pageIndex = 1; pageIndex <= totalPages; pageIndex++){
			int offset = (pageIndex - 1) * pageSize;
		
	        Query query = Query.select("ID, USER_ID, ACTION_DATE, LAST_VIEWED, TIMES_VIEWED, VERSION, SPACE_KEY")
						.where(queryBuilder.toString(), querySubstitutions.toArray())
						.order(" USER_ID ASC, ACTION_DATE DESC, LAST_VIEWED DESC ").limit(pageSize).offset(offset);
	
	        // The result list is shared across batches, so a user whose rows cross a batch
	        // boundary merges into one model.
	        getPartitionAttachmentViewers(attachmentId, attachmentActivityModels, query);		
		}
		
		Collections.sort(attachmentActivityModels, new Comparator<AttachmentActivityModel>() {
			@Override
			public int compare(AttachmentActivityModel o1, AttachmentActivityModel o2) {
				// The viewer's full name is held in the creator fields, which
				// getPartitionAttachmentViewers fills through getAttachmentCreator.
				return o1.getCreatorFullName().compareToIgnoreCase(o2.getCreatorFullName());
			}
		});
		
        return attachmentActivityModels;
	}
	
    private void getPartitionAttachmentViewers(long attachmentId, List<AttachmentActivityModel> attachmentActivityModels, Query query){
        // Folds one batch into the list. Consecutive rows with the same user id add to the last
        // model, and a new user id appends a model built from its first row.
        AttachmentActivityEntity[] attachmentActivityEntities = ao.find(AttachmentActivityEntity.class, query);
        
    	if(attachmentActivityEntities != null && attachmentActivityEntities.length > 0){
			AttachmentActivityModel model = null;

			if(attachmentActivityModels.size() > 0){	
				model = attachmentActivityModels.get(attachmentActivityModels.size() - 1);
			}
			
			for (AttachmentActivityEntity entity : attachmentActivityEntities) {
				// Blank and null ids both become empty, so anonymous rows fold into one model when
				// adjacent.
				String userId = StringUtils.isBlank(entity.getUserId()) ? "" : entity.getUserId();
				long views = (entity.getTimesViewed() == 0) ? 1 : entity.getTimesViewed(); 
				long lastViewed = entity.getLastViewed() == 0 ? entity.getActionDate() : entity.getLastViewed();

				// User ids are matched exactly here, unlike the case-insensitive grouping in the
				// page-activity reports.
				if(model != null && userId.equals(model.getUserId())){							
					model.setViews(model.getViews() + views);
				}
				else{
					// Within a user, rows run from the latest ACTION_DATE and LAST_VIEWED
					// downwards, so the first row supplies the latest view time and the version
					// stored with it.
					model = new AttachmentActivityModel(entity.getID(), attachmentId, "", lastViewed, views, "", 
							"", "", "", "", entity.getSpaceKey());
					model.setUserId(userId);
					model.setVersion(entity.getVersion());
			
					// Find user info
			        ConfluenceUser confluenceUser = userAccessor.getUserByKey(new UserKey(StringUtils.defaultString(userId)));
			        // Copies the viewer's name and avatar into the creator fields, or the
			        // placeholder names when no user is found.
			        getAttachmentCreator(model, confluenceUser);

			        attachmentActivityModels.add(model);
				}
				
            }			
		}
    }
    
    @Override
    public boolean shouldAddAttachmentView(long attachmentId, long lastViewed){
        // Throttles repeated attachment views per attachment and user. The first view seen is
        // accepted; a later one is rejected while it lies within the delay of the last accepted
        // time; each accepted view updates that time. All anonymous users share the anonymous key.
        String userKey = "anonymous";
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        
        if(user != null){
            userKey = user.getKey().toString();
        }

        String cacheName = "info.elitesoft.cache.pageview.attachment.view.attachmentid";
        // Keys combine attachment id and user key; attachment 42 viewed anonymously is stored as
        // 42.anonymous.
        String cacheKey = attachmentId + "." + userKey;
        
        // Entries expire 60 minutes after last access and the cache holds at most 5,000 of them;
        // an evicted entry makes the next view count as new.
        CacheSettings cacheSettings = new CacheSettingsBuilder()
                .expireAfterAccess(60L, TimeUnit.MINUTES)
                .maxEntries(5000)
                .build();

        Cache cache = cacheManager.getCache(cacheName, null, cacheSettings);
        Object cachedValue = cache.get(cacheKey);

        if(cachedValue == null){
            cache.put(cacheKey, lastViewed);
            
            return true;
        }
        else {
            long cacheLastViewed = (Long)cachedValue;
            long delayTime = 500L;
            
            if(StringUtils.isNotEmpty(userKey)){
                delayTime = 30000L;
            }

            // With 1,000,000 cached and a 30,000 ms delay, a view at 1,020,000 is rejected and one
            // at 1,040,000 is accepted. A rejected view does not update the entry, so the window
            // runs from the last accepted view.
            if(cacheLastViewed + delayTime >= lastViewed){
                return false;
            }
        }
        
        cache.put(cacheKey, lastViewed);
        
        return true;
    }

    //*************************************************************************
    // Get page view count, from cache when available
    //*************************************************************************
    @Override
    public long countPageView(long pageId) {
        // Returns the cached total when present. On a miss, the database total is cached and
        // returned; if the cache itself fails, the total comes straight from the database.
        long result = 0;
        
        try{
            String cacheName = getPageViewCountCacheName();
            String cacheKey = getPageViewCountCacheKey(pageId);
            Cache cache = cacheManager.getCache(cacheName);

            Object cachedValue = cache.get(cacheKey);

            if(cachedValue == null){ 
                long pageView = getPageViewCountFromDatabase(pageId);    
                
                cache.put(cacheKey, pageView);
                
                result += pageView;
            }
            else {
                // The cached value must be a Long, as stored above and by
                // increasePageViewCountOnCache; any other type throws and falls back to the
                // database.
                result += (Long)cachedValue;
            }
            
        }
        catch (Exception ex){
           result += getPageViewCountFromDatabase(pageId);
        }

        return result;
    }
    
    //*************************************************************************
    // Track a page view and return view count and display flags as JSON
    //*************************************************************************
    @Override
    public JSONObject updatePageViewCount(long pageId){
        // Records a view for the current user and returns JSON holding the view count and the
        // flags a client uses to decide what to show. A failure while computing flags or recording
        // leaves the flags at the values already reached, and JSON is still returned. The count is
        // read only when showPageView is true; otherwise it is 0.
        JSONObject jsonObject = new JSONObject();
        boolean isAnonymous = true;
        boolean isAdmin = false;
        boolean isSpaceAdmin = false;
        boolean showPageView = false;
		boolean showPageViewDetail = false;        
		boolean hasViewPermission = false; 
		boolean hasGoogleApiKey = false;
        
        try{  
            try{
                ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
                isAnonymous = (currentUser == null);
    			PageSettingModel pageSettingModel = settingService.getPageSetting();			
                hasGoogleApiKey = pageSettingModel.hasGoogleApiKey();
    			
				AbstractPage abstractPage = pageManager.getAbstractPage(pageId);
				
				isAdmin = isAdministrator();
				
				// Administrators are treated as space administrators with statistics access,
				// whatever the settings say.
				if(isAdmin){
					isSpaceAdmin = true;
					hasViewPermission = true;
				}
				else {
					// Space administrators qualify only when the settings allow it.
					isSpaceAdmin = (pageSettingModel.isAllowSpaceAdmin() && isSpaceAdmin(abstractPage));
					hasViewPermission = isSpaceAdmin;
				}
				
				if(!hasViewPermission){
					hasViewPermission = hasViewingStatisticsPermission(pageSettingModel);
				}
				
				// The count is shown when the page has tracking enabled and either the user has
				// some statistics right or the settings show counts to everyone.
				showPageView = (settingService.isEnableTrackingPage(pageId) && (isAdmin || isSpaceAdmin || hasViewPermission || pageSettingModel.isShowPageView()));           
				// Details need a statistics right, or a signed-in user who can see the count and
				// whose settings enable details.
				showPageViewDetail = (isAdmin || isSpaceAdmin || hasViewPermission || (!isAnonymous && showPageView && pageSettingModel.isShowPageViewDetail()));			
				
	        	// Pages outside the tracked spaces show neither count nor details, overriding the
	        	// checks above.
	        	if(!pageSettingModel.isTrackAllSpaces()) { 
	        		List<String> trackedSpaces = pageSettingModel.getTrackedSpaceList();
	        		if(!trackedSpaces.contains(abstractPage.getSpaceKey().toLowerCase())){
	        			showPageView = false;
	        			showPageViewDetail = false;
	        		}
	        	}
	      
	            // The view is recorded after the flags are computed, whatever their values;
	            // setPageViews applies its own permission and tracking checks.
	            setPageViews(abstractPage, pageSettingModel);        
             }
            catch(Exception ex){}

            long views = 0;

            if(showPageView) {
                views = countPageView(pageId);
            }

            // Return view count by json
            jsonObject.put("v", views);
            // Besides v for the view count, the short keys carry, in order: anonymous,
            // administrator, space administrator, statistics permission, show count, show details,
            // and whether a Google API key is set.
            jsonObject.put("an", isAnonymous);
            jsonObject.put("ad", isAdmin);
            jsonObject.put("sa", isSpaceAdmin);
            jsonObject.put("hvp", hasViewPermission);
            jsonObject.put("spv", showPageView);
            jsonObject.put("spvd", showPageViewDetail);
            jsonObject.put("sm", hasGoogleApiKey);
        }
        catch (JSONException e)
        {
            LOG.error("Unable to create a JSON object based on this object", e);
        }
        
        return jsonObject;
    }

	/**
	 * True when the current user holds SETSPACEPERMISSIONS in the page's space; a null page or any
	 * failure gives false.
	 */
	private boolean isSpaceAdmin(AbstractPage abstractPage){
		try {
			if(abstractPage == null) return false;
			
			return spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", abstractPage.getSpace(), AuthenticatedUserThreadLocal.get());
		} catch(Exception ex) { 
			return false;
		}
	}

    
    //*************************************************************************
    // Get page view count cache name
    //*************************************************************************    
    private String getPageViewCountCacheName(){
        return "info.elitesoft.cache.pageview.count.pageid";
    }
    //*************************************************************************
    // Get page view count cache key
    //*************************************************************************    
    private String getPageViewCountCacheKey(long pageId){
        // Each key repeats the cache name before the page id, giving one entry per page.
        return getPageViewCountCacheName() + "." + pageId;
    }
    
    private String getPageViewStatisticsConditionCacheName(){
        return "info.elitesoft.cache.pageview.statistics.condition";
    }
    
    private String getPageViewStatisticsConditionCacheKey(String userKey){
        // A user with an empty key shares the anonymous entry.
        if(StringUtils.isEmpty(userKey)) {
        	userKey = "anonymous";
        }
        
        return getPageViewStatisticsConditionCacheName() + "." + userKey;
    }
	//*************************************************************************
    // Get page view count from database
    //*************************************************************************
    private long getPageViewCountFromDatabase(long pageId){
    	// Prefers a single SQL SUM. A result of -1 means that query failed, and the total is then
    	// summed row by row through Active Objects, reading only TIMES_VIEWED.
    	long result = getPageViewCountByQueryDSL(pageId);

    	if(result < 0) {
        	result = 0;
            PageTrackingEntity[] pageTrackingEntities = ao.find(PageTrackingEntity.class, Query.select("TIMES_VIEWED").where(" PAGE_ID = ? ", pageId));
   
            for(PageTrackingEntity page : pageTrackingEntities){
                result += page.getTimesViewed();
            }
    	}

        return result;
    }

    //*************************************************************************
	// Determine the condition that shows the ViewingStatistic panel based on user's permission
	//************************************************************************
    @Override
    public boolean shouldDisplayPageViewStatisticsCondition()
    {
    	// Anonymous users never see the panel. For signed-in users the decision is cached per user
    	// key, so changes to settings or group membership show only after
    	// clearPageViewStatisticsConditionCache or an eviction. If the cache fails, the decision
    	// is computed directly; if that fails too, the answer is false.
    	try {
	        try{
	            ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
		        if(currentUser == null){
		            return false;
		        }
				String cacheName = getPageViewStatisticsConditionCacheName();
				String cacheKey = getPageViewStatisticsConditionCacheKey(currentUser.getKey().getStringValue());
				Cache cache = cacheManager.getCache(cacheName);
				Object cachedValue = cache.get(cacheKey);

				if(cachedValue == null){
					boolean shouldDisplay = shouldDisplayPageViewsItem();
					cache.put(cacheKey, shouldDisplay);

					return shouldDisplay;
				}

	            return (Boolean)cachedValue;
			}
	    	catch(Exception ex){
	    	}
	    	
            return shouldDisplayPageViewsItem();
        }
        catch (Exception e) {
        }
        	
    	return false;
    }
    
    //*************************************************************************
    // Clear statistics condition cache
    //*************************************************************************
    @Override
    public void clearPageViewStatisticsConditionCache(){
        String cacheName = getPageViewStatisticsConditionCacheName();
        cacheManager.getCache(cacheName).removeAll();
    }    
    
    //*************************************************************************
    // Check if current user is an admin
    //*************************************************************************
    @Override
    public boolean isAdministrator(){
        try {
            // The group check in isUserMemberOfOneGroup also admits system and Confluence
            // administrators; any failure returns false.
            final Set<String> CONFLUENCE_ADMINISTRATORS_GROUP_NAMES = Collections.unmodifiableSet(Sets.newHashSet("confluence-administrators"));
            
            ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
            return isUserMemberOfOneGroup(currentUser, CONFLUENCE_ADMINISTRATORS_GROUP_NAMES);
        }
		catch(Exception ex){
		}
	    
        return false;
    }
    
    
    //*************************************************************************
    // Check Viewing statistics permission
    //*************************************************************************
    @Override
    public boolean hasViewingStatisticsPermission(PageSettingModel pageSettingModel){
        // Checks in turn: signed in, Confluence administrator, system administrator, lower-cased
        // user name in the access list, then membership in any listed group that still exists. The
        // first check that succeeds returns true.
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        if(currentUser == null){
            return false;
		}

        if(permissionManager.isConfluenceAdministrator(currentUser)){
            return true;
        }

        if(permissionManager.isSystemAdministrator(currentUser)){
            return true;
        }

		// The lower-cased name is looked up, so the access list must hold lower-case names to
		// match.
		if(pageSettingModel.getAccessUserList().contains(currentUser.getName().toLowerCase())){
			return true;
		}

        if(isUserMemberOfOneGroup(currentUser, getValidGroupNames(pageSettingModel.getAccessGroupList()))){
            return true;
        }

        return false;
    }

	
    //*************************************************************************
    // Check if user belongs to one of the groups; administrators always do
    //*************************************************************************
    protected boolean isUserMemberOfOneGroup(ConfluenceUser user, final Set<String> groupNames){
		// Administrators pass before any group is consulted, so an empty group set still admits
		// them.
		if (permissionManager.isSystemAdministrator(user) || permissionManager.isConfluenceAdministrator(user)){
			return true;
		}
		
        try {
            Collection<String> result = Collections2.filter(getUserGroups(user), new Predicate<String>(){
                public boolean apply(String userGroupName){
                    for (String groupName : groupNames){
                        // Group names match ignoring case, and null entries in groupNames are
                        // skipped.
                        if (groupName != null && groupName.equalsIgnoreCase(userGroupName)) {
                            return true;
                        }
                    }

                    return false;
                }
            });

            return !result.isEmpty();
        }
        catch (Exception ex){
 
        }
     
        // A failure while reading the user's groups counts as not a member.
        return false;
    }

    //*************************************************************************
    // Get valid group names
    //*************************************************************************
    private Set<String> getValidGroupNames(Collection<String> groupNames){
        // Keeps only non-null names of groups that currently exist, so deleted groups named in the
        // settings grant nothing.
        return Sets.newHashSet(
        		Collections2.filter(groupNames,
        		Predicates.<String>and(Predicates.notNull(), new Predicate<String>(){
                    public boolean apply(String groupName)
                    {
                        return userAccessor.getGroup(groupName) != null;
                    }
        })));
    }

    //*************************************************************************
    // Get user group
    //*************************************************************************
    private List<String> getUserGroups(ConfluenceUser user){
        return userAccessor.getGroupNames(user);
    }

	//*************************************************************************
    // Check if the current user is admin of a tracked space
    //*************************************************************************
	private boolean isSpaceAdministrator(PageSettingModel pageSettingModel){
		// True when the current user holds SETSPACEPERMISSIONS in at least one global,
		// non-archived space among the tracked spaces, or among all spaces when all are tracked.
		// Tracked keys with no space are skipped, and any failure gives false.
		try {
			List<Space> spaceList;
			   		   
			if(pageSettingModel.isTrackAllSpaces()) {
				spaceList = spaceManager.getAllSpaces(); 
			}
			else {
		        spaceList = new ArrayList<Space>();
		        
				List<String> trackedSpaces = pageSettingModel.getTrackedSpaceList();
				for(String spaceKey : trackedSpaces){			
					Space space = spaceManager.getSpace(spaceKey);
					
					if(space != null) {
				        
						spaceList.add(space);
					}
				}
				
			}
			
			ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

		    for (Space space : spaceList) {
		    	if(space.isGlobal() && !space.isArchived() && spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", space, currentUser)){ 
		    		return true;
		    	}
		    }
	    
		} catch(Exception e) {
			return false;
		}

		return false;
	}	
	
 
	private Attachment findAttachment(List<Attachment> attachments, long attachmentId){
		// Returns the attachment with the given id, or null for a null or empty list, id 0, or no
		// match.
		if(attachments == null || attachments.size() == 0 || attachmentId == 0){
			return null;
		}
		
		for(Attachment attachment : attachments){
			if(attachment.getId() == attachmentId){
				return attachment;
			}
		}

		return null;
	}	
	
	private int getPageType(String pageType){
		// Maps a content type to the stored PAGE_TYPE: 0 for page or empty, 1 for anything else,
		// such as blogpost.
		if(StringUtils.isEmpty(pageType) || pageType.equalsIgnoreCase("page")){
			return 0; // page
		}
		return 1; // blog
	}
	
	public PageSummaryModel getPageSummary(String spaceKey, long pageId){
	   // Reads the space's totals row (PAGE_ID 0, lower-cased space key) and the page's comment
	   // row in one query. The page row is matched with the same empty space key that
	   // updatePageSummary writes for page rows. Fields with no matching row keep the model's
	   // defaults.
	   PageSummaryModel model = new PageSummaryModel();
	   String commentSpaceKey = "";

       PageSummaryEntity[] pageSummaryEntities = ao.find(PageSummaryEntity.class, 
             Query.select().where(" (PAGE_ID = 0 AND SPACE_KEY = ? ) OR ( PAGE_ID = ? AND SPACE_KEY = ? )", spaceKey.toLowerCase(),  pageId, commentSpaceKey));
  
       if(pageSummaryEntities != null && pageSummaryEntities.length > 0){
    	   for (PageSummaryEntity entity : pageSummaryEntities) { 
    		   if(entity.getPageId() == 0){
    			   model.setTotalBlog(entity.getTotalBlog());
    			   model.setTotalPage(entity.getTotalPage());
    		   }
    		   else {
    			   model.setTotalComment(entity.getTotalComment());
    		   }
    	   }
       }  
		
	   return model;
	}
	
	@Override
	public void updatePageSummary(String spaceKey, long pageId){
		 // Page id 0 refreshes the space's page and blog totals, counted through the page manager;
		 // any other id refreshes that page's comment count. A page id with no page is ignored.
		 if(pageId == 0) {
             Space space = spaceManager.getSpace(spaceKey);
             
             long totalPage = pageManager.getPages(space, true).size();
             long totalBlog = pageManager.getBlogPosts(space, true).size();

             PageSummaryModel model = new PageSummaryModel(spaceKey.toLowerCase(), 0, totalPage, totalBlog, 0);
             addPageSummaryEntity(model);
		 }
		 else {
			 AbstractPage page = pageManager.getAbstractPage(pageId);			 
			 if(page != null){			 
				 long pageComments = commentManager.countComments(page);
				 
				 PageSummaryModel model = new PageSummaryModel("", pageId, 0, 0, pageComments);
				 addPageSummaryEntity(model);
			 }
		 }
	}
	
	public void addPageTracking(PageViewModel pageViewModel){
	    // Keeps one row per page and viewer name. A repeat view adds one to TIMES_VIEWED and
	    // refreshes the last view time, name, URL, space and version; a first view creates the row
	    // with one view.
	    PageTrackingEntity[] pageTrackingEntities = ao.find(PageTrackingEntity.class, Query.select().where(" PAGE_ID = ? AND VIEWER = ? ", pageViewModel.getPageId(), pageViewModel.getViewer()));

		if(pageTrackingEntities != null && pageTrackingEntities.length > 0){
			// Only the first matching row is updated.
			long timesViewed = pageTrackingEntities[0].getTimesViewed() + 1;
			long lastViewed = DateTime.now().getMillis();
			
			pageTrackingEntities[0].setTimesViewed(timesViewed);
			pageTrackingEntities[0].setLastViewed(lastViewed);
			pageTrackingEntities[0].setPageName(pageViewModel.getPageName());
			pageTrackingEntities[0].setPageUrl(pageViewModel.getPageUrl());
			pageTrackingEntities[0].setSpaceKey(pageViewModel.getSpaceKey());	
			pageTrackingEntities[0].setPageVersion(pageViewModel.getPageVersion());
				
			pageTrackingEntities[0].save();
		}
		else {
			ao.create(PageTrackingEntity.class, 
			   	     new DBParam("PAGE_ID", pageViewModel.getPageId()),
			         new DBParam("VIEWER", pageViewModel.getViewer()),
			         new DBParam("PAGE_NAME", pageViewModel.getPageName()),	
			         new DBParam("PAGE_URL", pageViewModel.getPageUrl()),
			         new DBParam("LAST_VIEWED", DateTime.now().getMillis()),
			         new DBParam("TIMES_VIEWED", 1L),
			         new DBParam("SPACE_KEY", pageViewModel.getSpaceKey()),	
			         new DBParam("PAGE_VERSION", pageViewModel.getPageVersion())).save();
		}
	}

    public void addPageTrackingStatistics(PageTrackingStatisticsDTO dto){
	    // Keeps one statistics row per page per local day, keyed by that day's midnight in
	    // LAST_VIEWED, and overwrites the dto's lastViewed with that midnight. Each call adds one
	    // to PAGE_VIEWS and replaces the comment, page and blog counts and the modification time
	    // with the latest values.
	    DateTime now = DateTime.now();
	    DateTime today = new DateTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), 0, 0, 0);
	    dto.setLastViewed(today.getMillis());
	    
	    PageTrackingStatisticsEntity[] pageTrackingStatisticsEntities = ao.find(PageTrackingStatisticsEntity.class, Query.select()
	              .where(" PAGE_ID = ? AND LAST_VIEWED = ? ", dto.getPageId(), dto.getLastViewed()));
	   
	    // LAST_MODIFIED keeps the exact time of this call, while LAST_VIEWED holds only the day.
	    long lastModified = DateTime.now().getMillis();
	    String spaceKey = dto.getSpaceKey();
	    long pageComments = dto.getPageComments();
	    long totalPage = dto.getPageCount();
	    long totalBlog = dto.getBlogCount();
	    
		if(pageTrackingStatisticsEntities != null && pageTrackingStatisticsEntities.length > 0){
			long pageViews = pageTrackingStatisticsEntities[0].getPageViews() + 1;
			pageTrackingStatisticsEntities[0].setPageViews(pageViews);
			pageTrackingStatisticsEntities[0].setLastViewed(dto.getLastViewed());
			pageTrackingStatisticsEntities[0].setSpaceKey(spaceKey);
			
			pageTrackingStatisticsEntities[0].setPageComments(pageComments);
			pageTrackingStatisticsEntities[0].setBlogCount(totalBlog);
			pageTrackingStatisticsEntities[0].setPageCount(totalPage);
			pageTrackingStatisticsEntities[0].setLastModified(lastModified);		
					
			pageTrackingStatisticsEntities[0].save();
		}
		else {
			ao.create(PageTrackingStatisticsEntity.class, 
				   	     new DBParam("PAGE_ID", dto.getPageId()),
				         new DBParam("SPACE_KEY", spaceKey),	
				         new DBParam("PAGE_VIEWS", 1L),
				         new DBParam("PAGE_COMMENTS", pageComments),
				         new DBParam("LAST_VIEWED", dto.getLastViewed()),
						 new DBParam("PAGE_TYPE", dto.getPageType()),
				         new DBParam("BLOG_COUNT", totalBlog),
				         new DBParam("PAGE_COUNT", totalPage),
				         new DBParam("LAST_MODIFIED", lastModified)).save();				
		}
	}

    public long getPageViewCountByQueryDSL(long pageId){
    	// Sums TIMES_VIEWED over the page's tracking rows in SQL. No rows give a null sum and
    	// return 0; any exception returns -1, which getPageViewCountFromDatabase uses as the
    	// signal to recount through Active Objects.
    	try{
			PageTrackingTable PAGE_TRACKING = (PageTrackingTable) queryDSLMapper.getMapping(PageTrackingEntity.class);

			BooleanBuilder selectCondition = new BooleanBuilder(PAGE_TRACKING.PAGE_ID.eq(pageId));

			SQLQuery query = getSqlQuery()
					.from(PAGE_TRACKING)
					.where(selectCondition);

			List<Long> totalViews = query.list(PAGE_TRACKING.TIMES_VIEWED.sum());

			if(totalViews != null && totalViews.size() > 0 && totalViews.get(0) != null){
				return totalViews.get(0);
			}
			
			return 0;
    	}
    	catch(Exception ex){

    	}

		return -1;
    }
    
	private SQLQuery getSqlQuery(){
		// Builds a QueryDSL query on the JDBC connection of the current plugin Hibernate session,
		// using the configuration from QueryDslHelper; a HibernateException is rethrown unchecked.
		Session session = sessionFactory.getSession();
		try{
			return new SQLQuery(session.connection(), QueryDslHelper.getConfiguration(session));
		}
		catch(HibernateException e){
			throw new RuntimeException(e);
		}
	}
	

	//*************************************************************************
	// Get configuration value from database
	//*************************************************************************
	private String GetStringPluginSetting(String key) {
		// Returns an empty string for a missing key or any failure; unlike the integer reader, it
		// never writes a default.
		try {
			PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
			
			if(pluginSettings.get(PLUGIN_STORAGE_KEY + "." + key) == null) {
				return "";
			}
			
            String value = pluginSettings.get(PLUGIN_STORAGE_KEY + "." + key).toString(); 
            if(StringUtils.isEmpty(value)){
                value = "";
            }

			return value;
			
		} catch(Exception e) {
			return "";
		}
	}	
	
	private void addPageActivityEntity(PageActivityModel pageActivityModel)
	{
       // Inserts a row copied field by field from the model, with no duplicate check; callers
       // decide whether a row is added or merged.
       PageActivityEntity pageActivityEntity = ao.create(PageActivityEntity.class);
       pageActivityEntity.setPageId(pageActivityModel.getPageId());
       pageActivityEntity.setUserId(pageActivityModel.getUserId());
       pageActivityEntity.setCommentId(pageActivityModel.getCommentId());
       pageActivityEntity.setActionDate(pageActivityModel.getActionDate());
       pageActivityEntity.setLastViewed(pageActivityModel.getLastViewed());
       pageActivityEntity.setTimesViewed(pageActivityModel.getTimesViewed());
       pageActivityEntity.setAction(pageActivityModel.getAction());
       pageActivityEntity.setSpaceKey(pageActivityModel.getSpaceKey());
       pageActivityEntity.setPageVersion(pageActivityModel.getPageVersion());
	   pageActivityEntity.save();
	}
	
	private void addPageSummaryEntity(PageSummaryModel model){
	     // Upserts the summary row keyed by page id and lower-cased space key. All three totals
	     // are overwritten, so a caller refreshing only comments passes zero page and blog totals.
	     PageSummaryEntity[] pageSummaryEntities = ao.find(PageSummaryEntity.class, 
	             Query.select().where(" PAGE_ID = ? AND SPACE_KEY = ? ", model.getPageId(),  model.getSpaceKey().toLowerCase()));
	  
	       if(pageSummaryEntities != null && pageSummaryEntities.length > 0){
	    	   pageSummaryEntities[0].setPageId(model.getPageId());
	    	   // The key is written as given, not lower-cased. Callers here pass it already
	    	   // lower-cased or empty, which keeps the lookup above in step with the stored value.
	    	   pageSummaryEntities[0].setSpaceKey(model.getSpaceKey());
	    	   pageSummaryEntities[0].setTotalBlog(model.getTotalBlog());
	    	   pageSummaryEntities[0].setTotalPage(model.getTotalPage());
	    	   pageSummaryEntities[0].setTotalComment(model.getTotalComment());
	    	   pageSummaryEntities[0].save();
	       }
	       else {
	           PageSummaryEntity pageSummaryEntity = ao.create(PageSummaryEntity.class);
	           pageSummaryEntity.setPageId(model.getPageId());
	           pageSummaryEntity.setSpaceKey(model.getSpaceKey());
	           pageSummaryEntity.setTotalBlog(model.getTotalBlog());
	           pageSummaryEntity.setTotalPage(model.getTotalPage());
	           pageSummaryEntity.setTotalComment(model.getTotalComment());
	           pageSummaryEntity.save();
	       }
		}
	
	private String getUserKey(){
		// Returns the current user's key, an empty string for anonymous requests, or the
		// authorizeduser placeholder when user-name tracking is disabled; getUserStatisticsModel
		// and getAttachmentCreator recognise that placeholder.
		String userId = "";
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		
		if(user != null) 
		{ 
			userId = user.getKey().toString();

			// Hide the real user when tracking user names is disabled
			PageSettingModel pageSettingModel = settingService.getPageSetting();
			if(pageSettingModel.isDisableTrackingUserName()){
				userId = "authorizeduser";
			}
		}
		
		return userId;
	}
	
	private void updateAttachmentActivity(AttachmentActivityModel attachmentActivityModel)
	{
		// Upserts by page, attachment, user and action date. A match adds one to TIMES_VIEWED and
		// refreshes the action, space, version and last view time; otherwise a new row starts at
		// one view.
		long actionDate = attachmentActivityModel.getActionDate();
		
        AttachmentActivityEntity[] attachmentActivityEntities = ao.find(AttachmentActivityEntity.class, 
                Query.select().where(" PAGE_ID = ? AND ATTACHMENT_ID = ? AND USER_ID = ? AND ACTION_DATE = ?", 
                		attachmentActivityModel.getPageId(), attachmentActivityModel.getAttachmentId(), attachmentActivityModel.getUserId(), actionDate));
           
        if(attachmentActivityEntities != null && attachmentActivityEntities.length > 0){
            AttachmentActivityEntity entity = attachmentActivityEntities[0];
            entity.setAction(attachmentActivityModel.getAction());
            entity.setSpaceKey(attachmentActivityModel.getSpaceKey());
            entity.setVersion(attachmentActivityModel.getVersion());
            entity.setLastViewed(attachmentActivityModel.getLastViewed());
            entity.setTimesViewed(entity.getTimesViewed() + 1);
            entity.save();
        }
        else { 	
        	AttachmentActivityEntity entity = ao.create(AttachmentActivityEntity.class);
        	entity.setPageId(attachmentActivityModel.getPageId());
        	entity.setUserId(attachmentActivityModel.getUserId());
        	entity.setAttachmentId(attachmentActivityModel.getAttachmentId());
        	entity.setActionDate(attachmentActivityModel.getActionDate());
        	entity.setAction(attachmentActivityModel.getAction());
            entity.setSpaceKey(attachmentActivityModel.getSpaceKey());
            entity.setVersion(attachmentActivityModel.getVersion());
            entity.setLastViewed(attachmentActivityModel.getLastViewed());
            entity.setTimesViewed(1);
        	entity.save();
        }
	}
	
	
	private AttachmentActivityModel getAttachmentCreator(AttachmentActivityModel model, ConfluenceUser confluenceUser){
        // Fills the creator fields from the given user, or else uses the anonymous defaults and
        // the bundled default avatar. Without a user, the authorizeduser placeholder id gets a
        // fixed full name. Returns the same model it was given.
        String creatorName = "";
        String creatorFullName = "Anonymous";
        String creatorAvatar = "/download/resources/com.elitesoftsp.confluence.page.tracking.plugins:page-tracking-main-res/images/default.png";

        if(confluenceUser != null) {
        	creatorName = confluenceUser.getName();
        	creatorFullName = confluenceUser.getFullName();
        	creatorAvatar = userAccessor.getUserProfilePicture(confluenceUser).getDownloadPath();
        }
        else if("authorizeduser".equals(model.getUserId())) {
        	creatorFullName = "Authorized User";
        }
        
        model.setCreatorName(creatorName);
        model.setCreatorFullName(creatorFullName);
        model.setCreatorAvatar(creatorAvatar);
        
        return model;
	}
	
	
	private boolean shouldDisplayPageViewsItem() {
        // Shows the statistics panel to administrators, to users with viewing-statistics rights,
        // and, when the settings allow, to administrators of any tracked space.
        final Set<String> CONFLUENCE_ADMINISTRATORS_GROUP_NAMES = Collections.unmodifiableSet(Sets.newHashSet("confluence-administrators"));
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        boolean isAdmin = isUserMemberOfOneGroup(currentUser, CONFLUENCE_ADMINISTRATORS_GROUP_NAMES);
        
        if(isAdmin) return true;
        
        PageSettingModel pageSettingModel = settingService.getPageSetting();
        if(hasViewingStatisticsPermission(pageSettingModel)) return true;
                
        if(pageSettingModel.isAllowSpaceAdmin() && isSpaceAdministrator(pageSettingModel)) return true;

	    return false;
	}
}
