/*
 * Unchecked error for a local BLAST database whose required files are missing, carrying the
 * database path so the user can be offered removal of whatever remains. The message lists the
 * directory's files when there are fewer than 30 and otherwise gives only their count.
 * askToDeleteFiles finds the remaining files through BlastDatabaseFiles and shows a yes/no warning
 * dialog naming a few of them. On confirmation it deletes them.
 */
package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.evolution.sequences.SequenceType;

public class DatabaseMissingException extends RuntimeException {

    /**
     * Path passed to the constructor; used both as the name shown in the dialog and as the
     * argument for finding and deleting files.
     */
    private final String database;

    public DatabaseMissingException(String pathOfBaseDatabaseFile, SequenceType sequenceType, List<String> filesInDirectory) {
        super(getMessage(pathOfBaseDatabaseFile, sequenceType, filesInDirectory));
        database = pathOfBaseDatabaseFile;
    }

    private static String getMessage(String dbBaseName, SequenceType sequenceType, List<String> filesInDirectory) {
        String filesRelatingToDbMsg;
        // A null list means the directory could not be listed, and that is reported instead of a
        // file list.
        if (filesInDirectory == null) {
            filesRelatingToDbMsg = "Could not even list files in folder.";
        } else if (filesInDirectory.size() < 30) {
            filesRelatingToDbMsg = "Found: " + StringUtilities.join(", ", filesInDirectory);
        } else {
            filesRelatingToDbMsg = "Found: " + filesInDirectory.size() + " files";
        }

        return "Database does not exist. Looking for " + dbBaseName + ", " + sequenceType + ". " + filesRelatingToDbMsg;
    }

    public boolean askToDeleteFiles() {
        try {
            // Collecting names into a set merges files that share a name, so the count can be
            // lower than the number of files found.
            Set<String> allFilesToDelete = BlastDatabaseFiles.getDatabaseFiles(database, true)
                    .stream()
                    .map(File::getName)
                    .collect(Collectors.toSet());
            int totalFilesToDelete = allFilesToDelete.size();
            final String title = "Delete Files?";
            if (totalFilesToDelete <= 0) {
                return false;
            }
            String question = "<html><b>'" + database + "' is incomplete or corrupt, should it be deleted?</b>"
                    + "<br><br>Essential files for running a BLAST search on <b>" + database + "</b> are missing. " +
                    "This might be due to an incomplete deletion of the database, or due to a corrupted download or installation." +
                    "<br>The following files relating to the database were found in your BLAST data folder:<br><ul><li>";
            int maxEntries = 3;
            // At most three names are shown, and because the set is hashed, which three is not
            // fixed. With five files, three are listed followed by "... and 2 more".
            int entriesToShow = totalFilesToDelete >= maxEntries ? maxEntries : totalFilesToDelete;
            allFilesToDelete = allFilesToDelete.stream().limit(entriesToShow).collect(Collectors.toSet());
            question += StringUtilities.join("</li><li>", allFilesToDelete);
            if (totalFilesToDelete >= maxEntries) {
                question += "</li> ... and " + (totalFilesToDelete - allFilesToDelete.size()) +
                        " more";
            } else {
                question += "</li>";
            }
            question += "</ul><br>Should these files be deleted?</html>";
            if (Dialogs.showYesNoDialog(question, title, null, Dialogs.DialogIcon.WARNING)) {
                // Returns true only when at least one file was actually deleted.
                int numberOfFilesDeleted = BlastDatabaseFiles.deleteDatabaseFiles(database, true);
                return numberOfFilesDeleted > 0;
            } else {
                return false;
            }
        } catch (DocumentOperationException e) {
            // A failure to find or delete files is reported as false, the same as the user
            // declining.
            return false;
        }
    }
}
