/*
 * Lists the supported database back ends with their JDBC connection defaults (driver class, port,
 * URL prefix) and the SQL dialect details the plugin needs: the name of the length function and
 * the large text column type. Each constant also records a cap on bind parameters per query and
 * the version it first appeared in.
 */
package com.nordedex.plugins.serverDatabase;

public enum DatabaseVendor {



    /**
     * Constructor arguments run in this order: short name, display description, driver class,
     * port, URL prefix, custom-driver flag, parameter cap and version introduced.
     */
    POSTGRESQL("psql", "PostgreSQL", "org.postgresql.Driver", 5432, "jdbc:postgresql://", false, 10000, null),
    MYSQL("mysql", "MySQL", "com.mysql.jdbc.Driver", 3306, "jdbc:mysql://", true, 10000, null),
    SQL_SERVER("sqlserver", "Microsoft SQL Server", "net.sourceforge.jtds.jdbc.Driver", 1433, "jdbc:jtds:sqlserver://", false, 2000, null),
    ORACLE("oracle", "Oracle", "oracle.jdbc.driver.OracleDriver", 1521, "jdbc:oracle:thin:@//", false, 1000, null),
    HSQL("hsql", "On my computer", "org.hsqldb.jdbc.JDBCDriver", 9001, "jdbc:hsqldb:file:", false, 10000, "8.0.0"),
    HSQL_REMOTE("hsql_remote", "On someone elses computer", "org.hsqldb.jdbc.JDBCDriver", 9001, "jdbc:hsqldb:hsql://", false, 10000, "8.0.0");

    public final String description;
    public final String defaultDriverClassName;
    public final int defaultPort;
    public final String defaultPrefix;
    public final String shortName;
    public final boolean requiresCustomDriver;
    public final String versionIntroduced;
    /**
     * A null constructor argument becomes Integer.MAX_VALUE, meaning no cap; every constant listed
     * passes an explicit number.
     */
    public final int maximumNumberOfParametersPerQuery;

    DatabaseVendor(String shortName, String description, String defaultDriverClassName, int defaultPort, String defaultPrefix, boolean requiresCustomDriver, Integer maximumNumberOfParametersPerQuery, String versionIntroducedIn) {
        this.shortName = shortName;
        this.description = description;
        this.defaultDriverClassName = defaultDriverClassName;
        this.defaultPort = defaultPort;
        this.defaultPrefix = defaultPrefix;
        this.requiresCustomDriver = requiresCustomDriver;
        // A null version falls back to "3.5.0", so only the two HSQL constants carry "8.0.0".
        this.versionIntroduced = versionIntroducedIn == null ? "3.5.0" : versionIntroducedIn;
        if(maximumNumberOfParametersPerQuery == null) {
            this.maximumNumberOfParametersPerQuery = Integer.MAX_VALUE;
        }
        else {
            this.maximumNumberOfParametersPerQuery = maximumNumberOfParametersPerQuery;   
        }
    }


    public static DatabaseVendor getDefault() {
        return POSTGRESQL;
    }


    /**
     * SQL_SERVER gives DATALENGTH and HSQL gives OCTET_LENGTH; every other vendor, HSQL_REMOTE
     * included, gives LENGTH.
     */
    public String getLengthFunction() {
        if(this == SQL_SERVER) {
            return "DATALENGTH";
        }
        else if (this == HSQL)
        {
            return "OCTET_LENGTH";
        }
        return "LENGTH";
    }

    /**
     * ORACLE gives CLOB and MYSQL gives LONGTEXT; all the others, SQL Server and both HSQL modes
     * included, give TEXT.
     */
    public String getLargeTextColumnType() {
        if(this == ORACLE) {
            return "CLOB";
        }
        else if (this == MYSQL) {
            return "LONGTEXT";
        }
        else {
            return "TEXT";
        }
    }
}
