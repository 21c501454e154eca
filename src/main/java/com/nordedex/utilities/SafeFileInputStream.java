package com.nordedex.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * An input stream that reads a file's ".old" backup in preference to the file
 * itself whenever such a backup exists.
 */
public class SafeFileInputStream extends FileInputStream {

    private static File getBackupFile(File file) {
        // The backup path is the absolute path with ".old" appended, e.g. "/data/a.xml" becomes
        // "/data/a.xml.old".
        return new File(file.getAbsolutePath() + ".old");
    }

    /**
     * Creates a new stream for reading the given <code>file</code>. If a
     * backup of <code>file</code> exists, the stream reads the backup instead.
     *
     * @param file
     *            a file
     * @throws java.io.FileNotFoundException
     *             if the file to read cannot be opened
     */
    public SafeFileInputStream(File file) throws FileNotFoundException {
        // The backup is checked first, so when both files exist the ".old" copy is read and the
        // original is ignored.
        super(getBackupFile(file).exists() ? getBackupFile(file) : file);
    }

    /**
     * Determines if the given <code>file</code> exists by first checking if the
     * <code>file</code> object exists and then if a backup file exists.
     *
     * @param file
     *            a file
     * @return true if either <code>file</code> or a backup of
     *         <code>file</code> exists, false otherwise
     */
    public static boolean exists(File file) {
        return file.exists() || getBackupFile(file).exists();
    }
}
