/*
 * Lists the supported database servers with their JDBC driver class, default port, URL prefix and
 * the most placeholders one statement may carry, a limit that ConnectionWrapper uses to split
 * large queries. The instance methods choose vendor-specific SQL spellings, and getDefault returns
 * POSTGRESQL.
 */
package com.nordedex.plugins.serverDatabase;

public enum DatabaseVendor {
    /**
     * Arguments follow constructor order: shortName, description, driver class, port, URL prefix,
     * requiresCustomDriver, parameter limit, versionIntroduced, experimental; the first two are in
     * the reverse of their field order.
     */
    POSTGRESQL("psql", "PostgreSQL", "org.postgresql.Driver", 5432, "jdbc:postgresql://", false, 10000, null, false),
    MYSQL("mysql", "MySQL", "com.mysql.jdbc.Driver", 3306, "jdbc:mysql://", true, 10000, null, false),
    MARIADB("mariadb", "MariaDB", "org.mariadb.jdbc.Driver", 3306, "jdbc:mariadb://", false, 10000, "11.0.0", true),
    SQL_SERVER("sqlserver", "Microsoft SQL Server", "net.sourceforge.jtds.jdbc.Driver", 1433, "jdbc:jtds:sqlserver://", false, 2000, null, false),
    /**
     * ORACLE has the lowest limit at 1000, then SQL_SERVER at 2000; the rest allow 10000.
     */
    ORACLE("oracle", "Oracle", "oracle.jdbc.driver.OracleDriver", 1521, "jdbc:oracle:thin:@//", false, 1000, null, false),
    HSQL("hsql", "On my computer", "org.hsqldb.jdbc.JDBCDriver", 9001, "jdbc:hsqldb:file:", false, 10000, "8.0.0", true),
    HSQL_REMOTE("hsql_remote", "On someone elses computer", "org.hsqldb.jdbc.JDBCDriver", 9001, "jdbc:hsqldb:hsql://", false, 10000, "8.0.0", true);

    public final String description;
    public final String defaultDriverClassName;
    public final int defaultPort;
    public final String defaultPrefix;
    public final String shortName;
    public final boolean requiresCustomDriver;
    public final String versionIntroduced;
    public final boolean experimental;
    // Maximum number of parameters that can be sent in a single query
    public final int maximumNumberOfParametersPerQuery;

    /**
     * A null parameter limit becomes Integer.MAX_VALUE and a null version falls back to a fixed
     * default string, so neither field is ever null.
     */
    DatabaseVendor(String shortName, String description, String defaultDriverClassName, int defaultPort, String defaultPrefix, boolean requiresCustomDriver, Integer maximumNumberOfParametersPerQuery, String versionIntroduced, boolean experimental) {
        this.shortName = shortName;
        this.description = description;
        this.defaultDriverClassName = defaultDriverClassName;
        this.defaultPort = defaultPort;
        this.defaultPrefix = defaultPrefix;
        this.requiresCustomDriver = requiresCustomDriver;
        this.versionIntroduced = versionIntroduced != null ? versionIntroduced : "3.5.0";
        if(maximumNumberOfParametersPerQuery == null) {
            this.maximumNumberOfParametersPerQuery = Integer.MAX_VALUE;
        }else {
            this.maximumNumberOfParametersPerQuery = maximumNumberOfParametersPerQuery;
        }
        this.experimental = experimental;
    }

    public static DatabaseVendor getDefault() {
        return POSTGRESQL;
    }

    public String getLengthFunction() {
        // Only SQL_SERVER and HSQL differ; HSQL_REMOTE, like the others, gets LENGTH.
        if(this == SQL_SERVER) {
            return "DATALENGTH";
        }else if(this == HSQL) {
            return "OCTET_LENGTH";
        }else {
            return "LENGTH";
        }
    }

    public String getLargeTextColumnType() {
        // MYSQL and MARIADB share LONGTEXT; ORACLE uses CLOB and every other vendor TEXT.
        if(this == ORACLE) {
            return "CLOB";
        }else if(this == MYSQL || this == MARIADB) {
            return "LONGTEXT";
        }else {
            return "TEXT";
        }
    }
}
