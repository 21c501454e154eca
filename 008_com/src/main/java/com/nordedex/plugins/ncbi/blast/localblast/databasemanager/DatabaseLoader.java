/*
 * Lists local BLAST databases by scanning <database path>/data. Each entry is tried once as
 * protein and once as nucleotide. A subdirectory counts if it holds index files named after
 * itself, and a plain file counts if its name ends in a known index suffix. Matches become
 * BlastDatabase objects; the other attempts return null, and all results go into a
 * NullIgnoringList.
 */
package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastDatabase;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Responsible for reading in information about databases from their files
 */
public class DatabaseLoader {
    public static List<BlastDatabase> getDatabases() {
        String databasePath = LocalBlastDatabase.getInstance().getPath();

        File databaseDirectory = new File(databasePath + File.separator + "data");
        // A missing data folder yields an empty immutable list rather than an error.
        if (!databaseDirectory.isDirectory()) {
            return Collections.emptyList();
        }
        return getDatabases(databaseDirectory);
    }

    private static List<BlastDatabase> getDatabases(File databaseDirectory) {
        List<BlastDatabase> validDatabases = new NullIgnoringList(new BlastDatabase[0]);
        for (String databaseName : databaseDirectory.list()) {
            // Each entry is checked for both types, so one name can yield both a protein and a
            // nucleotide database.
            validDatabases.add(getDatabase(true, databaseDirectory, databaseName));
            validDatabases.add(getDatabase(false, databaseDirectory, databaseName));
        }
        return validDatabases;
    }

    private static BlastDatabase getDatabase(boolean isProtein, File databaseDirectory, String databaseName) {
        File possibleDirectoryName = new File(databaseDirectory + File.separator + databaseName);
        if (possibleDirectoryName.isDirectory()) {
            return getDatabaseFromDirectory(isProtein, possibleDirectoryName);
        }

        return getDatabaseNotFromDirectory(isProtein, databaseName);
    }

    private static BlastDatabase getDatabaseNotFromDirectory(boolean isProtein, String databaseName) {
        // As nucleotide, "mydb.nt.nin" loses ".nt.nin" and becomes "mydb" before
        // fileNameToNiceName. As protein it matches neither suffix, so the result is null.
        String fileNameWithSuffixRemoved = removeAnyOneSuffix(databaseName, singleVolumeSuffix(isProtein), multiVolumeSuffix(isProtein));
        return fileNameWithSuffixRemoved == null ? null : getDatabase(DatabaseManagerUtilities.fileNameToNiceName(fileNameWithSuffixRemoved), isProtein);
    }

    /**
     * Returns the name with the first matching suffix removed, or null when none match.
     */
    private static String removeAnyOneSuffix(String database, String... singleVolumeSuffix) {
        for (String one : singleVolumeSuffix) {
            if (database.endsWith(one)) {
                return database.substring(0, database.length() - one.length());
            }
        }
        return null;
    }

    private static final String proteinSuffix = ".pin";
    /**
     * Single-volume suffixes are ".aa.pin" and ".nt.nin"; the multi-volume forms are ".00.pin" and
     * ".00.nin".
     */
    static String singleVolumeSuffix(boolean isProtein) {
        return isProtein ? ".aa" + proteinSuffix : ".nt.nin";
    }
    private static final String nucleotideSuffix = ".nin";
    static String multiVolumeSuffix(boolean isProtein) {
        return ".00" + (isProtein ? proteinSuffix : nucleotideSuffix);
    }

    private static BlastDatabase getDatabaseFromDirectory(boolean isProtein, File databaseDirectory) {
        String databaseName = databaseDirectory.getName();

        return getDatabaseCalled(databaseName, databaseDirectory, isProtein);
    }

    /**
     * For a directory "big", this looks for data/big/big plus one of the suffixes. The directory
     * name itself becomes the database name, without fileNameToNiceName.
     */
    private static BlastDatabase getDatabaseCalled(String databaseName, File databaseDirectory, boolean isProtein) {
        if (databaseExists(databaseDirectory+File.separator+databaseName, isProtein)) {
            return getDatabase(databaseName, isProtein);
        }
        return null;
    }

    private static boolean databaseExists(String databasePath, boolean isProtein) {
        String singleVolume = databasePath + singleVolumeSuffix(isProtein);
        String multiVolume = databasePath + multiVolumeSuffix(isProtein);
        return atLeastOnePathExists(singleVolume, multiVolume);
    }

    private static boolean atLeastOnePathExists(String... paths) {
        for (String path : paths) {
            if(new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the result with the name in both name arguments, then the protein flag, its negation
     * and an empty string.
     */
    private static BlastDatabase getDatabase(String databaseName, boolean isProtein) {
        BlastDatabase database = new BlastDatabase(databaseName, databaseName, isProtein, !isProtein, "");

        return database;
    }

}
