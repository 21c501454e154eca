/*
 * Lists each supported database server with its JDBC driver class, default port and URL prefix,
 * and answers SQL dialect questions for it. Callers branch on the vendor to choose the length
 * function, the concatenation syntax and whether large inserts are split. Any vendor not named in
 * a branch gets the default shared with PostgreSQL.
 */
package com.nordedex.plugins.serverDatabase;

enum DatabaseVendor {
    POSTGRESQL("psql", "PostgreSQL", "org.postgresql.Driver", 5432, "jdbc:postgresql://", false),
    MYSQL("mysql", "MySQL", "com.mysql.jdbc.Driver", 3306, "jdbc:mysql://", true),
    SQL_SERVER("sqlserver", "Microsoft SQL Server", "net.sourceforge.jtds.jdbc.Driver", 1433, "jdbc:jtds:sqlserver://", false),

    ORACLE("oracle", "Oracle", "oracle.jdbc.driver.OracleDriver", 1521, "jdbc:oracle:thin:@//", false);

    final String description;
    final String defaultDriverClassName;
    final int defaultPort;
    final String defaultPrefix;
    final String shortName;
    final boolean requiresCustomDriver;

    DatabaseVendor(String shortName, String description, String driverClassName, int defaultPort, String defaultPrefix,
                   boolean requiresCustomDriver) {
        this.shortName = shortName;
        this.description = description;
        this.defaultDriverClassName = driverClassName;
        this.defaultPort = defaultPort;
        this.defaultPrefix = defaultPrefix;
        this.requiresCustomDriver = requiresCustomDriver;
    }

    public static DatabaseVendor getDefault() {
        return POSTGRESQL;
    }

    public String getLengthFunction() {
        if (this == SQL_SERVER)
            return "DATALENGTH";
        return "LENGTH";
    }

    boolean requiresLargeInsertsToBeSplitToReduceMemoryUsage() {
        return this == MYSQL || this == POSTGRESQL;
    }

    /**
     * For example, a and b become CONCAT(a, b) on MySQL. On SQL Server both are cast to
     * VARCHAR(MAX) and joined with +. On PostgreSQL and Oracle the result is a || b.
     */
    String concatenateExpression(String lhs, String rhs) {
        if (this == MYSQL)
            return "CONCAT(" + lhs + ", " + rhs + ")";
        if (this == SQL_SERVER)
            return "CAST(" + lhs + " AS VARCHAR(MAX)) + CAST(" + rhs + " AS VARCHAR(MAX))";
        return lhs + " || " + rhs;
    }


}
