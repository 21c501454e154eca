package com.nordedex.utilities;

import java.io.File;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Operations on the data directory used when locking, checking and upgrading it; see {@link DataLocation}
 * and {@link DataDirectory}.
 */
public class DataDirectoryUtilities {

    private DataDirectoryUtilities() {
    }

    public static File getDataDirectory() {
        return DataLocation.getDataDirectory();
    }

    public static void setDataDirectory(File directory) {
        DataLocation.setDataDirectory(directory);
    }

    /**
     * @return the named file in the data directory; it may not exist
     */
    public static File getDataFile(String name) {
        return DataLocation.getFile(name);
    }

    public static boolean initializeDataDirectory(File directory) {
        return DataLocation.initializeDataDirectory(directory);
    }

    /**
     * @return true if directory exists and still holds the program's data
     */
    public static boolean isValidDataDirectory(File directory) {
        return directory.isDirectory() && DataLocation.isDataDirectory(directory);
    }

    /**
     * Stores directory as the data location of this version, so it is used again on the next start.
     */
    public static void markDataDirectoryInUse(File directory) {
        DataDirectory.setUserDataDirectoryPreference(directory);
    }

    /**
     * @return the latest program version that used the data in the data directory
     */
    public static String getUserVersion() {
        return DataDirectory.getLatestVersionThatAccessedCurrentData();
    }

    /**
     * Records this program version as the latest to use the data.
     */
    public static void saveVersion() throws BackingStoreException {
        DataDirectory.setCurrentVersionAsLatestToAccessCurrentData();
    }

    /**
     * Remembers the name of an unknown file found in the data directory's verify folder.
     */
    public static void recordConflictFile(String fileName) {
        Preferences.userNodeForPackage(DataDirectoryUtilities.class).put("lastConflictFile", fileName);
    }

    /**
     * @return the default data directory name of this version, used for the copy made when upgrading
     */
    public static String getBackupDirectoryName(boolean compact) {
        return DataDirectory.getDefaultDataDirectoryName(compact);
    }
}
