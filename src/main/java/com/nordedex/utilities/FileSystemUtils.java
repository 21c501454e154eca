package com.nordedex.utilities;

import java.io.File;

import jebl.util.ProgressListener;

/**
 * Runs an action that writes a file, reporting progress while it runs.
 */
public class FileSystemUtils {

    /**
     * Writes a file.
     */
    public interface FileAction {
        /**
         * @param destinationFile the file to write
         * @return true if the file was written
         */
        boolean exportify(File destinationFile);
    }

    /**
     * Runs the action on the file with indeterminate progress. A file left behind by a failed action is deleted.
     *
     * @return true if the action succeeded
     */
    public static boolean runWithProgress(FileAction action, File file, ProgressListener progress) {
        progress.setIndeterminateProgress();
        boolean existedBefore = file.exists();
        boolean success = action.exportify(file);
        if (!success && !existedBefore && file.exists()) {
            file.delete();
        }
        return success;
    }
}
