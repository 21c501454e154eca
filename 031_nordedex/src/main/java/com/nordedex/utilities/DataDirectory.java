/*
 * Works out which folder holds the user's data and remembers choices in a preferences node.
 * getUserDataDirectory uses the dataLocation system property if it is set. Otherwise it builds a
 * platform-dependent default under the user's home folder and lets moveOldLocalDatabase relocate
 * an old "local" folder, which happens only once. It then reads the preference key for the current
 * major version, and if that is absent it calls resolveLegacyDirectory to search older versions'
 * keys. The setters check a folder before storing it, and two further methods track the newest
 * program version to use the data.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;

import java.io.File;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * This class defines where user data is stored.
 */
public class DataDirectory {

    public static final String LOCAL_DATABASE_NAME = "Local Documents";

    /**
     * Every key this class reads or writes through this field lives in this one node: the
     * version-suffixed directory keys, the unversioned key and the movedOldLocal flag.
     */
    private static final Preferences preferences = FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(Utils.class);

    private static final String KEY_USER_DATA_DIRECTORY = "userDataDirectory";

    /**
     * Each major version gets its own key, so a major version of "4.1" reads and writes
     * "userDataDirectory_4.1".
     */
    private static String preferenceKey() {
        return KEY_USER_DATA_DIRECTORY + "_" + Program.majorVersion();
    }

    /**
     * Synchronized so that the one-time move of the old local folder, and setting its flag, happen
     * for one caller at a time.
     */
    public static synchronized File getUserDataDirectory() {
        // When the dataLocation system property is set, it wins outright, and both the move and
        // the preferences are skipped.
        String path = System.getProperty("dataLocation", null);
        if (path != null) {
            return new File(path);
        }

        // Initialize default value
        switch (Utils.getPlatform()) {
            case Windows:
            case MacOS:
            case Other:
                // On these platforms the folder is named after the program; on the Solaris and
                // Linux branch it is a hidden folder with a leading dot and the compact name.
                path = System.getProperty("user.home") + File.separator + Program.name();
                break;
            case SolarisX86:
            case SolarisSparc:
            case Linux:
                path = System.getProperty("user.home") + File.separator + "." + Program.compactName();
                break;
        }

        File defaultDefault = new File(path);
        // An existing unversioned folder is used as is; otherwise the version is appended with no
        // separator, so a home folder path ending in ".abc" with major version 4.1 becomes one
        // ending in ".abc4.1".
        if(!defaultDefault.exists()) {
            path += Program.majorVersion();
        }
        // A non-null result is the relative path "data", which takes the place of the default just
        // computed.
        String newPath = moveOldLocalDatabase();
        if(newPath != null) {
            path = newPath;
        }

        // No choice has been stored for this major version, so settings saved by earlier versions
        // are tried before the computed default.
        if (preferences.get(preferenceKey(), null) == null) {
            // User hasn't selected a location yet
            File defaultLocation = new File(path);
            return resolveLegacyDirectory(defaultLocation);
        }

        // The key is known to exist here, so the default passed to get is not used.
        String dataPath = preferences.get(preferenceKey(), path);
        File returnValue = new File(dataPath);
        return returnValue;
    }

    /**
     * If the user hasn't selected a data directory, then try looking at older versions until we find someone who has.
     *
     * @param newUserDefault the directory to use when no older version stored one
     * @return the stored data directory of an older version, or newUserDefault
     */
    static File resolveLegacyDirectory(File newUserDefault) {
        int majorVersionInt;
        int minorVersionInt;
        try {
            // "4.1" gives major 4 and minor 1, while "4" gives minor -1, which stands for the key
            // that has no minor part. Any other number of parts also leaves minor at -1.
            String[] parts = Program.majorVersion().split("\\.");
            majorVersionInt = Integer.parseInt(parts[0]);
            if(parts.length == 2) {
                minorVersionInt = Integer.parseInt(parts[1]);
            }else {
                minorVersionInt = -1;
            }
        }catch(NumberFormatException e) {
            // A non-numeric major part is rethrown unchecked, so callers of getUserDataDirectory
            // can see it too.
            throw new RuntimeException("Couldn't parse major version number: " + Program.majorVersion());
        }

        final int preiLimsMajorVersion = 3;
        final int preiLimsMinorVersion = 5;
        // The search counts down through versions. Starting at 4.1, it checks 4.1, 4.0 and 4, then
        // 3.99 down to 3.5, and then stops. The version it starts from is checked as well.
        while(majorVersionInt >= preiLimsMajorVersion) {
            while(minorVersionInt >= -1) {
                // Stops at anything below 3.5 within major 3, including minor -1, so a plain "3"
                // key is never read.
                if(majorVersionInt <= preiLimsMajorVersion && minorVersionInt < preiLimsMinorVersion) {
                    break;
                }
                String majorVersion = majorVersionInt+"";
                String fullVersion = majorVersion+(minorVersionInt == -1 ? "" : "."+minorVersionInt);
                String storedDataDirectory = preferences.get(KEY_USER_DATA_DIRECTORY+"_"+fullVersion, null);
                if(storedDataDirectory != null) {
                    return new File(storedDataDirectory);
                }
                minorVersionInt--;
            }
            majorVersionInt--;
            // The next major version is searched from minor 99 downward.
            minorVersionInt = 99;
        }
        // Last comes the unversioned key, which moveOldLocalDatabase writes when it relocates old
        // data.
        String storedDataDirectory = preferences.get(KEY_USER_DATA_DIRECTORY, null);
        if(storedDataDirectory != null) {
            return new File(storedDataDirectory);
        }

        return newUserDefault;
    }

    /**
     * @return the path for local data, or null if there is no local data to move
     */
    private static String moveOldLocalDatabase() {
        // Relative path, so it is resolved against the process's working directory.
        File oldLocalDatabase = new File("local");
        boolean alreadyChecked = preferences.getBoolean("movedOldLocal", false);
        String path = null;
        if(!alreadyChecked && oldLocalDatabase.exists()) {
            Logs.fine("old database exists, moving to /data/ subfolder.");
            path = "data";
            File dataFolder = new File(path);
            if(!dataFolder.exists()) {
                File newDir = new File("data");
                newDir.mkdir();
            }
            // renameTo reports failure by returning false. In that case the user is shown a
            // message, but the data folder is still recorded as the location below.
            boolean success = oldLocalDatabase.renameTo(new File(path+ File.separator+"local"));
            if(!success) {
                ErrorUtilities.displayExceptionMessage("Failed to copy old local data to new location. Your old data will remain inside the "+ Program.name()+" installation directory as \"Local\". " +
                          "You may wish to try moving this folder to your new data location to recover it.\n\n", new Throwable(""));
            }
            // Stored under the unversioned key, which resolveLegacyDirectory uses as its final
            // fallback.
            preferences.put(KEY_USER_DATA_DIRECTORY, dataFolder.getAbsolutePath());
        }
        preferences.putBoolean("movedOldLocal", true);
        return path;
    }

    /**
     * Passing false re-arms the move, so the next getUserDataDirectory call checks for the old
     * "local" folder again.
     */
    public static void setCheckedForOldDatabase(boolean check) {
        preferences.putBoolean("movedOldLocal", check);
    }

    public static File getFileInUserDataDirectory(String filename) {
        // Every call runs the full resolution in getUserDataDirectory again, including the check
        // for the old local folder.
        return new File(getUserDataDirectory(), filename);

    }

    public static void setUserDataDirectory(File directory){
        // The preference is written first, so a folder that is missing or not writable throws
        // before FilePreferencesFactory is told about it.
        setUserDataDirectoryPreference(directory);
        FilePreferencesFactory.setDataDirectory(directory.getAbsolutePath());
    }

    /**
     * Changes the user data directory only by writing it to the preferences.
     *
     * @param directory the new user data directory; must exist and be writable
     */
    public static void setUserDataDirectoryPreference(File directory) {
        // Both checks run before anything is written, so an invalid folder leaves the stored
        // choice unchanged.
        if (!directory.exists()) {
            throw new IllegalArgumentException("user data directory doesnt exist: "+directory);
        }
        if (!directory.canWrite()) {
            throw new IllegalArgumentException("user data directory isnt writable: "+directory);
        }
        preferences.put(preferenceKey(), directory.getAbsolutePath());
    }


    // Preference key holding the newest program version that has used the current data
    public static final String KEY_LATEST_VERSION_ACCESSED_THIS_DATA = "latestVersionThatHasAccessedThisData";

    public static void setCurrentVersionAsLatestToAccessCurrentData() throws BackingStoreException {
         // Uses a fixed node under userRoot instead of the shared preferences field, so this value
         // does not depend on how that field's node was obtained.
         Preferences normalUtilsPreferences = Preferences.userRoot().node("com/nordedex/utilities/Utils");
        normalUtilsPreferences.put(KEY_LATEST_VERSION_ACCESSED_THIS_DATA, Program.version());
        // flush forces the value to the backing store and may throw BackingStoreException.
        normalUtilsPreferences.flush();
    }

    public static String getLatestVersionThatAccessedCurrentData() {
        Preferences normalUtilsPreferences = Preferences.userRoot().node("com/nordedex/utilities/Utils");
        // "3.0.6" marks a missing value. The parent node "com/nordedex/utilities" is checked next,
        // and "3.0.6" is returned if neither node holds the key.
        String value = normalUtilsPreferences.get(KEY_LATEST_VERSION_ACCESSED_THIS_DATA, "3.0.6");
        if(value.equals("3.0.6")) {
            Preferences utilsPreferences = Preferences.userRoot().node("com/nordedex/utilities");
            value = utilsPreferences.get(KEY_LATEST_VERSION_ACCESSED_THIS_DATA, "3.0.6");
        }
        return value;
    }
}
