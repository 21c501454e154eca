/*
 * Offers two kinds of backup from the File menu and the main toolbar. One exports the selected
 * writable folder to an archive file on a background thread. The other zips the entire data
 * directory, which first requires the main frame to shut down; afterwards the directory is locked
 * again and the frame restarted. The time of the last full backup is stored in user preferences,
 * and checkLastBackupDate uses it to show a weekly reminder that can be switched off.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.operations.OperationTracker;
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
import com.nordedex.iseek.plugin.PluginRegistry;
import com.nordedex.utilities.DataDirectories;
import com.nordedex.utilities.FileChooser;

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

public class BackupAction extends GeneiousAction {
    /**
     * Used both as the file chooser suffix and inside ARCHIVE_DESCRIPTION, so the filter text
     * always matches the suffix.
     */
    public static final String ARCHIVE_EXTENSION = ".backup.zip";
    public static final String ARCHIVE_DESCRIPTION = "Zip archive (*" + ARCHIVE_EXTENSION + ")";

    /**
     * Holds the last full backup time as a string in the yyyy-MM-dd HH:mm:ss pattern from
     * getDateFormat.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(BackupAction.class);
    /**
     * Shared with the Dialogs preferences node; the "dontRemindToBackup" flag lives here.
     */
    private static final Preferences DIALOGS_PREFS = Preferences.userNodeForPackage(Dialogs.class).node("Dialogs");
    private static final String KEY_LAST_BACKUP = "lastFullBackup";
    private static final String THING_IN_PROGRESS_NAME = "Backup";

    public BackupAction() {
        super(new GeneiousActionOptions("Back Up Data...", "Back up your data to a file", IconUtilities.getIcons("backup16.png", "backup24.png"))
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.73)
            .setToolbarName("Back Up").setInMainToolbar(true, 0.98));
        // Called for its side effect. When no date is stored, or it cannot be parsed, the current
        // time is written, so the weekly reminder counts from the first construction.
        getLastBackupDate(); // Initialise the backup time to now if none set
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        GeneiousService selected = ServiceUtilities.getSelectedService();
        // Only a WritableDatabaseService counts as a selected folder; any other selection, or
        // none, leaves service null.
        final WritableDatabaseService service = (selected != null && selected instanceof WritableDatabaseService) ? (WritableDatabaseService)selected : null;

        Options options = new Options(SettingsPanelHost.class);
        // The selected folder's name is added to the label only when a service exists. The last
        // argument is also tied to whether a service exists.
        Options.OptionValue exportFolderOption = new Options.OptionValue("exportFolder", "Export selected folder" + (service != null ? " \"" + service.getFolderName() + "\"" : ""), null, service != null);
        Options.OptionValue exportAllOption = new Options.OptionValue("exportAll", "Archive all local data and settings");

        // The full archive is the default choice.
        Options.RadioOption radioOption = options.addRadioOption("exportWhat", "", new Options.OptionValue[] {exportFolderOption, exportAllOption}, exportAllOption, Options.Alignment.VERTICAL_ALIGN);
        Options.Option exportFolderHelp = options.addLabel("<html><center><i><font size=\"-1\">Export the selected folder " +
                "in .geneious format.<br>Can be re-imported in to a database.</font></i></center></html>", true, false);
        Options.Option archiveAllHelp = options.addLabel("<html><center><i><font size=\"-1\">Zip your entire data folder, " +
                "including settings.<br>Can only be loaded as an entire database.</font></i></center></html>", true, false);

        options.addLabel(" ");
        options.addLabel("<html><center><font size=\"-1\">Store backups on a separate hard drive if possible</font></center></html>");

        // Each help label is shown below the radio group and tied to its own choice.
        radioOption.setDependentPosition(Options.RadioOption.DependentPosition.BELOW);
        radioOption.addDependent(exportFolderOption, exportFolderHelp, true);
        radioOption.addDependent(exportAllOption, archiveAllHelp, true);

        if(!Dialogs.showOptionsDialog(options, "Back Up Data", true)) {
            return;
        }

        // Passing false for resumeGene sends a full backup through the shutdown and restart path
        // in doFullBackup.
        doBackup(service, radioOption.getValue() == exportFolderOption, false);
    }

    /**
     * When exportSelectedFolderOnly is true, service must be non-null, because its folder name
     * seeds the file name. The default name is the folder name, or the product name plus "
     * Backup", followed by a space and today's date in yyyy-MM-dd form.
     */
    public static void doBackup(final WritableDatabaseService service, boolean exportSelectedFolderOnly, final boolean resumeGene) {
        String defaultFileName = exportSelectedFolderOnly ? service.getFolderName() : (BuildInfo.getProductName()+" Backup");
        defaultFileName += " " + getDateFormatForBackupName().format(new Date());
        String suffix = (exportSelectedFolderOnly ? ".geneious" : ARCHIVE_EXTENSION);
        File backupFile = DocumentArchive.showFileChooser(
                "Back Up", "Back Up Data",
                defaultFileName,
                suffix, exportSelectedFolderOnly ? "Geneious (*.geneious)" : "Zip archive (*" + ARCHIVE_EXTENSION + ")"
        );

        // A null file means the chooser was dismissed, and nothing is backed up.
        if(backupFile == null) return;

        // A full backup zips the data directory itself, so writing the backup inside it is
        // refused.
        if(isInsideDataDirectory(backupFile)) {
            Dialogs.showMessageDialog("<html><b>Cannot create backup inside data storage location.</b><br><br>Please choose a different location to backup to.</html>");
            return;
        }

        if(exportSelectedFolderOnly) {
            doBackupFolder(service, backupFile);
        }
        else {
            doFullBackup(resumeGene, backupFile);
        }

    }

    /**
     * Compares the file and then each parent in turn with the data directory. The loop ends when
     * getParentFile returns null at the root.
     */
    private static boolean isInsideDataDirectory(File file) {
        while(file != null) {
            if(file.equals(DataDirectories.getDataDirectory())) return true;
            file = file.getParentFile();
        }

        return false;
    }

    /**
     * error is handed to tryShutdown together with the runnable. If it holds a message when the
     * runnable runs, that message is shown and no zip is written.
     */
    private static void doFullBackup(final boolean resumeGene, final File backupFile) {
        final AtomicReference<String> error = new AtomicReference<String>();
        Runnable backUpAction = new Runnable() {
            public void run() {
                // When resumeGene is true, plugins are unloaded here, and the finally block skips
                // re-locking and restarting.
                if(resumeGene) {
                    PluginRegistry.unloadAll();
                }
                final ProgressFrame progressFrame = new ProgressFrame("Backing Up", "", GuiUtilities.getMainFrame());
                // Progress is split into two subtasks weighted 0.95 and 0.05. The first
                // beginSubtask covers the zip, and the second is entered only after the zip
                // succeeds.
                final CompositeProgressListener listener = new CompositeProgressListener(progressFrame, 0.95, 0.05);
                boolean success = false;
                try {
                    if(error.get() != null) {
                        Dialogs.showMessageDialog(error.get(), "Could not Back Up");
                        return;
                    }
                    listener.beginSubtask();
                    success = FileChooser.exportFile(new FileChooser.FileExportCallback() {
                        public boolean exportify(File file) {
                            try {
                                // The last backup date is reset only after the zip finished
                                // without an IOException. On failure the error is reported as a
                                // warning and the callback returns false.
                                FileUtilities.zipWithoutCompression(DataDirectories.getDataDirectory(), file, true, listener);
                                resetLastBackupDate();
                            } catch (IOException e) {
                                ErrorReporter.reportError(e, false, "Failed to Back Up", Dialogs.DialogIcon.WARNING);
                                return false;
                            }

                            listener.beginSubtask();
                            return true;
                        }
                    }, backupFile, listener) != null;
                }
                finally {
                    // The finally block also runs after the early return on error. Without
                    // resumeGene, the data directory is locked again and the main frame restarted.
                    // The success dialog appears only when the export succeeded and the progress
                    // frame was not cancelled.
                    if(!resumeGene) {
                        lockDataDirectory();
                        ((ISeekFrame)GuiUtilities.getMainFrame()).startupAfterShutdown();
                        if(success && !progressFrame.isCanceled()) {
                            Dialogs.showMessageDialog("Back up completed successfully", "Back Up Complete", null, Dialogs.DialogIcon.INFORMATION);
                        }
                    }
                    // The progress frame is completed on every path.
                    progressFrame.setComplete();
                }
            }
        };

        if(!resumeGene) {
            // The backup runnable is handed to the main frame's shutdown. A false result is
            // reported to the user as a cancelled backup.
            if(!((ISeekFrame)GuiUtilities.getMainFrame()).tryShutdown(false, true, backUpAction, error)) {
                Dialogs.showMessageDialog("Backup canceled");
            }
        }
        else {
            // With resumeGene, no shutdown is requested and the runnable runs on the calling
            // thread.
            backUpAction.run();
        }

    }

    private static void doBackupFolder(final WritableDatabaseService service, final File backupFile) {
        // A folder backup runs on its own named thread and does not shut anything down.
        // OperationTracker start and finish bracket the work, and finish sits in finally so it
        // runs even if the export throws.
        new Thread("Back up folder") {
            @Override
            public void run() {
                OperationTracker.start(THING_IN_PROGRESS_NAME);
                final ProgressFrame progressFrame = new ProgressFrame("Backup", "");
                try {
                    FileChooser.exportFile(new FileChooser.FileExportCallback() {
                        public boolean exportify(File file) {
                            try {
                                DocumentArchive.exportToFile(file, service);
                                return true;
                            }
                            catch (DatabaseServiceException e) {
                                // A DatabaseServiceException is reported as a warning, and the
                                // callback returns false.
                                ErrorReporter.reportError(e, false, "Failed to Back Up", Dialogs.DialogIcon.WARNING);
                                return false;
                            }
                        }
                    }, backupFile, progressFrame);
                }
                finally {
                    progressFrame.setComplete();
                    OperationTracker.finish(THING_IN_PROGRESS_NAME);
                }
            }
        }.start();

    }

    static void lockDataDirectory() {
        DataDirectoryLock.LockResult result = DataDirectoryLock.checkAndLockDataDirectory(true);
        // Either a fresh lock or an existing lock is accepted. Any other result throws a
        // RuntimeException carrying that result.
        if(result != DataDirectoryLock.LockResult.success && result != DataDirectoryLock.LockResult.alreadyLocked) {
            throw new RuntimeException("Couldn't re-lock data directory after backup: " + result);
        }
    }

    /**
     * A new formatter on every call means no SimpleDateFormat instance is shared between threads.
     */
    private static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    private static SimpleDateFormat getDateFormatForBackupName() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * Returns true only when the user picks "Back Up Now". It returns false when reminders are
     * turned off, when less than a week has passed, or when any other option is chosen. For
     * example, if the stored date is eight days old, adding one week still gives a time before
     * now, so the dialog is shown.
     */
    public static boolean checkLastBackupDate() {
        if(DIALOGS_PREFS.getBoolean("dontRemindToBackup", false)) return false;
        Date lastBackup = getLastBackupDate();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(lastBackup);
        calendar.add(Calendar.WEEK_OF_YEAR, 1);
        Date dateClose = calendar.getTime();

        if(dateClose.before(new Date())) {
            String backUpNow = "Back Up Now";
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] {backUpNow, "Not Now"}, "Back Up", null, Dialogs.DialogIcon.INFORMATION);
            GCheckBox checkBox = new GCheckBox("Don't remind me to back up", false);
            Object option = Dialogs.showDialog(options,
                    "<html><b>You haven't backed up your data this week.</b><br><br>Your data is precious so we recommend backing up frequently. " +
                    BuildInfo.getProductName() + " will quit when finished.<br><br>Store backups on a separate hard drive if possible.</html>", checkBox);
            // The checkbox state is saved whichever button was pressed.
            DIALOGS_PREFS.putBoolean("dontRemindToBackup", checkBox.isSelected());

            if(option.equals(backUpNow)) {
                // The date is reset as soon as the user agrees, before any backup has run.
                resetLastBackupDate();
                return true;
            }
        }

        return false;
    }

    /**
     * A missing or unparseable value is replaced with the current time and returned as now, so the
     * reminder restarts its week.
     */
    private static Date getLastBackupDate() {
        String date = PREFS.get(KEY_LAST_BACKUP, null);
        if(date == null) {
            resetLastBackupDate();
            return new Date();
        }
        else {
            try {
                return getDateFormat().parse(date);
            }
            catch (ParseException e) {
                resetLastBackupDate(); // In case we can't parse the date, start again and return now
                return new Date();
            }
        }
    }

    static void resetLastBackupDate() {
        PREFS.put(KEY_LAST_BACKUP, getDateFormat().format(new Date()));
    }
}
