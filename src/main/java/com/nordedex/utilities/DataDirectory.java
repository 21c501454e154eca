package com.nordedex.utilities;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

/**
 * Locates the per-user data directory and records it in preferences keyed by major version, so
 * that each major version can keep its own data location.
 */
public class DataDirectory {

    public static final String LOCAL_DATABASE_NAME = "Local Documents";
    /**
     * Reads and writes go to the preferences node created by the original platform factory for
     * this package, rather than to the file-backed preferences kept inside the data directory.
     */
    private static final Preferences preferences = FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(Utils.class);

    public static final String KEY_LATEST_VERSION_ACCESSED_THIS_DATA = "latestVersionThatHasAccessedThisData";

    /**
     * Each major version stores its directory under its own key, for example "userDataDirectory_5"
     * when the major version is "5".
     */
    private static String userDataDirectoryKey() {
        return "userDataDirectory_" + Program.majorVersion();
    }

    /**
     * Gets the users data directory
     *
     * @return the user data directory.
     * @see #getFileInUserDataDirectory(String)
     */
    public static synchronized File getUserDataDirectory() {
        String dataDirectoryPath;

        // apply system preferences before checking and loading user preferences!
        {
            // The "dataLocation" system property takes priority over everything else, and it is
            // used as given without consulting stored preferences.
            String dataFilepath = System.getProperty("dataLocation", null);
            if(dataFilepath != null)
            {
                return new File(dataFilepath);
            }
        }


        // A compact home folder such as ".name" on Linux takes priority over the versioned default
        // under the data root, but only if that folder already exists.
        final String homeDataDirectory = System.getProperty("user.home") + File.separator + getDefaultDataDirectoryName(true);
        if(!new File(homeDataDirectory).exists()) {
            dataDirectoryPath = getDataDirectoryRoot() + File.separator + getDefaultDataDirectoryName(false);
        } else {
            dataDirectoryPath = homeDataDirectory;
        }

        // This must run before the preference lookup so that a legacy "local" folder that has been
        // moved shows up as the "data" directory.
        final String alternateDataDirectoryPath = moveLegacyLocalDatabase();
        if(alternateDataDirectoryPath != null) {
            dataDirectoryPath = alternateDataDirectoryPath;
        }

        // If this version has no key yet, the choice falls back to the directory stored by an
        // earlier version, and the path computed above is used only as the last fallback.
        if (preferences.get(userDataDirectoryKey(), null) == null) {
            // look for stored data directory from previous versions
            return findStoredDataDirectory(new File(dataDirectoryPath));
        }
        dataDirectoryPath = preferences.get(userDataDirectoryKey(), dataDirectoryPath);
        
        return new File(dataDirectoryPath);
    }

    /**
     * Returns the root for the data directory, expanding $VARIABLE$ references in the "dataDirectoryRoot" system
     * property, or the user's home directory if that property is not set.
     */
    static String getDataDirectoryRoot() {
        String root = System.getProperty("dataDirectoryRoot");
        if(root != null) {
            // This replaces each $NAME$ pair in turn, for example "$HOME$/x" becomes the
            // environment value followed by "/x". A lone "$" stops the expansion and is kept as it
            // is.
            while(root.contains("$")) {
                int dollarStart = root.indexOf('$');
                int dollarEnd = root.indexOf('$', dollarStart + 1);
                if(dollarEnd == -1) {
                    break;
                }
                String prefix = root.substring(0, dollarStart);
                String mid;
                String varName = root.substring(dollarStart + 1, dollarEnd);
                // JAVA_USER_HOME is taken from the Java property instead of the environment.
                if(varName.equals("JAVA_USER_HOME")) {
                    mid = System.getProperty("user.home");
                } else {
                    mid = System.getenv(varName);
                }
                if(mid == null) {
                    // An undefined variable becomes a visible marker rather than null, so the path
                    // still forms a string.
                    mid = "undefined_var-" + varName;
                }
                String suffix = root.substring(dollarEnd + 1);
                root = prefix + mid + suffix;
            }
            try {
                return new File(root).getCanonicalPath();
            }
            catch(IOException e) {
                // If canonicalisation fails, the expanded path is returned as it stands.
                return root;
            }
        } else {
            return System.getProperty("user.home");
        }
    }

    public static String getDefaultDataDirectoryName(boolean compact) {
        switch (Utils.getPlatform()) {
            case Linux:
            case SolarisSparc:
            case SolarisX86:
                // On Unix-like platforms the name is a hidden folder, for example ".name" when
                // compact and ".name5data" otherwise.
                return "." + Program.compactName() + (compact ? "" : Program.majorVersion() + "data");
            default:
                return Program.name() + (compact ? "" : " " + Program.majorVersion() + " Data");
        }
    }

    /**
     * Checks for a data directory from a previous version and returns that data directory if it is found, or
     * <code>fallback</code> if no previous data directory can be found.
     *
     * @param fallback the default directory to use if no previous version's data directory is found.
     * @return File object for the previous version's data directory or <code>fallback</code>
     */
    static File findStoredDataDirectory(File fallback) {
        // A minor version of -1 means the version string has only a major part, and this maps to
        // the key "userDataDirectory_N".
        int majorVersion = -1, minorVersion = -1;
        try {
            String[] versionParts = Program.majorVersion().split("\\.");
            majorVersion = Integer.parseInt(versionParts[0]);
            if(versionParts.length == 2) { // the major version may have no minor version number
                minorVersion = Integer.parseInt(versionParts[1]);
            }
        } catch (NumberFormatException e) {
            throw new RuntimeException("Couldn't parse major version number: " + Program.majorVersion());
        }


		// Keys are searched from the current version downward, for example 5.1, 5, then 4.99 down
		// to 4.0, then 4, and so on. The search stops below 3.5, with the plain major key "3"
		// never being reached.
		while (majorVersion >= 3) { //Start from current version and get more general with older versions;
            while (minorVersion >= -1) {
                if(majorVersion <= 3 && minorVersion < 5) {
                    break;
                }
                String version = majorVersion + "";
				version += minorVersion == -1 ? "" : "." + minorVersion;
				String storedDataDirectory = preferences.get("userDataDirectory_" + version, null);
				if (storedDataDirectory != null) {
					return new File(storedDataDirectory);
				}
				minorVersion--;
            }
            majorVersion--;
            // After the first major version, every older major version starts its minor search at
            // 99.
            minorVersion = 99;
		}

        // This unversioned key is the one that moveLegacyLocalDatabase writes.
        String storedDataDirectory = preferences.get("userDataDirectory", null);
        if(storedDataDirectory != null) {
            return new File(storedDataDirectory);
        }

        return fallback;
    }

    /**
     * Moves legacy directory to new folder preventing two separate databases.
     *
     * @return {@code null} if no old directory exists, and {@code "data"} if a legacy database has been moved to that
     * folder.
     */
    private static String moveLegacyLocalDatabase() {
        // This is a relative path, so it resolves against the process working directory.
        final File legacyFolder = new File("local");

        String dataFolderName = null;
        // The move is attempted only once, because the flag is set on line 190 whatever the
        // outcome, and even when no legacy folder exists.
        if(!preferences.getBoolean("movedOldLocal", false) && legacyFolder.exists()) {
            Logs.fine("old database exists, moving to /data/ subfolder.");
            dataFolderName = "data";
            File dataFolder = new File(dataFolderName);

            if(!dataFolder.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dataFolder.mkdir();
            }

            if(!legacyFolder.renameTo(new File(dataFolderName + File.separator + "local"))) {
                ErrorUtilities.displayExceptionMessage("Failed to copy old local data to new " +
                        "location. Your old data will remain inside the " + Program.name() + " installation " +
                        "directory as \"Local\". You may wish to try moving this " +
                        "folder to your new data location to recover it.\n\n", new Throwable((""))
                );
            }
            // The new location is recorded even when the rename failed.
            preferences.put("userDataDirectory", dataFolder.getAbsolutePath());
        }
        preferences.putBoolean("movedOldLocal", true);
        return dataFolderName;
    }

    public static void setCheckedForOldDatabase(boolean checked) {
        preferences.putBoolean("movedOldLocal", checked);
    }

    /**
     * Returns a file in the user's data directory.
     *
     * @param fileName the name of the file to retrieve
     * @return a File corresponding to the given fileName in the user's data directory.  Note that the file may or may not actually exist on the disc.
     * @see #getUserDataDirectory()
     */
    public static File getFileInUserDataDirectory(String fileName) {
        return new File(getUserDataDirectory(), fileName);
    }

    /**
     * Sets the user data directory preferences and then loads those preferences
     *
     * @param newDirectory the new user data directory to set.  Must be an existing and writable directory
     * @see #setUserDataDirectoryPreference(java.io.File)
     */
    public static void setUserDataDirectory(File newDirectory) {
        setUserDataDirectoryPreference(newDirectory);
        FilePreferencesFactory.loadUserPreferences(newDirectory.getAbsolutePath());
    }

    /**
     * Set request for new user data directory in preferences.
     * Note: This does not move files in the current data directory to the new directory.
     *
     * @param newDirectory the new user data directory to set.  Must be an existing and writable directory
     */
    public static void setUserDataDirectoryPreference(File newDirectory) {
        if (!newDirectory.exists()) {
            throw new IllegalArgumentException("user data directory doesnt exist: " + newDirectory);
        }
        if (!newDirectory.canWrite()) {
            throw new IllegalArgumentException("user data directory isnt writable: " + newDirectory);
        }

        preferences.put(userDataDirectoryKey(), newDirectory.getAbsolutePath());
    }

    public static void setCurrentVersionAsLatestToAccessCurrentData() throws BackingStoreException {
        Preferences prefs = Preferences.userRoot().node("com/nordedex/utilities/Utils");
        prefs.put("latestVersionThatHasAccessedThisData", Program.version());
        prefs.flush();
    }

    public static String getLatestVersionThatAccessedCurrentData() {
        Preferences prefs = Preferences.userRoot().node("com/nordedex/utilities/Utils");
        // "3.0.6" acts as a sentinel meaning the key is unset, and it also serves as the final
        // default.
        String version = prefs.get("latestVersionThatHasAccessedThisData", "3.0.6"); // 3.0.6 is the default when the pref is not set

        if(version.equals("3.0.6")) { // If that's the case, use the version of previous prefs node
            // If the key is missing under the Utils node, the older parent node is consulted
            // instead.
            prefs = Preferences.userRoot().node("com/nordedex/utilities");
            version = prefs.get("latestVersionThatHasAccessedThisData", "3.0.6");
        }
        return version;
    }

    /**
     * Copies DATA README.txt to the user data directory, unless one already exists or resources/DATA README.txt
     * doesn't
     */
    public static void copyDataDirectoryReadme() {
        File destination = getFileInUserDataDirectory("DATA README.txt");
        File source = new File("resources" + File.separator + "DATA README.txt");
        // An existing README is never overwritten, and a missing source is silently ignored.
        if(!source.exists() || destination.exists()) {
            return;
        }
        try {
            FileUtilities.copyFile(source, destination, FileUtilities.TargetExistsAction.Skip, ProgressListener.EMPTY);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the data directory offered when none has been chosen: the compact folder in the home
     * directory if it exists, otherwise the versioned folder under the data root
     */
    public static File getDefault() {
        final String homeDataDirectory = System.getProperty("user.home") + File.separator + getDefaultDataDirectoryName(true);
        if (new File(homeDataDirectory).exists()) {
            return new File(homeDataDirectory);
        }
        return new File(getDataDirectoryRoot() + File.separator + getDefaultDataDirectoryName(false));
    }

    /**
     * @return true on a first run: no data directory is given with the "dataLocation" property, none
     * has been stored for this version, and none from an earlier version exists
     */
    public static synchronized boolean isSelectionRequired() {
        return System.getProperty("dataLocation", null) == null
                && preferences.get(userDataDirectoryKey(), null) == null
                && !getUserDataDirectory().exists();
    }
}
