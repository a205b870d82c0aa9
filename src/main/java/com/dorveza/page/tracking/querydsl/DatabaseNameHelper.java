/*
 * Declares two name lookups: one for a table, one for a column within a named table.
 */
package com.dorveza.page.tracking.querydsl;

public interface DatabaseNameHelper {

    String getCaseSensitiveTableName(String systemDependedTableName);

    String getCaseSensitiveColumnName(String tableName, String columnName);
}
