/*
 * Background thread that extracts a backup archive into the target folder while a progress frame
 * is shown. It then offers to switch the data location to the restored folder. Any IOException
 * ends in an error dialog that suggests unzipping by hand, and the progress frame is completed
 * whatever happens.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.iseek.standard.preferences.GeneralPreferences;

import java.io.File;
import java.io.IOException;

import javax.swing.SwingUtilities;

class RestoreThread extends Thread {
    final File archiveFile;
    final File targetDirectory;

    RestoreThread(String name, File archiveFile, File targetDirectory) {
        super(name);
        this.archiveFile = archiveFile;
        this.targetDirectory = targetDirectory;
    }

    public void run() {
        ProgressFrame progressFrame = new ProgressFrame("Restoring Backup", "Restoring Backup...");
        try {
            FileUtilities.unzip(archiveFile, targetDirectory, progressFrame);
            //move the files out such that the root is directly below target dir
            File[] files = targetDirectory.listFiles();
            // listFiles gives null when the target is missing or is not a directory, and that case
            // is reported as an IOException.
            if(files == null) {
                throw new IOException("Restored directory doesn't exist: " + targetDirectory);
            }
            // When extraction left exactly one top-level entry, its children are moved up and the
            // wrapper is deleted. For example target/D/x becomes target/x, and D is removed.
            if(files.length == 1) {
                File forFile = files[0];
                File[] newFiles = forFile.listFiles();
                for (File newFile : newFiles) {
                    newFile.renameTo(new File(targetDirectory, newFile.getName()));
                }
                forFile.delete();
            }
            final String loadLabel = "Load Restored Data";

            String result = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{loadLabel, "Close"}, "Restore Backup", null, Dialogs.DialogIcon.INFORMATION),
                    "<html><b>Backup successfully extracted</b><br><br>" +
                    "The restore directory can now be loaded as your data location. " +
                    "You may want to first export data from your current database so it can be imported in to the restored database. " +
                    "The data location can later be set in the <b>General</b> section of Preferences.</html>");

            // The data location change is queued on the Swing event thread instead of running on
            // this worker thread.
            if(loadLabel.equals(result)) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        GeneralPreferences.changeDataLocation(null, targetDirectory, true);
                    }
                });
            }

        } catch (IOException e) {
            Dialogs.showMessageDialog("<html><b>Failed to restore backup</b><br><br>" +
                    "Try unzipping with another program then loading the unzipped data by " +
                    "setting <b>Data Storage Location</b> in the General section of the Preferences.<br><br>" +
                    "Error: " + e.getMessage() + "</html>");
        } finally {
            // Runs on success and on failure, so the progress frame never stays open.
            progressFrame.setComplete();
        }
    }
}
