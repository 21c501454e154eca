/*
 * Lists the BLAST databases found in the data folder of the configured NCBI install. Each entry in
 * the folder is tested against every DatabaseAlphabet. For a subfolder, the alphabet is asked
 * whether a database named after the folder exists inside it. For a plain file, the alphabet
 * derives a base name from the file name and the folder's full file list. A missing data folder
 * gives an empty list, while a folder that cannot be listed throws.
 */
package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.ncbi.blast.localblast.BlastInstallSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BlastDatabaseLister {

    public static List<BlastDatabase> getLocalDatabases() throws DatabaseServiceException {
        String pathToNcbi = BlastInstallSettings.getInstance().getNcbiFolder();

        File data = new File(pathToNcbi + File.separator + "data");
        if(!data.isDirectory()) {
            return Collections.emptyList();
        }
        return scanDirectory(data);
    }

    private static List<BlastDatabase> scanDirectory(File dataDirectory) throws DatabaseServiceException {
        List<BlastDatabase> databases = new NullIgnoringList<BlastDatabase>();
        String[] files = dataDirectory.list();
        if(files == null) {
            throw new DatabaseServiceException("Failed to list contents of " + dataDirectory.getAbsolutePath(), false);
        }
        for (String fileName : files) {


            // Every entry is tried with every alphabet, so one name backed by both nucleotide and
            // protein files can yield two entries. The contains check skips results equal to one
            // already collected.
            DatabaseAlphabet[] databaseAlphabets = DatabaseAlphabet.values();
            //look for each possible type of database
            for (DatabaseAlphabet alphabet : databaseAlphabets) {
                BlastDatabase database = findDatabase(alphabet, dataDirectory, fileName);
                if(!databases.contains(database)) {
                    databases.add(database);
                }
            }
        }
        return databases;
    }

    private static BlastDatabase findDatabase(DatabaseAlphabet alphabet, File dataDirectory, String fileName) {
        File potentialDatabase = new File(dataDirectory + File.separator + fileName);
        if(potentialDatabase.isDirectory()) {
            return findDatabaseInDirectory(alphabet, potentialDatabase);
        } else {
            return findDatabaseByBaseName(alphabet, dataDirectory, fileName);
        }

    }

    private static BlastDatabase findDatabaseByBaseName(DatabaseAlphabet alphabet, File dataDirectory, String fileName) {
        // The folder is listed again on every call, giving the alphabet all sibling names to match
        // against. A null base name means this alphabet has no database here.
        String dbBaseName = alphabet.getDbBaseName(fileName, listFileNames(dataDirectory));
        return dbBaseName == null ? null : newBlastDatabase(DatabaseTypeResolver.toDisplayName(dbBaseName), alphabet.isProtein());
    }

    private static List<String> listFileNames(File directory) {
        List<String> fileNames = new ArrayList<String>();
        File[] files = directory.listFiles();
        if(files == null) {
            // listFiles returns null when the path is not a readable directory; that is turned
            // into an exception here.
            throw new IllegalArgumentException("Cannot call this on a non-directory");
        }
        for (File file : files) {
            fileNames.add(file.getName());
        }
        return fileNames;
    }

    private static BlastDatabase findDatabaseInDirectory(DatabaseAlphabet alphabet, File newDatabaseFolder) {
        return checkDatabaseExists(newDatabaseFolder.getName(), newDatabaseFolder, alphabet);
    }

    private static BlastDatabase checkDatabaseExists(String fastaFilename, File dataDirectory, DatabaseAlphabet alphabet) {
        if (alphabet.databaseExists(dataDirectory.getPath(), fastaFilename)) {
            // For folders the raw folder name is used, whereas the base-name path converts its
            // name to a display name first.
            return newBlastDatabase(fastaFilename, alphabet == DatabaseAlphabet.AminoAcid);
        } else {
            return null;
        }
    }

    private static BlastDatabase newBlastDatabase(String fastaFilename, boolean isProtein) {
        // The same name is passed twice, and the two type flags are always opposite.
        return new BlastDatabase(fastaFilename, fastaFilename, isProtein, !isProtein, "");
    }


}
