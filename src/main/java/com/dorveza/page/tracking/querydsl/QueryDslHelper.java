/*
 * Turns the Hibernate dialect behind a Session into QueryDSL SQL templates and a Configuration
 * built from them. getDialect reads the dialect class from the session factory. It returns the
 * first mapped template builder whose dialect class is that class or a supertype of it. If none
 * matches, it tries an H2 dialect found by name. Anything else throws. getConfiguration builds on
 * getDialect. stringCast is a standalone helper for building cast expressions.
 */
package com.dorveza.page.tracking.querydsl;

import com.atlassian.hibernate.dialect.MySQLDialect;
import com.google.common.collect.ImmutableMap;
import com.mysema.query.sql.Configuration;
import com.mysema.query.sql.H2Templates;
import com.mysema.query.sql.HSQLDBTemplates;
import com.mysema.query.sql.MySQLTemplates;
import com.mysema.query.sql.OracleTemplates;
import com.mysema.query.sql.PostgresTemplates;
import com.mysema.query.sql.SQLServer2008Templates;
import com.mysema.query.sql.SQLTemplates;
import com.mysema.query.types.Expression;
import com.mysema.query.types.Ops;
import com.mysema.query.types.expr.StringExpression;
import com.mysema.query.types.expr.StringOperation;

import java.util.Map;

import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.dialect.Dialect;
import net.sf.hibernate.dialect.HSQLDialect;
import net.sf.hibernate.dialect.Oracle9Dialect;
import net.sf.hibernate.dialect.OracleDialect;
import net.sf.hibernate.dialect.OracleIntlDialect;
import net.sf.hibernate.dialect.PostgreSQLDialect;
import net.sf.hibernate.dialect.SQLServerDialect;
import net.sf.hibernate.engine.SessionFactoryImplementor;

public class QueryDslHelper {

    /**
     * One builder instance per entry, created once and returned on every lookup. ImmutableMap
     * keeps insertion order, so this order decides the winner when a dialect extends more than one
     * key.
     */
    private static final Map<Class<? extends Dialect>, SQLTemplates.Builder> HIBERNATE_TO_SQL_TEMPLATE_MAPPING = ImmutableMap.<Class<? extends Dialect>, SQLTemplates.Builder>builder()
            .put(HSQLDialect.class, HSQLDBTemplates.builder())
            .put(MySQLDialect.class, MySQLTemplates.builder())
            .put(PostgreSQLDialect.class, PostgresTemplates.builder())
            .put(SQLServerDialect.class, SQLServer2008Templates.builder())
            .put(OracleDialect.class, OracleTemplates.builder())
            .put(Oracle9Dialect.class, OracleTemplates.builder())
            .put(OracleIntlDialect.class, OracleTemplates.builder())
            .build();

    public static SQLTemplates.Builder getDialect(Session session) {
        Class<? extends Dialect> dialect = getHibernateDialect(session);

        if (dialect != null) {
            for (Map.Entry<Class<? extends Dialect>, SQLTemplates.Builder> entry : HIBERNATE_TO_SQL_TEMPLATE_MAPPING.entrySet()) {
                // isAssignableFrom also accepts subclasses: a custom dialect extending
                // PostgreSQLDialect still gets PostgresTemplates.
                if (entry.getKey().isAssignableFrom(dialect)) {
                    return entry.getValue();
                }
            }

            // The H2 dialect is looked up by name since it may not be on the classpath
            try {
                // Looked up only after every mapped entry fails, so a class that also extends a
                // mapped dialect never reaches here.
                Class h2Dialect = Class.forName("net.sf.hibernate.dialect.H2Dialect");
                if (h2Dialect.isAssignableFrom(dialect)) {
                    return H2Templates.builder();
                }
            } catch (ClassNotFoundException e) {
                // H2 dialect not available
            }
        }
        // Reached for an unmatched dialect and also when getHibernateDialect returned null.
        throw new RuntimeException("Unknown dialect.");
    }

    public static Configuration getConfiguration(Session session) {
        SQLTemplates.Builder templateBuilder = getDialect(session);

        // quote() asks the templates to quote identifiers, so the case chosen for table and column
        // names is kept in the SQL.
        SQLTemplates templates = templateBuilder.quote().build();

        return new Configuration(templates);
    }

    private static Class<? extends Dialect> getHibernateDialect(Session session) {
        SessionFactory hibernateSessionFactory = session.getSessionFactory();
        // Only a SessionFactoryImplementor exposes its dialect; any other factory yields null.
        if (hibernateSessionFactory instanceof SessionFactoryImplementor) {
            return ((SessionFactoryImplementor) hibernateSessionFactory).getDialect().getClass();
        }
        return null;
    }

    /**
     * Wraps the expression in Ops.STRING_CAST, which each SQLTemplates renders in its own
     * database's cast syntax.
     */
    public static StringExpression stringCast(Expression<?> expression) {
        return StringOperation.create(Ops.STRING_CAST, expression);
    }
}
