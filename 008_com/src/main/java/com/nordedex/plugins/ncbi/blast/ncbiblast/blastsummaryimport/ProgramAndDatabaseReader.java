/*
 * Scans a BLAST XML file line by line to pull out the program name and database name without
 * parsing the XML. The constructor does the whole scan and the getters return what it found.
 * Either value stays null if its tag never appears on one line with both its opening and closing
 * tags.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.blast.BlastProgram;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class ProgramAndDatabaseReader {
    private BlastProgram program;
    private String blastDatabaseName;

    private static String databaseTag = "BlastOutput_db";
    private static String programTag = "BlastOutput_program";

    BlastProgram getProgram() {
        return program;
    }

    String getBlastDatabaseName() {
        return blastDatabaseName;
    }

    ProgramAndDatabaseReader(File file) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String nextLine = reader.readLine();

            while (true) {
                String programName = getValue(nextLine, programTag);
                if(programName != null) {
                    // Upper-cased to match the enum constant; valueOf throws
                    // IllegalArgumentException when no constant has that name.
                    program = BlastProgram.valueOf(programName.toUpperCase());
                    nextLine = reader.readLine();
                    continue;
                }

                String database = getValue(nextLine, databaseTag);
                if(database != null) {
                    blastDatabaseName = database;
                    // The scan stops at the database tag, so a program tag that appears only after
                    // it is never read.
                    return;
                }

                nextLine = reader.readLine();
                if(nextLine == null) {
                    break;
                }
            }
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
    }

    private static String getValue(String tag, String field) {

        if (tag.contains(field)) {
            String sub = tag.substring(tag.indexOf(field) + field.length() + 1);

            if (sub.indexOf(field) == -1) {
                return null;
            }

            // For "<BlastOutput_db>nr</BlastOutput_db>" the text after the tag and its '>' is
            // "nr</BlastOutput_db>", the tag is found again at 4, and dropping 2 characters for
            // "</" leaves "nr".
            return sub.substring(0, sub.indexOf(field) - 2);
        }

        return null;
    }
}
