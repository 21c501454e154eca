/*
 * Lists the local BLAST databases by scanning the data directory under the configured base
 * directory. Every entry is tried against every DatabaseAlphabet. A subdirectory counts when the
 * alphabet's databaseExists finds a database named after that directory inside it. A plain file
 * counts when the alphabet's getDbBaseName recognises its name. Entries that match neither way
 * give null.
 */
package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastSettings;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Utility class for listing the existing local databases.
 *
 */
public class LocalDatabaseLister {
    public static List<BlastDatabase> listDatabases() {
        String baseDirectory = LocalBlastSettings.getInstance().getBaseDirectory();
        File dataDir = new File(baseDirectory + File.separator + LocalDatabaseChecker.DATA_DIR_NAME);

        // A missing data directory, or a plain file in its place, gives an empty list. This also
        // keeps listDatabasesIn from calling list() on something that is not a directory.
        if (!dataDir.isDirectory()) {
            return Collections.emptyList();
        }

        return listDatabasesIn(dataDir);
    }

    private static List<BlastDatabase> listDatabasesIn(File dataDir) {
        List<BlastDatabase> databases = new NullIgnoringList<BlastDatabase>();

        // One entry can yield up to one database per alphabet, for example both a nucleotide and a
        // protein database built under the same name.
        for (String fileName : dataDir.list()) {

            for (DatabaseAlphabet alphabet : DatabaseAlphabet.values()) {
                databases.add(databaseFromEntry(alphabet, dataDir, fileName));
            }
        }

        return databases;
    }

    private static BlastDatabase databaseFromEntry(final DatabaseAlphabet alphabet, final File dataDir, final String filename) {
        File entry = new File(dataDir + File.separator + filename);
        if (entry.isDirectory()) {
            return databaseFromDirectory(alphabet, entry);
        }

        return databaseFromName(alphabet, filename);
    }

    private static BlastDatabase databaseFromName(final DatabaseAlphabet alphabet, final String filename) {
        String possibleDatabaseName = alphabet.getDbBaseName(filename);
        if (possibleDatabaseName == null) {
            return null;
        }

        return newDatabase(BlastDatabaseTypes.toDisplayName(possibleDatabaseName), alphabet.isProtein());
    }

    private static BlastDatabase databaseFromDirectory(final DatabaseAlphabet alphabet, final File entry) {
        return databaseIfExists(entry.getName(), entry, alphabet);
    }

    private static BlastDatabase databaseIfExists(final String directoryName, File directory, final DatabaseAlphabet alphabet) {
        if (alphabet.databaseExists(directory.getPath(), directoryName)) {
            // Unlike databaseFromName, the directory name is used as it stands, without
            // toDisplayName.
            return newDatabase(directoryName, alphabet == DatabaseAlphabet.AminoAcid);
        }
        return null;
    }

    private static BlastDatabase newDatabase(String name, boolean isProtein) {
        // The nucleotide flag is the inverse of the protein flag, so exactly one of the two is
        // set.
        return new BlastDatabase(name, name, isProtein, !isProtein, "");
    }
}
