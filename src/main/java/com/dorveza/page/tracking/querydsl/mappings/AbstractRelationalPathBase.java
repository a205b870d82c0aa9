package com.dorveza.page.tracking.querydsl.mappings;

import com.dorveza.page.tracking.querydsl.DatabaseNameHelper;
import com.mysema.query.sql.ColumnMetadata;
import com.mysema.query.sql.RelationalPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.StringPath;

/**
 * A table path whose table and column names are those the database holds, as the helper resolves
 * them. Without an alias the table's own name stands in, so the query names no alias.
 */
public abstract class AbstractRelationalPathBase<T> extends RelationalPathBase<T> {

    private final DatabaseNameHelper databaseNameHelper;

    protected AbstractRelationalPathBase(Class<T> type, String alias, String schema, String tableName, DatabaseNameHelper databaseNameHelper) {
        super(type, alias != null ? alias : databaseNameHelper.getCaseSensitiveTableName(tableName), schema,
                databaseNameHelper.getCaseSensitiveTableName(tableName));
        this.databaseNameHelper = databaseNameHelper;
    }

    @Override
    protected <A extends Number & Comparable<?>> NumberPath<A> createNumber(String property, Class<? super A> type) {
        return withColumnName(super.<A>createNumber(property, type), property);
    }

    @Override
    protected StringPath createString(String property) {
        return withColumnName(super.createString(property), property);
    }

    private <P extends com.mysema.query.types.Path<?>> P withColumnName(P path, String property) {
        addMetadata(path, ColumnMetadata.named(databaseNameHelper.getCaseSensitiveColumnName(getTableName(), property)));
        return path;
    }
}
