/*
 * Carries out a data-directory relocation as the callback that GeneralPreferences.moveData passes
 * to tryShutdown. It flushes settings and waits until moveData has shown the progress dialog.
 * Then, holding the plugin registry's initialization lock, it aborts on a recorded shutdown error,
 * copies or moves the old directory (or only its preferences file) into the empty new one, and
 * switches to it through GeneralPreferences.changeDatabaseLocation. The outcome goes back through
 * the shared success flag that moveData reads. The finally block hides the dialog and restarts the
 * main frame.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DataDirectoryLock;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.plugin.PluginRegistry;
import com.nordedex.utilities.SettingsFlusher;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

class DataLocationMover implements Runnable {
    final DelayDialog progressDialog;
    /**
     * Holds a String message when shutdown failed; moveData also hands this reference to
     * tryShutdown, and any non-null value makes run abort before touching files.
     */
    final AtomicReference shutdownError;
    /**
     * Starts true in moveData; run sets it false on a failure and otherwise to the result of the
     * location switch.
     */
    final AtomicBoolean success;
    final File newDataDirectory;
    final File oldDataDirectory;
    final boolean copyPreferences;
    final boolean copyData;
    /**
     * True means move: the old directory is renamed, or copied and then deleted, instead of only
     * copied.
     */
    final boolean deleteOld;
    final JDialog dialog;

    DataLocationMover(DelayDialog progressDialog, AtomicReference shutdownError, AtomicBoolean success, File newDataDirectory, File oldDataDirectory, boolean copyPreferences, boolean copyData, boolean deleteOld, JDialog dialog) {
        this.progressDialog = progressDialog;
        this.shutdownError = shutdownError;
        this.success = success;
        this.newDataDirectory = newDataDirectory;
        this.oldDataDirectory = oldDataDirectory;
        this.copyPreferences = copyPreferences;
        this.copyData = copyData;
        this.deleteOld = deleteOld;
        this.dialog = dialog;
    }

    @Override public void run() {
        SettingsFlusher.flush();

        // wait until the progress dialog is showing
        while (!progressDialog.isVisible()) {
            // Polls every 50 ms with no time limit; moveData shows the dialog only after
            // tryShutdown has accepted this callback.
            ThreadUtilities.sleep(50);
        }

        // hold the plugin registry lock while the data is moved
        synchronized (PluginRegistry.getInitializationLock()) {
            try {
                if (shutdownError.get() != null) {
                    success.set(false);
                    Dialogs.showMessageDialog((String) shutdownError.get(), "Could not Move Data Directory");
                    return;
                }
                File newPreferencesFile = new File(newDataDirectory, "user_preferences.xml");
                File newLockFile = new File(newDataDirectory, "application.lock");
                File oldPreferencesFile = new File(oldDataDirectory, "user_preferences.xml");
                if (copyPreferences) {
                    try {
                        Preferences.userRoot().flush();
                    } catch (BackingStoreException e) {
                        e.printStackTrace();
                    }
                }
                if (copyData) {
                    if (oldDataDirectory.exists()) {
                        // The destination must be empty; a non-empty one throws, though the
                        // finally block still hides the dialog and restarts the frame.
                        if (newDataDirectory.listFiles().length > 0) {
                            throw new IllegalArgumentException("copyData is not allowed if newDataDirectory is not empty");
                        }
                        try {
                            // Releases the old directory's lock before its files are renamed or
                            // copied.
                            DataDirectoryLock.unlockDataDirectory();
                            if (deleteOld) {
                                newDataDirectory.delete();  //must delete for rename to work
                                // Renaming is tried first; if it fails, the directory is copied
                                // and the original deleted instead.
                                if (!oldDataDirectory.renameTo(newDataDirectory)) {
                                    FileUtilities.copyDirectory(oldDataDirectory, newDataDirectory, false, ProgressListener.EMPTY);
                                    FileUtilities.deleteDirectory(oldDataDirectory, ProgressListener.EMPTY);
                                }
                            } else {
                                FileUtilities.copyDirectory(oldDataDirectory, newDataDirectory, false, ProgressListener.EMPTY);
                            }
                            if (!copyPreferences) {
                                // Preferences not wanted: the copied preferences file is removed
                                // so the new location starts without them.
                                newPreferencesFile.delete();
                            }
                            // The lock file copied from the old directory is removed;
                            // changeDatabaseLocation locks the new directory itself.
                            newLockFile.delete();
                        } catch (IOException e) {
                            // Files already copied stay; changeDataLocation deletes the new
                            // directory afterwards only if it created it.
                            success.set(false);
                            Dialogs.showMessageDialog("Failed to copy data to new location.", "Copy failed", dialog, Dialogs.DialogIcon.ERROR);
                            return;
                        }
                    }
                } else if (copyPreferences) {
                    // Only the preferences file is copied, failing if one already exists; a copy
                    // error is reported and the switch still goes ahead.
                    if (oldDataDirectory.exists()) {
                        if (newDataDirectory.listFiles().length > 0) {
                            throw new IllegalArgumentException("copyPreferences is not allowed if newDataDirectory is not empty");
                        }
                        try {
                            FileUtilities.copyFile(oldPreferencesFile, newPreferencesFile, FileUtilities.TargetExistsAction.Fail, ProgressListener.EMPTY);
                        } catch (IOException e) {
                            ErrorReporter.report(e);
                        }
                    }
                }
                // Passing false makes changeDatabaseLocation run its swap inline on this thread
                // instead of starting another shutdown.
                success.set(GeneralPreferences.changeDatabaseLocation(newDataDirectory, false, dialog));
            } finally {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override public void run() {
                        progressDialog.setVisible(false);
                    }
                });
                ISeekFrame mainFrame = (ISeekFrame) GuiUtilities.getMainFrame();
                // Runs on every path, including the early returns and any exception thrown above.
                mainFrame.startupAfterShutdown();
            }
        }
    }
}
