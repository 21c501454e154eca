/*
 * Offers a File-menu and toolbar action that backs up either the selected writable folder as a
 * .geneious export or the whole data directory as a zip archive. It also records when the last
 * backup happened so that a weekly reminder can be shown. actionPerformed asks which kind of
 * backup to make and passes the choice to doBackup. doBackup picks a target file, refuses any
 * target inside the data directory, then branches to doBackupFolder or doFullBackup. The folder
 * export runs on its own thread, while the full backup is handed as a task to the main frame's
 * shutdown routine unless the caller says the database is already shut down. The last-backup time
 * is kept as formatted text in a per-package preferences node and is reset after a zip succeeds or
 * when the user accepts the reminder.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.operations.Operations;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.utilities.AppDataFiles;
import com.nordedex.utilities.FileSystemUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import jebl.util.CompositeProgressListener;

/**
 * Backs up either the selected folder or the whole data directory,
 * and reminds the user weekly to back up.
 */
public class BackupAction extends GeneiousAction {
    /**
     * Used both as the default file extension and inside ARCHIVE_DESCRIPTION, giving "Zip archive
     * (*.zip)".
     */
    public static final String ARCHIVE_EXTENSION = ".zip";
    public static final String ARCHIVE_DESCRIPTION = "Zip archive (*" + ARCHIVE_EXTENSION + ")";
    /**
     * PREFS holds only the last-backup timestamp, whereas DIALOGS_PREFS is the Dialogs class's own
     * "Dialogs" node, where the "dontRemindToBackup" flag is read and written.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(BackupAction.class);
    private static final Preferences DIALOGS_PREFS = Preferences.userNodeForPackage(Dialogs.class).node("Dialogs");
    private static final String KEY_LAST_BACKUP = "lastFullBackup";
    private static final String THING_IN_PROGRESS_NAME = "Backup";

    /**
     * Places the action in the File menu at 0.73 and in the main toolbar at 0.98. Calling
     * getLastBackupDate here starts the weekly reminder clock when the action is built, not at the
     * first checkLastBackupDate call.
     */
    public BackupAction() {
        super(new GeneiousActionOptions("Back Up Data...", "Back up your data to a file",
                IconUtilities.getIcons("backup16.png", "backup24.png")
        ).setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.73
        ).setToolbarName("Back Up"
        ).setInMainToolbar(true, 0.98
        ));
        getLastBackupDate(); // stores the current date if none was recorded yet
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        GeneiousService service = ServiceUtilities.getSelectedService();
        // Stays null unless the selected service is writable; in that case the folder choice
        // carries no folder name.
        WritableDatabaseService dbService = null;
        if(service != null && service instanceof WritableDatabaseService) {
            dbService = (WritableDatabaseService)service;
        }

        Options options = new Options(R.class);
        // The folder choice's final flag is dbService != null, so it is false when no writable
        // folder is selected; fullValue is given as the radio default below.
        Options.OptionValue folderValue = new Options.OptionValue("exportFolder", "Export selected folder" + (dbService != null ? " \"" + dbService.getFolderName() + "\"" : ""), null, dbService != null);
        Options.OptionValue fullValue = new Options.OptionValue("exportAll", "Archive all local data and settings");

        Options.RadioOption<Options.OptionValue> option = options.addRadioOption("exportWhat", "", new Options.OptionValue[]{folderValue, fullValue}, fullValue, Options.Alignment.VERTICAL_ALIGN);
        final Options.Option folderLabel = options.addLabel("<html><center><i><font size=\"-1\">Export the selected folder in .geneious format.<br>Can be re-imported in to a database.</font></i></center></html>", true, false);
        final Options.Option fullLabel = options.addLabel("<html><center><i><font size=\"-1\">Zip your entire data folder, including settings.<br>Can only be loaded as an entire database.</font></i></center></html>", true, false);
        options.addLabel(" ");
        options.addLabel("<html><center><font size=\"-1\">" + "Store backups on a separate hard drive if possible" + "</font></center></html>");
        option.setDependentPosition(Options.RadioOption.DependentPosition.BELOW);

        // Ties each explanatory label to its own radio value, so the text under the buttons
        // matches the current choice.
        option.addDependent(folderValue, folderLabel, true);
        option.addDependent(fullValue, fullLabel, true);
        

        // Cancelling the dialog returns before any file is chosen or the database is touched.
        if (!Dialogs.showOptionsDialog(options, "Back Up Data", true)) {
            return;
        }

        // Compares by identity against folderValue; false is passed because this interactive path
        // starts with the database still running.
        doBackup(dbService, option.getValue() == folderValue, false);
    }


    /**
     * When exportFolderOnly is true, dbService must be non-null because its folder name is read.
     * The suggested name is the folder name, or the application name plus " Backup", followed by a
     * space and a yyyy-MM-dd day stamp.
     */
    public static void doBackup(WritableDatabaseService dbService, boolean exportFolderOnly, boolean databaseAlreadyShutDown) {
        String dateString = getDateFormatForBackupName().format(new Date());
        File saveLocation = RepositoryTransfer.chooseFile("Back Up", "Back Up Data", (exportFolderOnly ? dbService.getFolderName() : ApplicationInfo.getApplicationName() + " Backup") + " " + dateString, exportFolderOnly ? ".geneious" : ARCHIVE_EXTENSION, exportFolderOnly ? "Geneious (*.geneious)" : ARCHIVE_DESCRIPTION);

        // A null location means the user cancelled the file chooser.
        if (saveLocation == null) {
            return;
        }

        // Both kinds of backup are checked, so that no backup is written into the directory the
        // full backup zips.
        if(isInsideDataDirectory(saveLocation)) {
            Dialogs.showMessageDialog("<html><b>Cannot create backup inside data storage location.</b><br><br>Please choose a different location to backup to.</html>");
            return;
        }

        if(exportFolderOnly) {
            doBackupFolder(dbService, saveLocation);
        } else {
            doFullBackup(databaseAlreadyShutDown, saveLocation);
        }
    }

    /**
     * Walks from the chosen file up through each parent until getParentFile returns null.
     * File.equals compares path names, so for data directory /d, the file /d/x/b.zip goes to /d/x,
     * then /d, and returns true.
     */
    private static boolean isInsideDataDirectory(File saveLocation) {
        File current = saveLocation;
        do {
            if(current.equals(AppDataFiles.getDataDirectory())) {
                return true;
            }
        } while((current = current.getParentFile()) != null);

        return false;
    }

    private static void doFullBackup(final boolean databaseAlreadyShutDown, final File saveLocation) {
        // Shared with tryShutdown, which can leave an error text here that the task reads before
        // doing any work.
        final AtomicReference<String> shutdownError = new AtomicReference<String>();
        Runnable backupTask = new Runnable() {
            public void run() {
                if (databaseAlreadyShutDown) {
                    // Plugins are reloaded first when the caller had already shut the database
                    // down.
                    PluginManager.reloadPlugins();
                }

                ProgressFrame frame = new ProgressFrame("Backing Up", "", 800, true, GuiUtilities.getMainFrame());
                // The zip is weighted at 95% of the progress and the remaining work at 5%; the
                // second beginSubtask after zipping moves the bar into that last 5%.
                CompositeProgressListener listener = new CompositeProgressListener(frame, new double[]{0.95, 0.05});
                boolean success = false;
                try {
                    // If shutdown reported an error, the task shows it and returns, and the
                    // finally block still relocks and restarts.
                    if(shutdownError.get() != null) {
                        Dialogs.showMessageDialog(shutdownError.get(), "Could not Back Up");
                        return;
                    }
                    listener.beginSubtask();
                    // success is true only when exportFiles returns a non-null result.
                    success = FileSystemUtils.exportFiles(new FileSystemUtils.FileExporter() {
                        public boolean exportify(File target) {
                            try {
                                FileUtilities.zip(AppDataFiles.getDataDirectory(), target, true, listener);
                                // The date is reset only after the zip returns without an
                                // IOException, so a failed zip leaves the reminder clock
                                // unchanged.
                                resetLastBackupDate();
                            } catch (IOException ex) {
                                ErrorReporter.reportError(ex, false, "Failed to Back Up", Dialogs.DialogIcon.WARNING);
                                return false;
                            }

                            listener.beginSubtask();

                            return true;
                        }
                    }, saveLocation, listener) != null;

                } finally {
                    // When the caller had already shut the database down, none of the relock, the
                    // restart or the success message happens here.
                    if (!databaseAlreadyShutDown) {
                        lockDataDirectory();
                        ((ISeekFrame)GuiUtilities.getMainFrame()).startupAfterShutdown();
                        // The success message is suppressed when the export failed or the progress
                        // frame was cancelled.
                        if (success && !frame.isCanceled()) {
                            Dialogs.showMessageDialog("Back up completed successfully", "Back Up Complete", null, Dialogs.DialogIcon.INFORMATION);
                        }
                    }

                    // Runs on every path, including the early return for a shutdown error.
                    frame.setComplete();
                }
            }
        };

        if (!databaseAlreadyShutDown) {
            // If tryShutdown returns false, the user is told the backup was cancelled; this method
            // never runs backupTask itself on that path.
            if(!((ISeekFrame)GuiUtilities.getMainFrame()).tryShutdown(false, true, backupTask, shutdownError)) {
                Dialogs.showMessageDialog("Backup canceled");
            }
        } else {
            backupTask.run();
        }
    }

    private static void doBackupFolder(final WritableDatabaseService dbService, final File saveLocation) {
        // Runs on a separate thread, so doBackup returns at once. The finally block always ends
        // the "Backup" operation that the thread started, even if the export throws.
        new Thread("Back up folder") {
            @Override
            public void run() {
                Operations.startOperation(THING_IN_PROGRESS_NAME);

                ProgressFrame frame = new ProgressFrame(THING_IN_PROGRESS_NAME, "", 100, false);
                try {
                    // The result is not checked; a DatabaseServiceException is reported inside the
                    // exporter, which then returns false.
                    FileSystemUtils.exportFiles(new FileSystemUtils.FileExporter() {
                        public boolean exportify(File target) {
                            try {
                                RepositoryTransfer.exportToFile(target, dbService);
                                return true;
                            } catch (DatabaseServiceException ex) {
                                ErrorReporter.reportError(ex, false, "Failed to Back Up", Dialogs.DialogIcon.WARNING);
                                return false;
                            }
                        }
                    }, saveLocation, frame);
                } finally {
                    frame.setComplete();
                    Operations.endOperation(THING_IN_PROGRESS_NAME);
                }
            }
        }.start();
    }

    static void lockDataDirectory() {// Re-locks the data directory once the backup has finished
        // Both success and alreadyLocked are accepted; any other lock result, or an IOException,
        // becomes a RuntimeException.
        try {
            DataDirectoryLock.LockResult lockResult = DataDirectoryLock.lock(true);
            if(lockResult != DataDirectoryLock.LockResult.success && lockResult != DataDirectoryLock.LockResult.alreadyLocked) {
                throw new RuntimeException("Couldn't re-lock data directory after backup: " + lockResult);
            }
        } catch (IOException e) {
            throw new RuntimeException("Couldn't re-lock data directory after backup", e);
        }
    }

    /**
     * A new formatter is built on each call, because SimpleDateFormat instances are not
     * thread-safe and these are used from backup threads. Stored times use second precision, while
     * file names use only the day.
     */
    private static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
    private static SimpleDateFormat getDateFormatForBackupName() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * Returns true only when the user picks "Back Up Now". For example, a stored time eight days
     * old plus one week is one day ago, which is before now, so the prompt is shown; a stored time
     * six days old plus one week is still in the future, so the method returns false. The date is
     * reset as soon as the user accepts, before any backup runs.
     */
    public static boolean checkLastBackupDate() {
        if (DIALOGS_PREFS.getBoolean("dontRemindToBackup", false)) {
            return false;
        }
        Date lastBackupDate = getLastBackupDate();
        Calendar c = new GregorianCalendar();
        c.setTime(lastBackupDate);
        c.add(Calendar.WEEK_OF_YEAR, 1);
        if(c.getTime().before(new Date())) {
            String backupOption = "Back Up Now";
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] {backupOption, "Not Now"}, "Back Up", null, Dialogs.DialogIcon.INFORMATION);
            GCheckBox dontRemindBx = new GCheckBox("Don't remind me to back up", false);
            String message = "<html><b>You haven't backed up your data this week.</b><br><br>" +
                    "Your data is precious so we recommend backing up frequently. " +
                    ApplicationInfo.getApplicationName() + " will quit when finished." +
                    "<br><br>Store backups on a separate hard drive if possible.</html>";
            Object chosen = Dialogs.showDialog(options, message, dontRemindBx);
            // The checkbox state is saved whichever button is pressed.
            DIALOGS_PREFS.putBoolean("dontRemindToBackup", dontRemindBx.isSelected());
            if(chosen.equals(backupOption)) {
                resetLastBackupDate();
                return true;
            }
        }
        return false;
    }

    /**
     * A missing or unparsable stored value is replaced with the current time and returned, so a
     * corrupt value restarts the week rather than causing an immediate reminder.
     */
    private static Date getLastBackupDate() {
        String string = PREFS.get(KEY_LAST_BACKUP, null);
        if (string == null) {
            resetLastBackupDate();
            return new Date();
        } else {
            try {
                return getDateFormat().parse(string);
            } catch (ParseException e) {
                resetLastBackupDate();
                return new Date();
            }
        }
    }

    /**
     * Stores the current time in the yyyy-MM-dd HH:mm:ss pattern that getLastBackupDate parses.
     */
    static void resetLastBackupDate() {
        PREFS.put(KEY_LAST_BACKUP, getDateFormat().format(new Date()));
    }
}
