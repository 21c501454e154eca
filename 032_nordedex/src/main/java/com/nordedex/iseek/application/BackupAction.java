/*
 * Backs up user data in one of two ways. It can export the selected writable folder in .geneious
 * format on a background thread, or it can zip the whole data directory after shutting down the
 * main frame. actionPerformed shows an options dialog, then getBackupLocation loops on a file
 * chooser until it gets a location outside the data directory, then passes control to
 * doBackupFolder or doFullBackup. A full backup started from the menu runs as a Runnable given to
 * the frame's tryShutdown, then re-locks the data directory and restarts the frame. The last
 * full-backup time is stored as text in preferences, and checkLastBackupDate uses it to prompt
 * once a week and return a chosen location.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.operations.ThingsInProgress;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.FileUtils;
import jebl.util.CompositeProgressListener;

import java.awt.event.ActionEvent;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

/**
 * Menu and toolbar action for backing up data.
 */
public class BackupAction extends GeneiousAction {

    /**
     * Used both as the chooser filter extension and as the file suffix for whole-data archives.
     */
    public static final String ARCHIVE_EXTENSION = ".backup.zip";
    public static final String ARCHIVE_DESCRIPTION = "Zip archive (*.backup.zip)";
    /**
     * The same name must be passed to ThingsInProgress.begin and end so the two calls pair up.
     */
    private static final String THING_IN_PROGRESS_NAME = "Backup";

    /**
     * Preferences node that holds the stored last-backup timestamp under KEY_LAST_BACKUP.
     */
    private static Preferences getPrefs() {
        return Preferences.userNodeForPackage(BackupAction.class);
    }
    /**
     * Separate node under the Dialogs package that holds the "dontRemindToBackup" flag.
     */
    private static Preferences getDialogPrefs() {
        Preferences prefs = Preferences.userNodeForPackage(Dialogs.class);
        return prefs.node("Dialogs");
    }

    public BackupAction() {
        super(new GeneiousActionOptions("Back Up Data...", "Back up your data to a file",
                IconUtilities.getIcons("backup16.png", "backup24.png", "backup32.png", "backup48.png", "backup64.png"))
        .setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.73)
        .setToolbarName("Back Up")
        .setInMainToolbar(true, 0.98)
        );
        // Called only for its side effect: if no valid timestamp is stored, one is written for
        // now, so the weekly reminder counts from first construction instead of firing at once.
        getLastBackupDate();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        GeneiousService service = ServiceUtilities.getSelectedService();
        WritableDatabaseService localDatabase = null;
        // instanceof is already false for null, so localDatabase stays null unless a writable
        // service is selected.
        if(service != null && service instanceof WritableDatabaseService) {
            localDatabase = (WritableDatabaseService)service;
        }

        Options backupOptions = new Options(StandardActions.class);
        // The last argument enables the folder choice only when a writable database is selected,
        // and the label then names its folder.
        Options.OptionValue exportFolder = new Options.OptionValue("exportFolder", "Export selected folder"+(localDatabase != null ? " \"" + localDatabase.getFolderName() + "\"" : ""), null, localDatabase != null);
        Options.OptionValue exportAll = new Options.OptionValue("exportAll", "Archive all local data and settings");

        // Whole-data backup is the default, so it is the choice when no folder can be exported.
        Options.RadioOption<Options.OptionValue> exportOptions = backupOptions.addRadioOption("exportWhat", "", new Options.OptionValue[]{exportFolder, exportAll}, exportAll, Options.Alignment.VERTICAL_ALIGN);
        Options.Option exportFolderDescription = backupOptions.addLabel("<html><center><i><span style=\"font-size:90%\">Export the selected folder in .geneious format.<br>Can be re-imported in to a database.</span></i></center></html>", true, false);
        Options.Option exportAllDescription = backupOptions.addLabel("<html><center><i><span style=\"font-size:90%\">Zip your entire data folder, including settings.<br>Can only be loaded as an entire database.</span></i></center></html>", true, false);
        backupOptions.addLabel(" ");
        backupOptions.addLabel("<html><center><span style=\"font-size=90%\">Store backups on a separate hard drive if possible</span></center></html>");
        exportOptions.setDependentPosition(Options.RadioOption.DependentPosition.BELOW);

        exportOptions.addDependent(exportFolder, exportFolderDescription, true);
        exportOptions.addDependent(exportAll, exportAllDescription, true);

        // A false result means the dialog was dismissed, and nothing is backed up.
        if (!Dialogs.showOptionsDialog(backupOptions, "Back Up Data", true)) {
            return;
        }
        // Compares by identity against the OptionValue instance created above.
        boolean exportingFolder = exportOptions.getValue() == exportFolder;
        File backupLocation = getBackupLocation(localDatabase, exportingFolder);
        // Null means the user cancelled the file chooser.
        if(backupLocation == null) {
            return;
        }

        if (exportingFolder) {
            doBackupFolder(localDatabase, backupLocation);
        } else {
            doFullBackup(false, backupLocation);
        }
    }

    /**
     * When exportingFolder is true, selectedDatabase must be non-null because its folder name is
     * read. For example, a folder "Samples" gives "Samples " followed by today's date in
     * yyyy-MM-dd form.
     */
    public static File getBackupLocation(WritableDatabaseService selectedDatabase, boolean exportingFolder) {
        String exportName = (exportingFolder ? selectedDatabase.getFolderName() : (AppBuild.getApplicationName() + " Backup"))
                + " " + getDateFormatForBackupName().format(new Date());
        String extension = exportingFolder ? ".geneious" : ARCHIVE_EXTENSION;
        String exportDescription = exportingFolder ? "Geneious (*.geneious)" : ARCHIVE_DESCRIPTION;
        File backupLocation;
        // keep asking until the user cancels or picks a location outside the data directory
        do {
            backupLocation = LocalDatabaseExporterImporter.showFileChooser("Back Up", "Back Up Data",
                    exportName, extension, exportDescription, ".backup");
            if(backupLocation == null) {
                return null;
            }
            // Rejecting locations inside the data directory keeps the archive out of the storage
            // it is meant to back up. The loop then asks again.
            if(isInsideDataDirectory(backupLocation)) {
                backupLocation = null;
                Dialogs.showMessageDialog("<html><b>Cannot create backup inside data storage location.</b><br><br>Please choose a different location to backup to.</html>");
            }
        } while (backupLocation == null);
        return backupLocation;
    }

    /**
     * Walks from the file up through each parent, comparing against the data directory with
     * File.equals. For example, with data directory /x/data, the file /x/data/sub/a.zip reaches
     * /x/data on its second step and returns true.
     */
    private static boolean isInsideDataDirectory(File backupLocation) {
        File currentFile = backupLocation;
        do {
            if(currentFile.equals(DataLocation.getDataDirectory())) {
                return true;
            }
        } while((currentFile = currentFile.getParentFile()) != null);
        return false;
    }

    /**
     * When onClose is true, the backup runs synchronously on the calling thread. Otherwise it is
     * handed to tryShutdown, which runs it after the main frame shuts down.
     */
    public static void doFullBackup(boolean onClose, final File backupLocation) {
        final AtomicReference<String> onFailure = new AtomicReference<String>();
        // Runs after the main frame has shut down, or directly when exiting
        Runnable backup = new Runnable() {
            @Override
            public void run() {
                if(onClose) {
                    PluginManager.enableReadyPlugins();
                }
                ProgressFrame progressFrame = new ProgressFrame("Backing Up", "", GuiUtilities.getMainFrame());
                // Splits progress by weight, so the zip export's subtask covers the first 95%.
                CompositeProgressListener progressListener = new CompositeProgressListener(progressFrame, new double[]{0.95, 0.05});
                boolean success = false;
                try {
                    // onFailure is passed to tryShutdown. If it holds a message when the runnable
                    // starts, that message is shown and no archive is written.
                    if (onFailure.get() != null) {
                        Dialogs.showMessageDialog(onFailure.get(),"Could not Back Up");
                        return;
                    }
                    progressListener.beginSubtask();
                    BackupZipExporter exporter = new BackupZipExporter(this, progressListener);
                    Object backupFile = FileUtils.exportToFile(exporter, backupLocation, progressListener, false);

                    // exportToFile returning null is treated as failure, so no success message
                    // appears.
                    if(backupFile != null) {
                        success = true;
                    }
                } finally {
                    // Being in finally, this re-lock and restart also run after the early return
                    // above or an exception during export, so a menu-started backup always brings
                    // the frame back.
                    if(!onClose) {
                        BackupAction.lockDataDirectory();
                        ((ISeekFrame)GuiUtilities.getMainFrame()).startupAfterShutdown();
                    }
                    // The success dialog appears only for a completed, uncancelled backup started
                    // from the menu. A backup on close finishes without it.
                    if(success || progressFrame.isCanceled()) {
                        if(!progressFrame.isCanceled() && !onClose) {
                            Dialogs.showMessageDialog("Back up completed successfully", "Back Up Complete", null, Dialogs.DialogIcon.INFORMATION);
                        }
                    }
                    // Always closes the progress frame, whatever the outcome.
                    progressFrame.setComplete();
                }
            }
        };
        if(!onClose) {
            // A false result means the shutdown did not go ahead, so the backup runnable is not
            // run.
            if(!((ISeekFrame)GuiUtilities.getMainFrame()).tryShutdown(false, true, backup, onFailure)) {
                Dialogs.showMessageDialog("Backup canceled");
            }
        } else {
            backup.run();
        }
    }

    /**
     * Runs without shutting down the frame, on its own thread. The try/finally ensures
     * ThingsInProgress.end and setComplete run even if the export throws.
     */
    private static void doBackupFolder(final WritableDatabaseService selectedDatabase, final File file) {
        new Thread("Back up folder"){
            @Override
            public void run() {
                ThingsInProgress.begin(THING_IN_PROGRESS_NAME);
                ProgressFrame progressFrame = new ProgressFrame("Backup", "");
                try {
                    DatabaseBackupExporter exporter = new DatabaseBackupExporter(this);
                    FileUtils.exportToFile(exporter, file, progressFrame, false);
                } finally {
                    progressFrame.setComplete();
                    ThingsInProgress.end(THING_IN_PROGRESS_NAME);
                }
            }
        }.start();
    }

    /**
     * Accepts a fresh lock or one already held. Any other result throws, which in doFullBackup's
     * finally block stops startupAfterShutdown from being called.
     */
    static void lockDataDirectory() {
        DataDirectoryLock.LockResult lockResult = DataDirectoryLock.openDataDirectory(true);
        if(lockResult != DataDirectoryLock.LockResult.success && lockResult != DataDirectoryLock.LockResult.alreadyLocked) {
            throw new RuntimeException("Couldn't re-lock data directory after backup: "+lockResult);
        }
    }

    /**
     * The timestamp pattern includes seconds. resetLastBackupDate writes with it and
     * getLastBackupDate parses with it, so both must use the same pattern.
     */
    private static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Date-only pattern used just for the suggested file name.
     */
    private static SimpleDateFormat getDateFormatForBackupName() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    private static final String KEY_LAST_BACKUP = "lastFullBackup";

    /**
     * Returns null when reminders are turned off, when less than a week has passed, when the user
     * picks "Not Now", or when the chooser is cancelled.
     */
    public static File checkLastBackupDate() {
        Preferences prefs = getDialogPrefs();
        if(prefs.getBoolean("dontRemindToBackup", false)) {
            return null;
        }
        Date d = getLastBackupDate();
        Calendar previous = new GregorianCalendar();
        previous.setTime(d);
        // For example, a stored time of 10:00 on some day triggers the prompt only after 10:00 on
        // the same weekday a week later.
        previous.add(Calendar.WEEK_OF_YEAR, 1);

        if(previous.getTime().before(new Date())) {
            String backupNow = "Back Up Now";
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] {backupNow, "Not Now"}, "Back Up", null, Dialogs.DialogIcon.INFORMATION);

            GCheckBox moreOptions = new GCheckBox("Don't remind me to back up", false);
            Object result = Dialogs.showDialog(options, "<html><b>You haven't backed up your data this week.</b>" +
                    "<br><br>Your data is precious so we recommend backing up frequently. "+ AppBuild.getApplicationName()+ " will quit when finished.<br><br>Store backups on a separate hard drive if possible.</html>", moreOptions);
            // Saved whichever button was pressed, so ticking the box with "Not Now" still stops
            // future reminders.
            prefs.putBoolean("dontRemindToBackup", moreOptions.isSelected());

            if(result.equals(backupNow)) {
                File toLoad = getBackupLocation(null, false);
                if(toLoad != null) {
                    // The timestamp is reset as soon as a location is chosen, before any backup
                    // has been written.
                    resetLastBackupDate();
                    return toLoad;
                }
            }
        }
        return null;
    }

    /**
     * A missing or unparseable value is replaced with the current time, and now is returned, so no
     * reminder appears for another week.
     */
    private static Date getLastBackupDate() {
        String s = getPrefs().get(KEY_LAST_BACKUP, null);
        if(s == null) {
            resetLastBackupDate();
            return new Date();
        }
        try {
            return getDateFormat().parse(s);
        } catch (ParseException e) {
            resetLastBackupDate();
            return new Date();
        }
    }

    static void resetLastBackupDate() {
        getPrefs().put(KEY_LAST_BACKUP, getDateFormat().format(new Date()));
    }
}
