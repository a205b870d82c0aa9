// Stand-in for the host's Oracle dialect that its bundled Hibernate 2 adds; not in the served Hibernate 2.1.8.
package net.sf.hibernate.dialect;

public class OracleIntlDialect extends Oracle9Dialect {
}
