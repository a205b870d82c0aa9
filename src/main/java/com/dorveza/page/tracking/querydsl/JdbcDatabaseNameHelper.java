package com.dorveza.page.tracking.querydsl;

import com.atlassian.hibernate.PluginHibernateSessionFactory;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads table and column names from the JDBC metadata of the host's connection, and gives the one
 * that matches the asked name whatever its case. A name the database does not hold is given back
 * as asked.
 */
public class JdbcDatabaseNameHelper implements DatabaseNameHelper {

    private final PluginHibernateSessionFactory sessionFactory;

    public JdbcDatabaseNameHelper(PluginHibernateSessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public String getCaseSensitiveTableName(String systemDependedTableName) {
        try {
            return find(metaData().getTables(null, null, null, new String[]{"TABLE"}), "TABLE_NAME", systemDependedTableName);
        } catch (Exception e) {
            return systemDependedTableName;
        }
    }

    @Override
    public String getCaseSensitiveColumnName(String tableName, String columnName) {
        try {
            return find(metaData().getColumns(null, null, tableName, null), "COLUMN_NAME", columnName);
        } catch (Exception e) {
            return columnName;
        }
    }

    private DatabaseMetaData metaData() throws Exception {
        return sessionFactory.getSession().connection().getMetaData();
    }

    private static String find(ResultSet resultSet, String column, String name) throws SQLException {
        try {
            while (resultSet.next()) {
                if (resultSet.getString(column).equalsIgnoreCase(name)) {
                    return resultSet.getString(column);
                }
            }
            return name;
        } finally {
            resultSet.close();
        }
    }
}
