/*
 * Runs a SQL script file against a DatabaseConnection one statement at a time, adapting it to the
 * vendor. readStatements splits the file on ";" after stripping "--" comments. runScript may skip
 * DROP statements, adds a storage engine clause to MYSQL CREATE TABLE statements, and then applies
 * rewriteForVendor unless a test flag turns that off. The two static flags are global state that
 * only the test setters change.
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
    /**
     * Appended as " ENGINE " plus this value to MYSQL CREATE TABLE statements that don't already
     * mention it.
     */
    private static String storageEngine = "INNODB";

    static void setStorageEngineForTest(String engine) {
        if(!TestGeneious.isRunningTest()) {
            throw new IllegalStateException("This method should only be used for tests");
        }
        storageEngine = engine;
    }

    private static boolean skipDialectRewrite = false;

    static void setSkipDialectRewriteForTest(boolean skipDialectRewriteForTest) {
        if(!TestGeneious.isRunningTest()) {
            throw new IllegalStateException("This method should only be used for tests");
        }
        skipDialectRewrite = skipDialectRewriteForTest;
    }

    private SqlScriptRunner() {
    }

    public static void runScript(DatabaseConnection connection, DatabaseVendor vendor, File script, boolean runDrops) throws SQLException, IOException {
        List<String> statements = readStatements(script);
        // A null from readStatements means the file does not exist.
        if(statements == null) {
            throw new FileNotFoundException("Script file " + script.getAbsolutePath() + " is missing");
        }
        for (String statement : statements) {
            // The prefix check ignores case, and statements are already trimmed, so leading spaces
            // cannot hide a DROP.
            if(!runDrops && statement.toUpperCase().startsWith("DROP ")) {
                continue;
            }
            // Example: "CREATE TABLE t (a INT)" becomes "CREATE TABLE t (a INT) ENGINE INNODB".
            if(vendor == DatabaseVendor.MYSQL && statement.toUpperCase().startsWith("CREATE TABLE") && !statement.toUpperCase().contains(storageEngine)) {
                //noinspection StringConcatenationInLoop
                statement += " ENGINE " + storageEngine;
            }
            if(!skipDialectRewrite) {
                statement = rewriteForVendor(vendor, statement);
            }
            connection.executeStatement(statement);
        }
    }

    /**
     * For MYSQL, each TIMESTAMP column gets NULL added unless the pattern test matches. Example:
     * "CREATE TABLE t (a INT, b TIMESTAMP)" gives "... b TIMESTAMP NULL)". For SQL_SERVER,
     * TIMESTAMP becomes DATETIME. Only the SQL_SERVER prefix check ignores case.
     */
    static String rewriteForVendor(DatabaseVendor vendor, String statement) {
        if(vendor == DatabaseVendor.MYSQL && statement.startsWith("CREATE TABLE") && statement.contains("TIMESTAMP") && !statement.matches("CREATE TABLE\\s+\\([^,]*TIMESTAMP[^,]*NOT NULL,?.*\\)")) {
            statement = statement.replaceAll("([^,\\(]*)TIMESTAMP([^,\\)]*)", "$1TIMESTAMP NULL$2");
        }
        if(vendor == DatabaseVendor.SQL_SERVER && statement.toUpperCase().startsWith("CREATE TABLE")) {
            statement = statement.replaceAll("([^,\\(]*)TIMESTAMP([^,\\)]*)", "$1DATETIME$2");
        }
        return statement;
    }

    /**
     * Returns null for a missing file, otherwise an unmodifiable list. Each statement keeps only
     * the text before the first ";" on its line; the rest of that line is dropped, and trailing
     * text with no ";" at the end of the file is dropped too.
     */
    static List<String> readStatements(File script) throws IOException {
        if(!script.exists()) {
            return null;
        }
        List<String> statements = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(script));
            String line;
            StringBuilder statement = new StringBuilder();
            while((line = reader.readLine()) != null) {
                // Example: "CREATE TABLE t (a INT); -- note" keeps "CREATE TABLE t (a INT); ".
                if(line.contains("--")) {
                    line = line.substring(0, line.indexOf("--"));
                }
                if(line.contains(";")) {
                    statement.append(line.substring(0, line.indexOf(";")));
                    statements.add(statement.toString().trim());
                    statement = new StringBuilder();
                } else {
                    // Joins continued lines with a single space. Example: "CREATE TABLE t (" then
                    // "a INT);" gives "CREATE TABLE t ( a INT)".
                    if(statement.length() > 0) {
                        statement.append(" ");
                    }
                    statement.append(line);
                }
            }
            return Collections.unmodifiableList(statements);
        } finally {
            if(reader != null) {
                reader.close();
            }
        }
    }
}
