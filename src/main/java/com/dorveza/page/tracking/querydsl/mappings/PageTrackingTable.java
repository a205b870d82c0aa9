/*
 * Describes the page-tracking table as QueryDSL paths: one typed path per column, so queries can
 * refer to columns by field instead of raw strings. The constructor passes the entity class,
 * alias, an empty string, the table name and the name helper to the base class.
 */
package com.dorveza.page.tracking.querydsl.mappings;

import com.dorveza.page.tracking.activeobjects.PageTrackingEntity;
import com.dorveza.page.tracking.querydsl.DatabaseNameHelper;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.StringPath;

public class PageTrackingTable extends AbstractRelationalPathBase<PageTrackingEntity> {

    /**
     * Passed to the base class as the table name.
     */
    public static final String TABLE_NAME = "AO_572ACE_PAGE_TRACKING";

    /**
     * Instance fields, created anew for each table object and so tied to that object's alias.
     */
    public final NumberPath<Long> ID = createNumber("ID", Long.class);
    public final NumberPath<Long> LAST_VIEWED = createNumber("LAST_VIEWED", Long.class);
    public final NumberPath<Long> PAGE_ID = createNumber("PAGE_ID", Long.class);
    public final StringPath PAGE_NAME = createString("PAGE_NAME");
    public final StringPath PAGE_URL = createString("PAGE_URL");
    public final StringPath SPACE_KEY = createString("SPACE_KEY");
    public final NumberPath<Long> TIMES_VIEWED = createNumber("TIMES_VIEWED", Long.class);
    public final StringPath VIEWER = createString("VIEWER");
    /**
     * The only Integer column; the other number columns are Long.
     */
    public final NumberPath<Integer> PAGE_VERSION = createNumber("PAGE_VERSION", Integer.class);

    public PageTrackingTable(DatabaseNameHelper databaseNameHelper, String alias) {
        // The alias is null when the table comes from QueryDSLMapper.getMapping(clazz) with no
        // variable.
        super(PageTrackingEntity.class, alias, "", TABLE_NAME, databaseNameHelper);
    }
}
