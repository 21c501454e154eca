/*
 * Works out which directory a file database lives in and stores a user-chosen location in Java
 * preferences. A stored path that exists, or that sits on a disconnected removable drive on
 * Windows or macOS, wins. Otherwise a non-empty directory named fileName in the user's home
 * directory is used, and failing that the same name in the application data directory. The home
 * and data-directory choices are also pushed back to the database through setPath.
 */
package com.nordedex.geneious.plugins.filedatabase.filedatabasefiles;

import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.prefs.Preferences;

public class PathManager {

    private final FileDatabase database;
    private final Preferences preferences;
    private final String preferenceKey;
    private final String fileName;
    /**
     * The path last returned from the home or data-directory branch. The data-directory branch
     * falls back to it when that directory has gone missing. A stored-path result resets it to
     * null.
     */
    private String lastPath = null;

    public PathManager(FileDatabase database, Preferences preferences, String preferenceKey, String fileName) {
        this.database = database;
        this.preferences = preferences;
        this.preferenceKey = preferenceKey;
        this.fileName = fileName;
    }

    /**
     * Returned when the preference key is missing. storedPathExists treats an empty result as no
     * stored path.
     */
    private static String defaultPath = "";

    public synchronized String getPath() {
        String result;
        if (shouldUseHomeDirectory()) {
            result = getHomeFilePath();
            database.setPath(result);
            lastPath = result;
        } else if(shouldUseDataDirectory()) {
            result = getDataDirectoryPath();
            if (!new File(result).exists() && lastPath != null && new File(lastPath).exists()) { // keep the last existing path if the data directory path is missing
                result = lastPath;
                database.setPath(result);
            }
            lastPath = result;
        } else {
            // lastPath is cleared here so that a later switch to the data-directory branch does
            // not fall back to a path that was chosen under the stored preference.
            result = getStoredPath();
            lastPath = null;
        }
        return result;
    }

    private String getHomeFilePath() {
        return System.getProperty("user.home") + File.separator + fileName;
    }

    private String getDataDirectoryPath() {
        return DataDirectory.getFileInUserDataDirectory(fileName).getAbsolutePath();
    }

    private String getStoredPath() {
        return preferences.get(preferenceKey, defaultPath);
    }

    private synchronized boolean shouldUseDataDirectory() {
        return !storedPathExists() && !isNonEmptyDirectory(getHomeFilePath());
    }

    private boolean shouldUseHomeDirectory() {
        return !storedPathExists() && isNonEmptyDirectory(getHomeFilePath());
    }

    private boolean storedPathExists() {
        // A stored path on an unplugged removable drive still counts as existing. This keeps the
        // user's choice instead of silently moving the database to the home or data directory.
        return getStoredPath().length() > 0 && (new File(getStoredPath()).exists() || isOnDisconnectedRemovableDrive());
    }

    /**
     * Decides whether the current path is on a disconnected removable drive
     *
     * @return {@code true} if the drive on which {@link #getStoredPath()} is located on is disconnected and a removable drive
     */
    boolean isOnDisconnectedRemovableDrive() {
        File file = new File(getStoredPath());

        if (Utils.getPlatform() != Utils.Platform.Windows && Utils.getPlatform() != Utils.Platform.MacOS) {
            return false;
        }

        // Example on macOS: for /Volumes/Stick/db/file with the stick removed, neither
        // /Volumes/Stick/db nor /Volumes/Stick exists and the walk stops at the volume root, so
        // this returns true.
        return !file.exists() && !hasExistingAncestor(file);
    }

    boolean isDriveDisconnected() {
        // getPath is called for its result, and it may also update the database path and lastPath
        // as a side effect.
        return getPath().equals(getStoredPath()) && isOnDisconnectedRemovableDrive();
    }

    private static boolean hasExistingAncestor(File file) {
        File parent = file.getParentFile();
        if (parent == null) {
            return false;
        }
        if (parent.exists()) {
            return true;
        }
        // Walks upward only until a volume root, so a missing drive is not masked by an existing
        // parent such as /Volumes.
        while (!isVolumeRoot(parent) && parent.getParentFile() != null) {
            parent = parent.getParentFile();
            if (parent.exists()) {
                return true;
            }
        }
        return false;
    }

    private static Boolean isVolumeRoot(File f) {
        switch (Utils.getPlatform()) {
            case Windows:
                return f.getName().contains(":");
            case MacOS:
                return "Volumes".equals(f.getParentFile().getName());
        }
        throw new UnsupportedOperationException("This method should not be called under *nix");
    }

    private boolean isNonEmptyDirectory(String path) {
        File f = new File(path);
        // A path that exists but has zero entries counts as empty, so an empty home directory
        // sends getPath to the data directory instead.
        return f.exists() && f.list().length != 0;
    }

    public synchronized void setPath(String path) {
        preferences.put(preferenceKey, path);
    }
}
