/*
 * Reads an SQL script file into separate statements and runs each one as an update on a managed
 * connection. readStatements cuts each line at "--", joins lines with single spaces and ends a
 * statement at a semicolon. runScript skips statements that start with "DROP " unless allowDrop is
 * true. A missing file makes readStatements return null, which runScript turns into a
 * FileNotFoundException.
 */
package com.nordedex.plugins.serverDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"JDBCExecuteWithNonConstantString"})
class SqlScriptRunner {


    private SqlScriptRunner() {
    }


    public static void runScript(ManagedConnection connection, File scriptFile, boolean allowDrop) throws SQLException, IOException {
        List<String> statements = readStatements(scriptFile);
        if(statements == null) {
            throw new FileNotFoundException("Script file " + scriptFile.getAbsolutePath() + " is missing");
        }
        for(String statement : statements) {
            // The match is case-insensitive because of the uppercasing, but "DROP" must begin the
            // statement and be followed by a space; readStatements has already trimmed leading
            // spaces.
            if(allowDrop || !statement.toUpperCase().startsWith("DROP ")) {
                connection.executeUpdate(statement);
            }
        }
    }

    static List<String> readStatements(File scriptFile) throws IOException {
        if(!scriptFile.exists()) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(scriptFile));
            StringBuilder currentLine = new StringBuilder();
            String line = br.readLine();
            while(line != null) {
                // Comment text is removed before the semicolon search, so a semicolon inside a
                // comment does not end a statement.
                if(line.contains("--")) {
                    line = line.substring(0, line.indexOf("--"));
                }
                if(line.contains(";")) {
                    currentLine.append(line.substring(0, line.indexOf(";")));
                    result.add(currentLine.toString().trim());
                    currentLine = new StringBuilder();
                } else {
                    // No space goes before the first piece, so "SELECT *" then "FROM t;" become
                    // "SELECT * FROM t".
                    if(currentLine.length() > 0) {
                        currentLine.append(" ");
                    }
                    currentLine.append(line);
                }

                line = br.readLine();
            }
            // Callers get a list they cannot modify.
            return Collections.unmodifiableList(result);
        } finally {
            // br stays null only if opening the file failed, so close runs only for a reader that
            // was opened.
            if(br != null) {
                br.close();
            }
        }

    }

}
