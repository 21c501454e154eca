package com.nordedex.utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a file so that a failed write never loses its previous content: the existing file is first
 * moved to a ".old" backup, which {@link SafeFileInputStream} reads instead of the file while it
 * exists. {@link #close()} completes the write and deletes the backup; {@link #rollBack()} abandons it
 * and restores the backup.
 */
public class SafeFileOutputStream extends FileOutputStream {

    private final File file;
    private final File backup;

    public SafeFileOutputStream(File file) throws IOException {
        super(moveToBackup(file));
        this.file = file;
        this.backup = getBackupFile(file);
    }

    private static File getBackupFile(File file) {
        return new File(file.getAbsolutePath() + ".old");
    }

    /**
     * Keeps an existing backup: it is from before an earlier write that did not complete.
     */
    private static File moveToBackup(File file) throws IOException {
        File backup = getBackupFile(file);
        if (file.exists() && !backup.exists() && !file.renameTo(backup)) {
            throw new IOException("Could not move " + file + " to " + backup);
        }
        return file;
    }

    @Override
    public void close() throws IOException {
        super.close();
        if (backup.exists() && !backup.delete()) {
            throw new IOException("Could not delete " + backup);
        }
    }

    /**
     * Discards what was written and puts the previous content back.
     */
    public void rollBack() throws IOException {
        super.close();
        if (backup.exists()) {
            if (file.exists() && !file.delete()) {
                throw new IOException("Could not delete " + file);
            }
            if (!backup.renameTo(file)) {
                throw new IOException("Could not move " + backup + " back to " + file);
            }
        }
    }
}
