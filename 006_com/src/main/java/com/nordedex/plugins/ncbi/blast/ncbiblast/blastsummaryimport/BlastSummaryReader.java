package com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.blast.BlastProgram;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Finds the blast program and database values from blast xml output
 */
class BlastSummaryReader {
    private BlastProgram program;

    BlastProgram getProgram() {
        return program;
    }

    String getDatabase() {
        return database;
    }

    private String database;

    private static String databaseKey = "BlastOutput_db";
    private static String programKey = "BlastOutput_program";

    BlastSummaryReader(File summaryFile) throws IOException {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(summaryFile));
            String line = bufferedReader.readLine();
            do {
                String programName = findValue(line, programKey);
                if (programName != null) {
                    // The value is upper-cased to match the enum constant, e.g. "blastn" becomes
                    // BLASTN; an unknown name throws IllegalArgumentException.
                    program = BlastProgram.valueOf(programName.toUpperCase());
                    line = bufferedReader.readLine();
                    continue;
                }
                String db = findValue(line, databaseKey);
                if (db != null) {
                    database = db;
                    // Reading stops at the database line, so the program element must appear
                    // before it or the program stays null.
                    break;
                }
                line = bufferedReader.readLine();
            } while (line != null);
        }
        finally {
            GeneralUtilities.attemptClose(bufferedReader);
        }
    }

    /**
     * Finds the value in the xml element with the given key
     * @param line given line of xml
     * @param key given element key
     * @return the value of the element
     */
    private static String findValue(String line, String key) {
        if (line.contains(key)) {
            // Skips the key and the following ">" of the opening tag.
            line = line.substring(line.indexOf(key) + key.length() + 1);
            int posEnd = line.indexOf(key);
            // The closing tag's key is preceded by "</", hence minus 2; e.g.
            // "<BlastOutput_db>nr</BlastOutput_db>" gives "nr". A value split across lines gives
            // null.
            return (posEnd == -1) ? null : line.substring(0, posEnd - 2);
        }
        return null;
    }
}
