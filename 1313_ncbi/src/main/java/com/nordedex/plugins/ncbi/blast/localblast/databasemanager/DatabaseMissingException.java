/*
 * Signals that a BLAST database could not be found, building its message from the database name,
 * the sequence type and the file names that were found.
 */
package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.List;

import jebl.evolution.sequences.SequenceType;

public class DatabaseMissingException extends RuntimeException {
    private final String database;
    private final SequenceType sequenceType;
    private final List<String> fileNames;

    public DatabaseMissingException(String database, SequenceType sequenceType, List<String> filenamesDescription) {
        // The message is built in a static helper because super must be the first call in the
        // constructor.
        super(getMessage(database, sequenceType, filenamesDescription));
        this.database = database;
        this.sequenceType = sequenceType;
        fileNames = filenamesDescription;
    }

    private static String getMessage(String database, SequenceType sequenceType, List<String> fileNames) {
        String files;
        // A null list reads as a folder that could not be listed. Fewer than 30 names are joined
        // with commas, e.g. two files give "Found: a, b". With 30 or more, only a count such as
        // "Found: 45 files" is shown.
        if (fileNames == null) {
            files = "Could not even list files in folder.";
        } else if (fileNames.size() < 30) {
            files = "Found: " + StringUtilities.join(", ", fileNames);
        } else {
            files = "Found: " + fileNames.size() + " files";
        }
        return "Database does not exist. Looking for " + database + ", " + sequenceType + ". " + files;
    }
}
