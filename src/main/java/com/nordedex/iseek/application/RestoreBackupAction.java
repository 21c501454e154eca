/*
 * Adds a File-menu action that restores data from a backup the user picks. A zip archive is first
 * checked for the expected folder layout, then unzipped on a worker thread into an empty directory
 * chosen in a dialog, and the user can then switch the data location to it. Other database files
 * go to the whole-database importer on a separate thread. importArchiveBackup(File,
 * ProgressListener) must run off the event dispatch thread; it shows its dialogs on the UI thread
 * and waits for them, and it reports read and extraction errors in message dialogs instead of
 * throwing them.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.standard.preferences.GeneralPreferencePane;
import com.nordedex.utilities.DataLocations;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

public class RestoreBackupAction extends GeneiousAction {
    /**
     * Compressed database suffix; it also ends in .zip, so actionPerformed excludes it before
     * treating a file as an archive backup.
     */
    private static final String DATABASE_FILE_EXTENSION_COMPRESSED = ".geneious.zip";
    private static final String DATABASE_XML_FILE_EXTENSION = ".xml";
    private static final String DATABASE_XML_FILE_DESCRIPTION = FileUtils.verboseFileTypeDescription(ProductInfo.getProductName() + " database files",
            new String[] {".geneious", DATABASE_FILE_EXTENSION_COMPRESSED, DATABASE_XML_FILE_EXTENSION});
    private static final String ANY_BACKUP_DESCRIPTION = "Any " + FileUtils.verboseFileTypeDescription(ProductInfo.getProductName() + " backup",
            new String[]{".geneious", DATABASE_FILE_EXTENSION_COMPRESSED, DATABASE_XML_FILE_EXTENSION, ".backup.zip"
            });

    private static final FileUtils.LoadFileNameFilter GENEIOUS_FORMAT_FILTER = new FileUtils.LoadFileNameFilter() {
        public String getDescription() {
            return DATABASE_XML_FILE_DESCRIPTION;
        }
        public boolean accept(File f, String name) {
            // Matches the three database suffixes without regard to case; for example,
            // "Data.GENEIOUS.ZIP" is accepted.
            if (name.toLowerCase().endsWith(DATABASE_XML_FILE_EXTENSION.toLowerCase()) || name.toLowerCase().endsWith(DATABASE_FILE_EXTENSION_COMPRESSED.toLowerCase()) || name.toLowerCase().endsWith(".geneious".toLowerCase()))  {
                return true;
            } else {
                return false;
            }
        }
    };

    private static final FileUtils.LoadFileNameFilter ZIP_ARCHIVE_FILTER = new FileUtils.LoadFileNameFilter() {
        public String getDescription() {
            return "Zip archive (*.backup.zip)";
        }
        public boolean accept(File f, String name) {
            // Only names ending in ".backup.zip" pass; a ".geneious.zip" file is left to
            // GENEIOUS_FORMAT_FILTER.
            if (name.toLowerCase().endsWith(".backup.zip".toLowerCase())) {
                return true;
            } else {
                return false;
            }
        }
    };

    private static final FileUtils.LoadFileNameFilter ANY_BACKUP_FILTER = new FileUtils.LoadFileNameFilter() {
        public String getDescription() {
            return ANY_BACKUP_DESCRIPTION;
        }
        public boolean accept(File f, String name) {
            // Accepts any name that either of the other two filters accepts.
            return ZIP_ARCHIVE_FILTER.accept(f, name) || GENEIOUS_FORMAT_FILTER.accept(f, name);
        }
    };


    public RestoreBackupAction() {
        super("Restore Backup...", "Restore data from a backup");
        setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.74);
    }

    public void actionPerformed(ActionEvent e) {
        List<FileUtils.LoadFileNameFilter> filters = new ArrayList<FileUtils.LoadFileNameFilter>();
        filters.add(ANY_BACKUP_FILTER);
        filters.add(ZIP_ARCHIVE_FILTER);
        filters.add(GENEIOUS_FORMAT_FILTER);
        final FileUtils.UserSelectedFiles selection = FileUtils.promptForLoadFile(filters, 0, false, true, FileUtils.FileSelectionType.FILES_ONLY, "Choose "+ProductInfo.getProductName() + " Database File", "Import");
        if (selection == null) {
            return;
        }
        // Only the first chosen file is used.
        final File selected = selection.getFiles()[0];
        if(selected == null) {
            return;
        }

        // Example: "home.backup.zip" ends with .zip but not with .geneious.zip, so it is restored
        // as an archive; "home.geneious.zip" and ".xml" files go to the database importer.
        if(selected.getName().toLowerCase().endsWith(".zip") && !selected.getName().toLowerCase().endsWith(DATABASE_FILE_EXTENSION_COMPRESSED)) {
            importArchiveBackup(selected);
        }
        else {
            // The import runs off the event dispatch thread, with the busy indicator set while it
            // works.
            new Thread("Import backup") {
                public void run() {
                    GuiUtils.setBusy();
                    LocalDatabaseExporterImporter.importEntireDatabase(selected, false, true);
                    GuiUtils.clearBusy();
                }
            }.start();
        }
    }

    /**
     * Runs the restore on a new thread with its own progress frame, which the finally block marks
     * complete even if the restore throws.
     */
    public static void importArchiveBackup(final File file) {
        new Thread("Restore backup") {
            public void run() {
                ProgressFrame progress = new ProgressFrame("Restoring Backup", "Restoring Backup...");
                try {
                    importArchiveBackup(file, progress);
                } finally {
                    progress.setComplete();
                }
            }
        }.start();
    }

    public static void importArchiveBackup(final File file, ProgressListener progressListener) {
        // Must run on a worker thread, because it waits on dialogs shown through invokeNowOrWait
        // and does the unzip itself.
        Utils.assertIsNotDispatchThread();
        try {
            // The archive is checked first, so one without the expected layout is rejected before
            // any directory is chosen or created.
            if (!isGeneiousBackup(file)) {
                Dialogs.showMessageDialog("<html><b>The selected zip file is not a valid " + ProductInfo.getProductName() + " backup</b><br><br>Only a backup created using the Back Up command in " + ProductInfo.getProductName() + " can be restored.</html>");
                return;
            }
        }
        catch(IOException ioe) {
            String message = "<html><b>Failed to read from backup file</b><br><br>";
            // This message text marks a zip whose end is missing, so the user is pointed to a
            // repair tool instead of to manual unzipping.
            if(ioe.getMessage().contains("Expected End Of Central Directory Record signature")) {
                final String ZIP_REPAIR_TOOL = "a ZIP file repair tool";
                message += "It appears this is only a partial backup file which has been truncated. You might be able to recover some of your data if you use "+ZIP_REPAIR_TOOL+" on your backup.";
                message += "<br><br> ZIP Error: " + ioe.getMessage();
            }
            else {
                message += "Try unzipping with another program then loading the unzipped data by setting <b>Data Storage Location</b> in the General section of the Preferences.<br><br>Error: " + ioe.getMessage() + "</html>";
            }
            Dialogs.showMessageDialog(message);

            return;
        }
        // Stops quietly if cancelled during the check, before the directory dialog appears.
        if(progressListener.isCanceled()) {
            return;
        }


        final DirectoryOptions directoryOptions = new DirectoryOptions();
        // Carries the dialog result back from the UI thread; invokeNowOrWait waits for the dialog
        // to close, so the value is set before it is read.
        final AtomicBoolean confirmed = new AtomicBoolean(true);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                confirmed.set(Dialogs.showOptionsDialog(directoryOptions, "Restore Archive Backup", true));
            }
        });
        if(!confirmed.get()) {
            return;
        }

        final File restoreDir = directoryOptions.getDirectory();
        try {
            // Extracts straight into the chosen directory; a cancel during extraction returns
            // without showing the success dialog.
            FileUtilities.unzip(file, restoreDir, progressListener);
            if(progressListener.isCanceled()) {
                return;
            }
            File[] files = restoreDir.listFiles();
            // listFiles returns null when the path is not a directory or cannot be read.
            if(files == null) {
                throw new IOException("Restored directory doesn't exist: " +restoreDir);
            }
            if(files.length == 1) {
                // A single top-level folder: move its contents up into the restore directory
                File folderToHandle = files[0];
                File[] folderContents = folderToHandle.listFiles();
                if(folderContents == null) {
                    throw new IOException("Can't list contents of " +folderToHandle);
                }
                for (File child : folderContents) {
                    // Example: an archive rooted at "Backup/" extracts to restoreDir/Backup/...,
                    // and each child of Backup is moved into restoreDir before the emptied folder
                    // is deleted.
                    child.renameTo(new File(restoreDir, child.getName()));
                }
                folderToHandle.delete();
            }
            final String LOAD_DATA_OPTION = "Load Restored Data";
            // Only the "Load Restored Data" choice switches the data location; choosing Close
            // leaves the current location in place.
            if(LOAD_DATA_OPTION.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{LOAD_DATA_OPTION, "Close"}, "Restore Backup", null, Dialogs.DialogIcon.INFORMATION),
                    "<html><b>Backup successfully extracted</b><br><br>The restore directory can now be loaded as your data location. You may want to first export data from your current database so it can be imported in to the restored database. The data location can later be set in the <b>General</b> section of Preferences.</html>"
            ))) {
                // Queued onto the event dispatch thread, since this method runs on a worker
                // thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        GeneralPreferencePane.changeDataLocation(null, restoreDir, true);
                    }
                });
            }
        } catch (IOException ioe) {
            Dialogs.showMessageDialog("<html><b>Failed to restore backup</b><br><br>Try unzipping with another program then loading the unzipped data by setting <b>Data Storage Location</b> in the General section of the Preferences.<br><br>Error: " + ioe.getMessage() + "</html>");
        }
    }

    /**
     * Accepts only an archive laid out as one top-level folder holding a ".localDatabase" folder
     * with a "data" folder inside, judged from the directory entries alone. It returns true as
     * soon as all three have been seen; a second top-level folder, or a file at the top level,
     * seen before then rejects the archive.
     */
    private static boolean isGeneiousBackup(File zipFile) throws IOException {
        ZipFile zf = new ZipFile(zipFile);
        try {
            Enumeration e = zf.entries();
            boolean foundGeneious = false;
            boolean foundDatabase = false;
            boolean foundDatabaseData = false;
            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry)e.nextElement();
                if(entry.isDirectory()) {
                    // split drops the trailing empty string, so "Backup/" gives one part,
                    // "Backup/x.localDatabase/" gives two and "Backup/x.localDatabase/data/" gives
                    // three.
                    if(entry.getName().split("/").length == 1) {
                        if(foundGeneious) {
                            return false;
                        }
                        foundGeneious = true;
                    }
                    else if(entry.getName().split("/").length == 2 && entry.getName().endsWith(".localDatabase/")) {
                        foundDatabase = true;
                    } else if(entry.getName().split("/").length == 3 && entry.getName().endsWith("data/")) {
                        foundDatabaseData = true;
                    }
                    if(foundDatabase && foundGeneious && foundDatabaseData) {
                        return true;
                    }
                }
                else {
                    if(!entry.getName().contains("/")) {
                        return false;
                    }
                }
            }
            // Reached when the entries run out before all three folders are found, including
            // archives that list only files.
            return false;
        }
        finally {
            try {
                // A failed close is ignored, so the result or exception from the scan stands.
                zf.close();
            } catch (IOException e) {
            }
        }
    }

    private static class DirectoryOptions extends Options {
        private final FileSelectionOption folderOption;

        private DirectoryOptions() {
            super(RestoreBackupAction.class);
            addLabel("Choose a new or empty directory to restore the backup to:");
            // Suggests a "Geneious Data Restored" folder beside the current data directory.
            String startingDirectory = DataLocations.getCurrentDirectory().getParent() + File.separator + "Geneious Data Restored";
            folderOption = addFileSelectionOption("restoreTo", "", startingDirectory);
            folderOption.setSelectionType(JFileChooser.DIRECTORIES_ONLY);
        }

        @Override
        public String verifyOptionsAreValid() {
            String result = folderOption.getValue();
            // A bare name without a separator, such as "Restore", is refused.
            if(!result.contains(File.separator)) {
                return "You must enter a complete path to the folder - use the browse button if unsure.";
            }
            File resultFile = new File(result);
            // An existing path must be an empty directory; a missing path is created here, so
            // checking the options also creates the folder.
            if(resultFile.exists()) {
                if(!resultFile.isDirectory()) {
                    return "You must select a new or empty folder, a file was selected.";
                } else {
                    String[] children = resultFile.list();
                    if(children != null && children.length > 0) {
                        return "You must select a new or empty folder, the selected folder is not empty.";
                    }
                }
            } else {
                if(!resultFile.mkdirs()) {
                    return "Cannot create a folder at " + result;
                }
            }

            // now make sure that it is not inside another database directory
            File parent = resultFile;
            // Walks up from the chosen folder through its existing ancestors, the folder itself
            // included, and rejects it if any of them is a data location.
            while(parent != null && parent.isDirectory()) {
                if(DataLocations.isDataLocation(parent)) {
                    return "The specified data location is within an existing data location. " +
                            "Choose a different data location which is not inside another one.";
                }
                parent = parent.getParentFile();
            }

            // null means the options are valid.
            return null;
        }

        public File getDirectory() {
            // Surrounding whitespace is trimmed from the entered path.
            return new File(folderOption.getValue().trim());
        }
    }

}
