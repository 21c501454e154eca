/*
 * Splits a SQL script file into statements and runs them one by one on a connection.
 * readStatements parses the file, and runScript filters and adjusts each statement before it
 * executes. Two static flags, the storage engine and the translation switch, change how runScript
 * treats statements; their setters throw unless a test is running.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SqlScriptRunner {
    /* Storage engine appended to MySQL/MariaDB CREATE TABLE statements; only changed by tests */
    private static String engine = "INNODB";
    static void setEngine(String engine) {
        if(!TestGeneious.isRunningTest()) {
            throw new IllegalStateException("This method should only be used for tests");
        }
        SqlScriptRunner.engine = engine;
    }
    
    /**
     * When true, runScript executes statements without passing them through translateForVendor.
     */
    private static boolean skipTranslation = false;
    static void setSkipTranslation(boolean skip) {
        if(!TestGeneious.isRunningTest()) {
            throw new IllegalStateException("This method should only be used for tests");
        }
        skipTranslation = skip;
    }
    
    private SqlScriptRunner() {
        //only static uses
    }

    /**
     * Statements run in file order, and each executeUpdate finishes before the next statement
     * starts. A null from readStatements becomes a FileNotFoundException.
     */
    public static void runScript(ConnectionWrapper connection, DatabaseVendor vendor, File sqlScript, boolean includeDrops) throws SQLException, IOException {
        List<String> sql = readStatements(sqlScript);
        if(sql == null) {
            throw new FileNotFoundException("Script file " + sqlScript.getAbsolutePath() + " is missing");
        }
        for (String sqlStatement : sql) {
            // The test ignores case, so a "drop table x" statement is skipped as well when
            // includeDrops is false.
            if(!includeDrops && sqlStatement.toUpperCase().startsWith("DROP ")) {
                continue;
            }
            // For example, "CREATE TABLE t (a INT)" becomes "CREATE TABLE t (a INT) ENGINE
            // INNODB". A statement that already names the engine anywhere is left as it is.
            if((vendor == DatabaseVendor.MYSQL || vendor == DatabaseVendor.MARIADB) && sqlStatement.toUpperCase().startsWith("CREATE TABLE") && !sqlStatement.toUpperCase().contains(engine)) {
                sqlStatement += " ENGINE " + engine;
            }
            if(!skipTranslation) {
                sqlStatement = translateForVendor(vendor, sqlStatement);
            }
            connection.executeUpdate(sqlStatement);
        }
    }
    
    /**
     * The MySQL and MariaDB branch matches "CREATE TABLE" in the case written, while the SQL
     * Server branch upper-cases the statement before matching.
     */
    static String translateForVendor(DatabaseVendor vendor, String sqlStatement) {
        if((vendor == DatabaseVendor.MYSQL || vendor == DatabaseVendor.MARIADB) && sqlStatement.startsWith("CREATE TABLE")) {
            // Make TIMESTAMP columns nullable unless the statement declares them NOT NULL
            if(sqlStatement.contains("TIMESTAMP") && !sqlStatement.matches("CREATE TABLE\\s+\\([^,]*TIMESTAMP[^,]*NOT NULL,?.*\\)")) {
                // For example, "CREATE TABLE t (a INT, b TIMESTAMP)" becomes "CREATE TABLE t (a
                // INT, b TIMESTAMP NULL)". The groups keep the text between commas or parentheses
                // around the keyword.
                sqlStatement = sqlStatement.replaceAll("([^,\\(]*)TIMESTAMP([^,\\)]*)", "$1TIMESTAMP NULL$2");
            }
        }
        if(vendor == DatabaseVendor.SQL_SERVER && sqlStatement.toUpperCase().startsWith("CREATE TABLE")) {
            // Use DATETIME in place of TIMESTAMP for SQL Server
            sqlStatement = sqlStatement.replaceAll("([^,\\(]*)TIMESTAMP([^,\\)]*)", "$1DATETIME$2");
        }
        return sqlStatement;
    }

    /**
     * Returns null when the file does not exist, otherwise an unmodifiable list of the statements
     * it found.
     */
    static List<String> readStatements(File sqlScript) throws IOException {
        if(!sqlScript.exists()) {
            return null;
        }
        List<String> sql = new ArrayList<String>();
        BufferedReader reader = null;
        try  {
            reader = new BufferedReader(new FileReader(sqlScript));
            StringBuilder currentStatement = new StringBuilder();
            for(String line = reader.readLine(); line != null; line = reader.readLine()){
                // Drops everything after "--" on each line before looking for ";", so a semicolon
                // inside a comment does not end a statement.
                if(line.contains("--")) {
                    line = line.substring(0, line.indexOf("--"));
                }
                // A line's first ";" ends the statement, and any text after it on that line is
                // discarded. That line is appended without a joining space, so "CREATE TABLE t ("
                // followed by "a INT);" gives "CREATE TABLE t (a INT)". Text left after the last
                // ";" in the file is never added.
                if(line.contains(";")) {
                    currentStatement.append(line.substring(0, line.indexOf(";")));
                    sql.add(currentStatement.toString().trim());
                    currentStatement = new StringBuilder();
                }
                else {
                    if(currentStatement.length() > 0) {
                        currentStatement.append(" ");
                    }
                    currentStatement.append(line);
                }
            }
            return Collections.unmodifiableList(sql);
        }
        finally {
            // Closing in finally releases the file even when reading throws.
            if(reader != null) {
                 reader.close();
            }
        }
    }
}
