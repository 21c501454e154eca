/*
 * Unchecked error for a local database that cannot be found, keeping its identifier, sequence type
 * and the file names seen.
 */
package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.List;

import jebl.evolution.sequences.SequenceType;

public class DatabaseMissingException extends RuntimeException {
    private final String database;
    private final SequenceType sequenceType;
    private final List<String> fileNames;

    public DatabaseMissingException(String localDatabaseIdentifier, SequenceType databaseType, List<String> fileNames) {
        // The message comes from a static helper because it must be built before super runs.
        super(getMessage(localDatabaseIdentifier, databaseType, fileNames));
        this.database = localDatabaseIdentifier;
        this.sequenceType = databaseType;
        this.fileNames = fileNames;
    }

    private static String getMessage(String localDatabaseIdentifier, SequenceType databaseType, List<String> fileNames) {
        // A null list means the folder could not be listed. Fewer than 30 names are joined with
        // commas, so a.nin and b.nin give "Found: a.nin, b.nin", while 30 or more give only a
        // count.
        String foundDex = fileNames == null ? "Could not even list files in folder." : (fileNames.size() < 30 ? "Found: " + StringUtilities.join(", ", fileNames) : "Found: " + fileNames.size() + " files");
        return  "Database does not exist. Looking for " + localDatabaseIdentifier + ", " + databaseType + ". " + foundDex;
    }

}
