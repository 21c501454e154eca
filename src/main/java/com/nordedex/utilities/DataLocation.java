package com.nordedex.utilities;

import com.nordedex.geneious.common.Program;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The folder where the program keeps the user's data for this session. It starts as the directory
 * that {@link DataDirectory} resolves (the "dataLocation" system property, the location stored for
 * this version, or the default under the user's home) and changes when the user picks another one.
 */
public class DataLocation {

    /** Name of the lock file that DataDirectoryLock keeps in the data directory. */
    static final String LOCK_FILE_NAME = "application.lock";
    /** Folder DataDirectoryLock writes its verify file into; its presence marks a data directory. */
    static final String VERIFY_FOLDER_NAME = "verify";
    /** File recording the version that created a data directory. */
    static final String CREATED_BY_VERSION_FILE_NAME = "createdByVersion.txt";
    static final String TEMP_FOLDER_NAME = "temp";
    static final String LOCAL_DATABASE_FOLDER_NAME = ".localDatabase";

    private static final String CONFIGURED_KEY = "dataLocationConfigured";

    /** The location chosen in this session, or null to use the one DataDirectory resolves. */
    private static File current;

    private DataLocation() {
    }

    /** The preference node (outside the data directory) where DataDirectory stores the location. */
    private static Preferences locationPreferences() {
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(Utils.class);
    }

    private static String storedLocationKey() {
        return "userDataDirectory_" + Program.majorVersion();
    }

    /**
     * @return the data directory in use
     */
    public static synchronized File get() {
        if (current == null) {
            current = DataDirectory.getUserDataDirectory();
        }
        return current;
    }

    public static File getDataDirectory() {
        return get();
    }

    /**
     * Switches to another data directory: it is used from now on, stored as the location for this
     * version and the user preferences are loaded from it.
     *
     * @param directory an existing, writable directory
     */
    public static synchronized void set(File directory) {
        DataDirectory.setUserDataDirectory(directory);
        current = directory;
    }

    public static void setDataDirectory(File directory) {
        set(directory);
    }

    /**
     * Forgets the stored location for this version, so that the next start uses the default one.
     * The location in use for this session does not change.
     */
    public static void resetToDefault() throws BackingStoreException {
        Preferences preferences = locationPreferences();
        preferences.remove(storedLocationKey());
        preferences.flush();
    }

    /**
     * @return true if the location comes from the "dataLocation" system property or was stored
     *         by the user rather than being the default one
     */
    public static boolean isCustomLocation() {
        return System.getProperty("dataLocation") != null || locationPreferences().get(storedLocationKey(), null) != null;
    }

    /**
     * @return true if the data directory lies inside the system's temporary folder, as for throw-away sessions
     */
    public static boolean isTemporary() {
        String tempRoot = new File(System.getProperty("java.io.tmpdir")).getAbsolutePath();
        return get().getAbsolutePath().startsWith(tempRoot);
    }

    /**
     * Records whether the user has confirmed the data location.
     */
    public static void setConfigured(boolean configured) {
        locationPreferences().putBoolean(CONFIGURED_KEY, configured);
    }

    /**
     * Writes the stored location settings to the backing store.
     */
    public static void save() throws BackingStoreException {
        locationPreferences().flush();
    }

    /**
     * @return the named file or folder in the data directory; it may not exist
     */
    public static File getFile(String name) {
        return new File(get(), name);
    }

    public static File getUserDataFile(String name) {
        return getFile(name);
    }

    public static File getDataFolder(String name) {
        return getFile(name);
    }

    public static File getDirectory(String name) {
        return getFile(name);
    }

    /**
     * @return the folder for temporary files of this session, inside the data directory
     */
    public static File getTempFolder() {
        return getFile(TEMP_FOLDER_NAME);
    }

    /**
     * @return the path under which the local database keeps its data; stored document locations are made relative to it
     */
    public static String getLocalDatabaseDataPrefix() {
        return getFile(LOCAL_DATABASE_FOLDER_NAME).getPath();
    }

    /**
     * @return the lock file that marks a data directory as in use
     */
    public static File getLockFile(File directory) {
        return new File(directory, LOCK_FILE_NAME);
    }

    /**
     * @return true if directory holds the data of this program (its verify folder or user preferences file)
     */
    public static boolean isDataDirectory(File directory) {
        return new File(directory, VERIFY_FOLDER_NAME).isDirectory()
                || new File(directory, FilePreferencesFactory.USER_FILE_NAME).isFile();
    }

    /**
     * Makes directory a new, empty data directory: creates it and its verify folder and records the
     * version that created it.
     *
     * @return false if it could not be written
     */
    public static boolean initializeDataDirectory(File directory) {
        File verifyFolder = new File(directory, VERIFY_FOLDER_NAME);
        if (!verifyFolder.isDirectory() && !verifyFolder.mkdirs()) {
            return false;
        }
        try {
            Files.write(new File(directory, CREATED_BY_VERSION_FILE_NAME).toPath(), Program.version().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Creates the data directory and its temp folder if missing, and puts the data README in it.
     */
    public static void prepareFolders() {
        get().mkdirs();
        getTempFolder().mkdirs();
        DataDirectory.copyDataDirectoryReadme();
    }
}
