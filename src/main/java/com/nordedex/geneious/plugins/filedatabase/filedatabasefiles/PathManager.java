package com.nordedex.geneious.plugins.filedatabase.filedatabasefiles;

import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.prefs.Preferences;

/**
 * General code for inferring the path to a local file database.  This uses three paths:
 * 1.  the stored path, as recorded in the preferences
 * 2.  the home path, (user.home/directoryName).
 * 3.  the path in the user data directory (directoryName)
 * If the stored path exists (or is on a disconnected drive) then use it, otherwise try No. 2.  If there are files in there then use it
 * and store it.  Otherwise use No. 3, falling back to the last returned path if No. 3 doesn't exist.
 */
public class PathManager {
    private final FileDatabase fileDatabase;

    private final Preferences preferences;
    private final String preferenceKey;
    private final String directoryName;

    /**
     * The last home or data-directory path handed out, kept so a vanished data directory can fall
     * back to it; cleared while a stored path is in use.
     */
    private String lastPath = null;


    public PathManager(FileDatabase fileDatabase, Preferences preferences, String preferenceKey, String directoryName) {
        this.fileDatabase = fileDatabase;
        this.preferences = preferences;
        this.preferenceKey = preferenceKey;
        this.directoryName = directoryName;
    }


    private static String defaultPath = "";

    public synchronized String getPath() {
        String resultPath;
        if (shouldUseHomePath()) {
            resultPath = getHomePath();
            // Records the home path as the stored path, so later calls take the stored-path
            // branch.
            fileDatabase.setPath(resultPath);
            lastPath = resultPath;
        }
        else if (shouldUseDataDirectory()) {
            resultPath = getDataDirectoryPath();
            // Falls back to the last path only when the data directory is missing and the last
            // path still exists, storing that path.
            if(!new File(resultPath).exists() && lastPath != null && new File(lastPath).exists()) {
                resultPath = lastPath;
                fileDatabase.setPath(resultPath);
            }
            lastPath = resultPath;

        }
        else {
            resultPath = getStoredPath();
            lastPath = null;
        }

        return resultPath;
    }

    private String getHomePath() {
        return System.getProperty("user.home") + File.separator + directoryName;
    }

    private String getDataDirectoryPath(){
        return DataDirectory.getFileInUserDataDirectory(directoryName).getAbsolutePath();
    }


    private String getStoredPath() {
        return preferences.get(preferenceKey, PathManager.defaultPath);
    }

    private synchronized boolean shouldUseDataDirectory() {
        // The stored path wins whenever it exists or sits on a disconnected drive; otherwise a
        // non-empty home directory wins over the data directory.
        return (!hasStoredPathExists()) && (!directoryHasContents(getHomePath()));
    }

    private boolean shouldUseHomePath() {
        return (!hasStoredPathExists()) && (directoryHasContents(getHomePath()));
    }

    private boolean hasStoredPathExists() {
        // An empty stored path counts as no stored path.
        if (getStoredPath().length() == 0) {
            return false;
        }
        return (new File(getStoredPath()).exists() || isStoredPathOnDisconnectedDrive());
    }

    boolean isStoredPathOnDisconnectedDrive() {
        File storedPathFile = new File(getStoredPath());
        // Only Windows and macOS are checked; elsewhere a missing stored path is never treated as
        // a disconnected drive.
        if (!(Utils.getPlatform() == Utils.Platform.Windows || Utils.getPlatform()  == Utils.Platform.MacOS)) {
            return false;
        }
        //OS X and windows return fakes on disconnected drive
        return !(storedPathFile.exists() || ancestorExists(storedPathFile));
    }

    boolean isDriveDisconnected() {
        // Only applies while the stored path is the one in use.
        if (!getPath().equals(getStoredPath())) {
            return false;
        }
        return (isStoredPathOnDisconnectedDrive());
    }

    private static boolean ancestorExists(File path) {
        File parent = path.getParentFile();
        if (parent == null) {
            return false;
        }

            if (parent.exists()) {
                return true;
            }
            // Climbs until a volume root, so a path whose whole volume is gone reports no existing
            // ancestor.
            while (!(isVolumeRoot(parent)) && parent.getParentFile() != null) {
                parent = parent.getParentFile();
                if(parent.exists()) {
                    return true;
                }

            }

        return false;
    }

    private static Boolean isVolumeRoot(File directory) {
        switch(Utils.getPlatform()) {
            case Windows: return directory.getName().contains(":");
            case MacOS:
                // On macOS a directory directly under /Volumes is treated as a volume root.
                String parentName = directory.getParentFile().getName();
                return "Volumes".equals(parentName);
            default: throw new UnsupportedOperationException("This method should not be called under *nix");
        }
    }
    private boolean directoryHasContents(String directoryPath){
        File file = new File(directoryPath);
        if(!file.exists()){
            return false;
        }
        String[] contents = file.list();
        // A null listing, as for a regular file or an I/O error, counts as empty.
        return contents != null && !(contents.length == 0);
    }

    /**
     * Stores the given path in the preferences.
     */
    public synchronized void setPath(String path) {
        preferences.put(preferenceKey, path);
    }
}
