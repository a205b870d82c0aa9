// Stand-in for the host's own MySQL dialect, an extension of Hibernate's.
package com.atlassian.hibernate.dialect;

public class MySQLDialect extends net.sf.hibernate.dialect.MySQLDialect {
}
