package com.nordedex.plugins.pfam.pfamservices;

import com.nordedex.components.Dialogs;
import com.nordedex.components.ProgressFrame;
import com.nordedex.plugins.pfam.PfamPlugin;
import com.nordedex.plugins.pfam.localpfam.PfamFiles;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * This class contains methods to transfer the data associated with Pfam when the
 * data directory is changed.
 */
public class DatabaseLocationChanger {

    /**
     * Moves the Pfam data files from the old to the new directory, asking the user before
     * overwriting anything that is already there.
     *
     * @param oldDir The directory to move data <b>from</b>.  The Pfam files are deleted from it afterwards.
     * @param newDir The directory to move data <b>to</b>.
     * @param takeAction Controls whether the files are overwritten.  TakeAction.ASK causes the user to
     * be asked, but this can be overridden to always overwrite, or never overwrite.
     * @return True if the files were moved.  False if there was a problem copying them.
     */
    private static boolean transferFiles(final String oldDir, final String newDir, TakeAction takeAction) {
        // check whether there are any files in the new location.  If there are, we may want to overwrite
        // them when we copy.
        int count = 0;
        // Counts the Pfam files that already exist with content in the new directory. Files whose
        // presence check reports absent are not counted.
        for (String name : PfamFiles.getFileNames()) {
            if (FilePresence.checkPresence(name) == FilePresence.ABSENT) {
                continue;
            }

            final File file = new File(newDir + File.separator + name);
            if (file.length() > 0) {
                count++;
            }
        }

        final boolean overwrite;
        if (takeAction == TakeAction.ASK) {
            // there are some Pfam files in the new directory, so ask the user if we should overwrite them
            if (count > 0) {
                // The user is only asked when at least one file would be overwritten. With no
                // existing files, overwrite stays false, which has no effect because only
                // zero-length targets get copied then.
                overwrite = Dialogs.a("There are already some Pfam files in the new directory.  Do you want to overwrite them?",
                        "Overwrite?", GuiUtils.getMainFrame(), 3);
            } else {
                overwrite = false;
            }
        } else {
            overwrite = takeAction == TakeAction.TAKE_ACTION;
        }
        final File oldDirectory = new File(oldDir);

        final ProgressFrame progress = new ProgressFrame(
                "Moving database",
                "Moving Pfam database",
                0, true, null);
        List<String> filesToCopy = new ArrayList<String>();
        for (String name : PfamFiles.getFileNames()) {
            FilePresence presence = FilePresence.checkPresence(name);
            if (presence == FilePresence.ABSENT) {
                continue;
            }
            // Without overwrite, a target file with any content is skipped. Missing or empty
            // targets (length 0) are always copied.
            if (!overwrite && !(new File(newDir + File.separator + name).length() == 0)) {
                continue;
            }
            filesToCopy.add(name);
        }
        // There is one subtask per copied file, weighted by its share of 90% of the total data
        // size, plus a final 10% subtask for deletion. For example, 2 files of 300 and 700 bytes
        // give weights 0.27, 0.63 and 0.1.
        double[] subtaskLengths = new double[filesToCopy.size() + 1];
        for (int i = 0; i < filesToCopy.size(); i++) {
            String name = filesToCopy.get(i);
            subtaskLengths[i] = 0.9 * new File(oldDir + File.separator + name).length() / getPfamDataSize();
        }
        subtaskLengths[filesToCopy.size()] = 0.1;
        final CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, subtaskLengths);
        try {
            for (final String name : filesToCopy) {
                compositeProgress.beginSubtask("Copying " + name);

                /* Fork a thread that keeps track of the copy so we can display progress to the user */
                final AtomicBoolean copyFinished = new AtomicBoolean(false);
                // This polls the growing target file once a second to report copy progress. It
                // stops once copyFinished is set in the finally block below.
                Thread copyTracker = new Thread() {
                    public void run() {
                        while (!copyFinished.get()) {
                            long length = new File(newDir + File.separator + name).length();

                            compositeProgress.setProgress(length / Utilities.getFileSizeBytes(name));

                            Utils.sleep(1000);
                        }
                    }
                };
                copyTracker.start();

                File oldFile = new File(oldDir + File.separator + name);
                if (oldFile.exists()) {
                    File newFile = new File(newDir + File.separator + name);
                    try {
                        FileUtils.a(oldFile, newFile, overwrite, false);
                    } catch (IOException e) {
                        throw e;
                    } finally {
                        // This is set even when the copy throws, so the tracker thread always
                        // terminates.
                        copyFinished.set(true);
                    }
                }
            }

            /* Remove the Pfam files from the old directory, and the directory itself if it is then empty */
            compositeProgress.beginSubtask("Deleting files from the old directory");
            // The old copies are deleted even if they were skipped because of no-overwrite. The
            // directory itself is removed only when nothing else is left in it.
            for (String name : PfamFiles.getFileNames()) {
                new File(oldDir + File.separator + name).delete();
            }
            if (oldDirectory.list().length == 0) {
                FileUtils.b(oldDirectory);
            }

            return true;
        } catch (IOException e) {
            Dialogs.a(GuiUtils.getMainFrame(), "There was a problem with moving the files. Please move them yourself (outside of Geneious)", "Files Not Moved", 2);
            return false;
        } finally {
            compositeProgress.setComplete();
        }


    }

    /**
     * Tallies the sizes of all the files in the current Pfam directory.
     * @return The total number of bytes used by all the files from the Pfam files download that are currently present.
     */
    private static long getPfamDataSize() {
        // This measures files in the current database location, not in any directory passed to
        // transferFiles. Missing files contribute zero.
        long size = 0;
        for (String name : PfamFiles.getFileNames()) {
            File file = new File(PfamPlugin.getDatabaseLocation() + File.separator + name);
            if (file.exists()) {
                size += file.length();
            }
        }
        return size;
    }

    /**
     * Changes the Pfam data location to a new directory, asking the user the appropriate questions about
     * copying and overwriting files.
     *
     * @param newLocation The new directory
     * @param listener Used to notify the caller of the data location preference when it has been changed.
     */
    public static void changeLocation(final String newLocation, final SimpleListener listener) {
        // Both the move question and the overwrite question are put to the user.
        changeLocationInBackground(newLocation, TakeAction.ASK, TakeAction.ASK, listener);
    }

    private static void changeLocationInBackground(final String newLocation, final TakeAction transferData,
                                                   final TakeAction overwriteFiles, final SimpleListener listener) {
        final long dataSize = getPfamDataSize();
        final AtomicBoolean transferFiles = new AtomicBoolean(false);
        // With no existing data there is nothing to move, so transferFiles stays false and only
        // the location changes.
        if (dataSize > 0) {
            if (transferData == TakeAction.ASK) {
                String message = "Do you want to move your Pfam data from the old database location to the new one?";
                // The slow-move warning is added only for a different drive and data over
                // 10,000,000 bytes (10 MB).
                if (isOnDifferentDrive(PfamPlugin.getDatabaseLocation(), newLocation) && dataSize > (10 * 1000 * 1000)) {
                    message += "\nSince the new location is on a different drive, moving the files may take some time.";
                }
                transferFiles.set(Dialogs.a(message, "Move data?", GuiUtils.getMainFrame(), 3));
            } else {
                transferFiles.set(transferData == TakeAction.TAKE_ACTION);
            }
        }

        // The move and the preference update run off the calling thread. The old location is read
        // here, before setDatabaseLocation replaces it.
        new Thread() {
            public void run() {
                if (transferFiles.get()) {
                    moveFiles(PfamPlugin.getDatabaseLocation(), newLocation, overwriteFiles);
                }
                PfamPlugin.setDatabaseLocation(newLocation);
                listener.objectChanged();
            }
        }.start();
    }

    /**
     * Returns true if the two path names point to locations on different drives.
     * On platforms other than Platform.b this always returns false.
     *
     * @param name1 Name of a location on the first drive.
     * @param name2 Name of a location on the second drive.
     * @return true if the two locations are on different drives
     */
    private static boolean isOnDifferentDrive(String name1, String name2) {
        if (Utils.getPlatform().equals(Utils.Platform.b)) {
            String path1 = getCanonicalPathOrAbsolute(name1);
            String path2 = getCanonicalPathOrAbsolute(name2);

            // Compares the text before the first separator, for example "C:" in "C:\\data". A path
            // with no separator is compared whole.
            int splitIndex1 = path1.indexOf(File.separator);
            if (splitIndex1 == -1) {
                splitIndex1 = path1.length();
            }
            path1 = path1.substring(0, splitIndex1);

            int splitIndex2 = path2.indexOf(File.separator);
            if (splitIndex2 == -1) {
                splitIndex2 = path2.length();
            }
            path2 = path2.substring(0, splitIndex2);

            return !path1.equals(path2);
        }
        return false;
    }

    /**
     * Returns a canonical path name if possible, an absolute path name otherwise
     *
     * @param name The name of a file.
     * @return The canonical path name if possible, an absolute path name otherwise
     */
    private static String getCanonicalPathOrAbsolute(String name) {
        File file = new File(name);
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    public static boolean moveFiles(String oldLocation, String newLocation, TakeAction overwriteFiles) {
        return transferFiles(oldLocation, newLocation, overwriteFiles);
    }

    /**
     * Multi-purpose enum which may be used in asynchronous situations where the
     * answer to a question needs to be passed back from the GUI to a background
     * thread.
     */
    public enum TakeAction {
        /**
         * The answer is already "yes", so act without asking.
         */
        TAKE_ACTION,
        /**
         * The answer is already "no", so do not act.
         */
        DO_NOT_TAKE_ACTION,
        /**
         * Defer the decision to a dialog.
         */
        ASK
    }
}
