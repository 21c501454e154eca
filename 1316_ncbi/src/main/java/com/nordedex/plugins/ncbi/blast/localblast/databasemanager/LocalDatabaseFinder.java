/*
 * Scans the top level of the local BLAST data folder and turns its entries into BlastDatabase
 * objects; it returns an empty list when the folder is absent. Each entry is tried against every
 * DatabaseAlphabet. A subfolder counts as a database named after itself if the alphabet reports
 * one there. A file counts if the alphabet can derive a base name from its file name. Misses
 * produce null, which is handed to the result list like any other value.
 */
package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastLocation;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Finds all databases in the local BLAST location's data folder.
 */
public class LocalDatabaseFinder {

    public static List<BlastDatabase> listDatabases() {
        String basePath = LocalBlastLocation.getInstance().getLocation();

        File dataDirectory = new File(basePath + File.separator + "data");
        if (!dataDirectory.isDirectory()){
            return Collections.emptyList();
        }
        return listDatabasesIn(dataDirectory);
    }

    private static List<BlastDatabase> listDatabasesIn(File dataDirectory) {
        List<BlastDatabase> databases = new NullIgnoringList<BlastDatabase>(new BlastDatabase[0]);
        // One entry can produce a database for more than one alphabet, for example a subfolder
        // holding both nucleotide and protein files.
        for (String entry : dataDirectory.list()) {
            DatabaseAlphabet[] values = DatabaseAlphabet.values();
            for (DatabaseAlphabet alphabet : values) {
                BlastDatabase database = databaseFromEntry(alphabet, dataDirectory, entry);
                databases.add(database);
            }
        }

        return databases;
    }

    private static BlastDatabase databaseFromEntry(DatabaseAlphabet alphabet, File dataDirectory, String entry) {
        File fileOrDirectory = new File(dataDirectory + File.separator + entry);
        if (fileOrDirectory.isDirectory()) {
            return databaseFromDirectory(alphabet, fileOrDirectory);
        } else {
            return databaseFromBaseName(alphabet, entry);
        }
    }

    private static BlastDatabase databaseFromBaseName(DatabaseAlphabet alphabet, String entry) {
        String basename = alphabet.getDbBaseName(entry);
        // The base name is mapped back from its on-disk form with fromFileName, whereas a
        // subfolder's name is used unchanged.
        return basename == null ? null : newBlastDatabase(DatabaseFileNames.fromFileName(basename), alphabet.isProtein());
    }

    private static BlastDatabase databaseFromDirectory(DatabaseAlphabet alphabet, File directory) {
        String directoryName = directory.getName();
        return databaseIfExists(directoryName, directory, alphabet);
    }

    private static BlastDatabase databaseIfExists(String databaseName, File path, DatabaseAlphabet alphabet) {
        BlastDatabase database = null;
        if (alphabet.databaseExists(path.getPath(), databaseName)) {
            // Protein is decided here by comparing with AminoAcid, but for plain files by
            // alphabet.isProtein().
            database = newBlastDatabase(databaseName, alphabet == DatabaseAlphabet.AminoAcid);
        }
        return database;
    }


    private static BlastDatabase newBlastDatabase(String name, boolean isProtein) {
        return new BlastDatabase(name, name, isProtein, !isProtein, "");
    }

}
