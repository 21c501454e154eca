package com.nordedex.plugins.serverDatabase;

/**
 * Responsible for:
 * <li> Providing an enum for use as a parameter type</li>
 * <li> Translating between user friendly value and jdbc driver value</li>
 * <li> Providing a default driver class name for each one</li>
 * <li>Determining whether the driver for this vendor needs to be provided outside Geneious</li>
 * <li> Defining a default port for each database</li>
 * <li> Defining the jdbc connection string prefix</li>
 * <li> Any places where we need to have different SQL for different databases</li>
 *
 */
public enum DatabaseVendor {
    /**
     * Constructor argument order is shortName, description, driver class, port, URL prefix,
     * requiresCustomDriver, parameter limit, versionIntroduced, experimental. The first argument
     * differs from the enum constant name, e.g. "mssqlserver" for SQL_SERVER and "sqlserver" for
     * the legacy driver.
     */
    POSTGRESQL("psql", "PostgreSQL", "org.postgresql.Driver", 5432, "jdbc:postgresql://", false, 10000, null, false),
    MYSQL("mysql", "MySQL", "com.mysql.jdbc.Driver", 3306, "jdbc:mysql://", true, 10000, null, false),
    MARIADB("mariadb", "MariaDB", "org.mariadb.jdbc.Driver", 3306, "jdbc:mariadb://", false, 10000, "11.0.0", true),
    SQL_SERVER_LEGACY("sqlserver", "Microsoft SQL Server (legacy driver)", "net.sourceforge.jtds.jdbc.Driver", 1433, "jdbc:jtds:sqlserver://", false, 2000, null, false),
    SQL_SERVER("mssqlserver", "Microsoft SQL Server", "com.microsoft.sqlserver.jdbc.SQLServerDriver", 1433, "jdbc:sqlserver://", false, 2100, "2019.2.0", false),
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

    public final int maximumNumberOfParametersPerQuery;

    /**
     * maximumNumberOfParametersPerQuery is boxed so that null can mean "no limit", which is stored
     * as Integer.MAX_VALUE. Every constant here passes a number, so none is unlimited at present.
     */
    DatabaseVendor(String shortName, String description, String defaultDriverClass, int defaultPort, String defaultPrefix, boolean requiresCustomDriver, Integer maximumNumberOfParametersPerQuery, String versionIntroduced, boolean experimental) {
        this.shortName = shortName;
        this.description = description;
        this.defaultDriverClassName = defaultDriverClass;
        this.defaultPort = defaultPort;
        this.defaultPrefix = defaultPrefix;
        this.requiresCustomDriver = requiresCustomDriver;
        // A null versionIntroduced falls back to "3.5.0", so this field is never null. Only
        // MARIADB, SQL_SERVER and the two HSQL constants give their own value.
        this.versionIntroduced = versionIntroduced != null ? versionIntroduced : "3.5.0";
        if(maximumNumberOfParametersPerQuery == null) {
            this.maximumNumberOfParametersPerQuery = Integer.MAX_VALUE;
        }
        else {
            this.maximumNumberOfParametersPerQuery = maximumNumberOfParametersPerQuery;
        }
        this.experimental = experimental;
    }

    public static DatabaseVendor getDefault() {
        return POSTGRESQL;
    }

    public String getLengthFunction() {
        if(isMicrosoftSqlServer(this)) {
            return "DATALENGTH";
        }
        else if(this == HSQL) {
            return "OCTET_LENGTH";
        }
        else {
            return "LENGTH";
        }
    }

    public String getLargeTextColumnType() {
        if(this == ORACLE) {
            return "CLOB";
        }
        else if(this == MYSQL || this == MARIADB) {
            return "LONGTEXT";
        }
        else {
            return "TEXT";
        }
    }

    /**
     * This throws NullPointerException if vendor is null.
     */
    public static boolean isMicrosoftSqlServer(DatabaseVendor vendor) {
        return vendor.equals(SQL_SERVER) || vendor.equals(SQL_SERVER_LEGACY);
    }
}
