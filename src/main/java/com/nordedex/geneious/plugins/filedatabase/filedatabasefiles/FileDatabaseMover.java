/*
 * Moves a file database's files to a new directory and then switches the database's path there.
 * changeLocation asks the user on the calling thread whether to move any data. The copying,
 * deletion and path update then run on a background thread, which finally notifies the caller's
 * listener. moveFiles copies each set-up file and its generated files, reports weighted progress
 * through a CompositeProgressListener, deletes the old files, and removes the old directory if it
 * ends up empty.
 */
package com.nordedex.geneious.plugins.filedatabase.filedatabasefiles;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

class FileDatabaseMover {
    private final FileDatabase database;

    FileDatabaseMover(FileDatabase database) {
        this.database = database;
    }

    /**
     * TAKE_ACTION and DO_NOT_TAKE_ACTION answer a question without prompting, and ASK shows a
     * dialog.
     */
    private enum TakeAction {
        TAKE_ACTION, DO_NOT_TAKE_ACTION, ASK
    }

    /**
     * Returns true once copying and deletion finish, and false after an IOException, which is
     * reported to the user in a dialog.
     */
    private boolean moveFiles(String oldDirectory, String newDirectory, TakeAction overwriteExisting) {
        int existingFileCount = 0;
        for (FileDatabaseFile fileDatabaseFile : database.list()) {
            if(fileDatabaseFile.isSetUp()) {
                // A target file counts as present only when its length is above zero, so missing
                // or zero-length files are never counted as conflicts.
                boolean fileExistsAtTarget = new File(newDirectory + File.separator + fileDatabaseFile.getFilename()).length() > 0;
                if(fileExistsAtTarget) {
                    existingFileCount++;
                }
            }
        }

        boolean overwrite;
        if (overwriteExisting == TakeAction.ASK) {
            // The user is asked only when at least one conflict exists. With no conflicts,
            // overwrite stays false, which is harmless because nothing would be overwritten.
            if (existingFileCount > 0) {
                overwrite = Dialogs.showYesNoDialog("There are already some " + database.getName() + " files in the new directory.  Do you want to overwrite them?", "Overwrite?",
                        GuiUtilities.getMainFrame(), Dialogs.DialogIcon.QUESTION);
            } else {
                overwrite = false;
            }
        } else {
            overwrite = overwriteExisting == TakeAction.TAKE_ACTION;
        }
        File oldFileLocation = new File(oldDirectory);
        ProgressFrame progress = new ProgressFrame("Moving database", "Moving " + database.getName() + " database", 0, true);

        List<FileDatabaseFile> allFiles = new ArrayList<FileDatabaseFile>();
        for (FileDatabaseFile fileDatabaseFile : database.list()) {
            if(fileDatabaseFile.isSetUp()) {
                // Without overwrite, files already present and non-empty at the target are left
                // out of the copy.
                if(overwrite || new File(newDirectory + File.separator + fileDatabaseFile.getFilename()).length() == 0) {
                    allFiles.add(fileDatabaseFile);
                }
            }
        }

        // Each copy takes its share of 90% of the progress bar in proportion to its size, and the
        // last slot gives 10% to deletion. Example: files of 60 and 40 bytes in a 100-byte
        // database get 0.54 and 0.36, followed by 0.1.
        double[] subtaskProgress = new double[allFiles.size() + 1];
        for (int i = 0; i < allFiles.size(); i++) {
            String filename = allFiles.get(i).getFilename();
            subtaskProgress[i] = 0.9 * new File(oldDirectory + File.separator + filename).length() / getDatabaseSize();
        }
        subtaskProgress[allFiles.size()] = 0.1;

        final CompositeProgressListener progressListener = new CompositeProgressListener(progress, subtaskProgress);

        try {
            for (final FileDatabaseFile file : allFiles) {

                progressListener.beginSubtask("Copying " + file.getFilename());

                final AtomicBoolean copyDone = new AtomicBoolean(false);
                // A poller thread reports the growing size of the target file about once a second
                // until copyDone is set.
                new Thread("Monitor file copying progress in " + database.getName() + " database location change") {
                    @Override
                    public void run() {
                        while (!copyDone.get()) {
                            long newSize = new File(newDirectory + File.separator + file.getFilename()).length();
                            progressListener.setProgress(newSize / file.getLocalSize());

                            ThreadUtilities.sleep(1000);
                        }
                    }
                }.start();

                File oldFile = new File(oldDirectory + File.separator + file.getFilename());
                if (oldFile.exists()) {
                    File newFile = new File(newDirectory + File.separator + file.getFilename());
                    try {
                        FileUtilities.copyFile(oldFile, newFile,
                                overwrite ? FileUtilities.TargetExistsAction.Overwrite : FileUtilities.TargetExistsAction.Skip,
                                ProgressListener.EMPTY);
                    } catch (IOException e) {
                        throw e;
                    } finally {
                        // Setting the flag in finally stops the poller even when the copy throws.
                        copyDone.set(true);
                    }
                } else {
                    copyDone.set(true);
                }
                // Generated files are always copied with Skip, so existing copies at the target
                // are kept whatever the overwrite choice.
                for (String generated : file.getGeneratedFilenames()) {
                    File oldGeneratedFile = new File(oldDirectory, generated);
                    if (oldGeneratedFile.exists()) {
                        if (oldGeneratedFile.isDirectory()) {
                            FileUtilities.copyDirectory(oldGeneratedFile, new File(newDirectory, generated), false, ProgressListener.EMPTY);
                        } else {
                            FileUtilities.copyFile(oldGeneratedFile, new File(newDirectory, generated), FileUtilities.TargetExistsAction.Skip, ProgressListener.EMPTY);
                        }
                    }
                }
            }
            progressListener.beginSubtask("Deleting files from the old directory");
            // Deletion goes over every file in database.list(), including any that were excluded
            // from copying above.
            for (FileDatabaseFile file : database.list()) {
                new File(oldDirectory + File.separator + file.getFilename()).delete();
                for (String generated : file.getGeneratedFilenames()) {
                    File oldGeneratedFile = new File(oldDirectory, generated);
                    if (oldGeneratedFile.exists()) {

                        if (oldGeneratedFile.isDirectory()) {
                            FileUtilities.deleteDirectory(oldGeneratedFile, ProgressListener.EMPTY);
                        } else {
                            oldGeneratedFile.delete();
                        }
                    }
                }
            }
            // The old directory is removed only when nothing else is left in it.
            if (oldFileLocation.list().length == 0) {
                FileUtilities.deleteDirectory(oldFileLocation, ProgressListener.EMPTY);
            }
            return true;
        } catch (IOException e) {
            Dialogs.showMessageDialog("There was a problem with moving the files. Please move them yourself (outside of Geneious)",
                    "Files Not Moved",
                    GuiUtilities.getMainFrame(),
                    Dialogs.DialogIcon.WARNING);
            return false;
        } finally {
            // Runs on both success and failure, so the progress frame always closes.
            progressListener.setComplete();
        }
    }

    /**
     * Sums the sizes of the files that exist under the database's current path, and missing files
     * add nothing. A result of zero makes changeLocation skip moving entirely.
     */
    private long getDatabaseSize() {
        long localSize = 0;
        for (FileDatabaseFile fileDatabaseFile : database.list()) {
            File file = new File(database.getPath() + File.separator + fileDatabaseFile.getFilename());
            if (file.exists()) {
                localSize += file.length();
            }
        }
        return localSize;
    }

    /**
     * Changes the location of the database
     *
     * @param newLocation    The new path for the database
     * @param databaseMoved  A listener that will be called once the database location has been changed
     * @param moveFileDialog A listener whose window, if it is a progress frame, is used as parent of the dialog
     */
    public void changeLocation(String newLocation, final SimpleListener databaseMoved, ProgressListener moveFileDialog) {
        // Both the move decision and the overwrite decision are left to dialogs.
        changeLocation(newLocation, TakeAction.ASK, TakeAction.ASK, databaseMoved, moveFileDialog);
    }

    private void changeLocation(String newLocation, TakeAction takeAction, TakeAction overwrite, final SimpleListener databaseMoved, ProgressListener moveFileDialog) {
        final String newDirectory = newLocation;

        final long databaseSize = getDatabaseSize();

        final AtomicBoolean shouldMoveFiles = new AtomicBoolean(false);
        // No move is offered when the location is unchanged or the database has no data on disk.
        if (!isSameLocation(database.getPath(), newDirectory) && databaseSize > 0) {
            if (takeAction == TakeAction.ASK) {
                String message = "Do you want to move your " + database.getName() + " data from the old database location to the new one?";
                // The slow-move warning is added only for a different drive and more than 1e7
                // bytes of data.
                if (onDifferentDrive(database.getPath(), newDirectory) && databaseSize > 1e7) {
                    message += "\nSince the new location is on a different drive, moving the files may take some time.";
                }
                shouldMoveFiles.set(Dialogs.showYesNoDialog(message, "Move Data?", findParentWindow(moveFileDialog), Dialogs.DialogIcon.QUESTION));
            } else {
                shouldMoveFiles.set(takeAction == TakeAction.TAKE_ACTION);
            }
        }

        // The path is switched and the listener called even when the move was declined or
        // moveFiles returned false.
        new Thread("Move " + database.getName() + " database to a new location") {
            @Override
            public void run() {
                if (shouldMoveFiles.get()) {
                    moveFiles(database.getPath(), newDirectory, overwrite);
                }
                database.setPath(newDirectory);
                databaseMoved.objectChanged();
            }
        }.start();
    }

    private static Window findParentWindow(ProgressListener moveFileDialog) {
        if (moveFileDialog instanceof ProgressFrame) {
            Window result = ((ProgressFrame) moveFileDialog).getWindow();
            int count = 0;
            // Waits up to about ten tries of 100 ms each for the progress frame's window to
            // appear, then falls back to the main frame.
            while (result == null && count++ < 10) {
                result = ((ProgressFrame) moveFileDialog).getWindow();
                ThreadUtilities.sleep(100);
            }
            if (result != null) {
                return result;
            }
        }
        return GuiUtilities.getMainFrame();
    }

    private static boolean onDifferentDrive(String path1, String path2) {
        // Only on Windows is the text before the first separator compared. Example: C:\data and
        // D:\data give "C:" and "D:", so the result is true. On other platforms the result is
        // always false.
        if (Utils.getPlatform().equals(Utils.Platform.Windows)) {
            path1 = canonicalPath(path1);
            path2 = canonicalPath(path2);

            int index1 = path1.indexOf(File.separator);
            if (index1 == -1) {
                index1 = path1.length();
            }
            int index2 = path2.indexOf(File.separator);
            if (index2 == -1) {
                index2 = path2.length();
            }
            return !path1.substring(0, index1).equals(path2.substring(0, index2));
        }
        return false;
    }

    private static String canonicalPath(String path) {
        File file = new File(path);
        try {
            // If canonicalisation fails, the absolute path is used so the drive comparison can
            // still go ahead.
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    private static boolean isSameLocation(String path1, String path2) {
        File file1 = new File(path1);
        File file2 = new File(path2);
        // Absolute paths are compared only when both locations exist. Otherwise the raw strings
        // must match exactly.
        if (file1.exists() && file2.exists()) {
            return file1.getAbsolutePath().equals(file2.getAbsolutePath());
        }
        return path1.equals(path2);
    }
}
