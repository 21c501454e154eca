/*
 * Splits a SQL script file into statements and runs them in order on one connection, optionally
 * skipping DROP statements. The class has only static methods.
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

class SqlScriptRunner
{
    private SqlScriptRunner() {
    }

    public static void runScript(DatabaseConnection conn, File scriptFile, boolean includeDrops) throws SQLException, IOException
    {
        List<String> statements = readStatements(scriptFile);
        if(statements == null)
            throw new FileNotFoundException("Script file " + scriptFile.getAbsolutePath() + " is missing");
        for(String s : statements)
        {
            // The check runs on the trimmed statement in upper case, so "drop table x" is skipped
            // as well when drops are excluded.
            if(!(includeDrops) && s.toUpperCase().startsWith("DROP ")) continue;
            conn.execute(s);
        }
    }

    /**
     * Returns null when the file does not exist; runScript turns that into a FileNotFoundException
     * carrying the path. The file is read with the platform default charset.
     */
    static List<String> readStatements(File scriptFile) throws IOException {
        if(!scriptFile.exists()) return null;

        List<String> statements = new ArrayList<String>();
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(scriptFile));

            String line;
            StringBuilder currentStatement = new StringBuilder();
            while((line = reader.readLine()) != null)
            {
                // Everything from the first "--" on a line is dropped, without regard to quotes,
                // so "--" must not appear inside a string literal.
                if(line.contains("--"))
                    line = line.substring(0, line.indexOf("--"));
                if(line.contains(";"))
                {
                    // A statement ends at the first ";" on a line, and the rest of that line is
                    // discarded. For example, "A; B;" yields only "A", and trailing text with no
                    // ";" is never returned.
                    currentStatement.append(line.substring(0, line.indexOf(";")));
                    statements.add(currentStatement.toString().trim());
                    currentStatement = new StringBuilder();
                }
                else
                {
                    if(currentStatement.length() > 0)
                        currentStatement.append(" ");
                    currentStatement.append(line);
                }
            }
            return Collections.unmodifiableList(statements);
        }
        finally
        {
            if(reader != null) reader.close();
        }
    }
}
