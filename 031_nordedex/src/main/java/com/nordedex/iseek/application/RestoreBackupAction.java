/*
 * Restores application data from a user-chosen backup file through a File menu action. The file
 * chooser offers three suffix filters. A plain zip archive is first checked for the backup folder
 * layout. The user then picks an empty target folder, and RestoreThread extracts the archive
 * there. Database files and compressed database files skip that path and go straight to
 * DocumentArchive.importFile on a background thread. All members are static except the constructor
 * and the action handler, so the archive path can also be started without the menu.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.ActivityTracker;
import com.nordedex.utilities.DataLocations;
import com.nordedex.utilities.FileChooser;
import com.nordedex.utilities.FileUtils;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JFileChooser;

public class RestoreBackupAction extends GeneiousAction{
    public RestoreBackupAction() {
        super("Restore Backup...", "Restore data from a backup");
        setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.74);
    }

    private static final String DATABASE_FILE_EXTENSION_COMPRESSED = ".geneious.zip";
    private static final String DATABASE_XML_FILE_EXTENSION = ".xml";
    /**
     * Chooser label for the three database suffixes. The combined label below adds the backup zip
     * suffix, so that the any-backup filter shows all four.
     */
    private static final String DATABASE_XML_FILE_DESCRIPTION = FileChooser.formatDescription(BuildInfo.getApplicationName() + " database files", new String[]{".geneious", DATABASE_FILE_EXTENSION_COMPRESSED, DATABASE_XML_FILE_EXTENSION});
    private static final String ANY_BACKUP_DESCRIPTION = "Any " + FileChooser.formatDescription(BuildInfo.getApplicationName() + " backup", new String[]{".geneious", DATABASE_FILE_EXTENSION_COMPRESSED, DATABASE_XML_FILE_EXTENSION, ".backup.zip"});

    private static final FileChooser.NamedFileFilter GENEIOUS_FORMAT_FILTER = new FileChooser.NamedFileFilter() {
        public String getDescription() {
            return DATABASE_XML_FILE_DESCRIPTION;
        }

        // Only the name string s is examined, and case is ignored. A name ending in the XML
        // suffix, the compressed database suffix or the plain database suffix is accepted.
        public boolean accept(File file, String s) {
            return s.toLowerCase().endsWith(DATABASE_XML_FILE_EXTENSION.toLowerCase()) ||
                    s.toLowerCase().endsWith(DATABASE_FILE_EXTENSION_COMPRESSED.toLowerCase()) ||
                    s.toLowerCase().endsWith(".geneious".toLowerCase());
        }
    };

    private static final FileChooser.NamedFileFilter ZIP_ARCHIVE_FILTER = new FileChooser.NamedFileFilter() {
        public String getDescription() {
            return "Zip archive (*.backup.zip)";
        }

        public boolean accept(File file, String s) {
            // Case-insensitive suffix match. For example "Lab.BACKUP.ZIP" passes, while "lab.zip"
            // does not.
            if (s.toLowerCase().endsWith(".backup.zip".toLowerCase())) {
                return true;
            }
            return false;
        }
    };

    private static final FileChooser.NamedFileFilter ANY_BACKUP_FILTER = new FileChooser.NamedFileFilter() {
        public String getDescription() {
            return ANY_BACKUP_DESCRIPTION;
        }

        public boolean accept(File file, String s) {
            // Union of the two filters, so anything either one accepts shows up under this entry.
            return ZIP_ARCHIVE_FILTER.accept(file, s) || GENEIOUS_FORMAT_FILTER.accept(file, s);
        }
    };

    public void actionPerformed(ActionEvent actionEvent) {
        // The combined filter is added first, which puts it ahead of the two narrower filters in
        // the list given to the chooser.
        List<FileChooser.NamedFileFilter> filters = new ArrayList<FileChooser.NamedFileFilter>();
        filters.add(ANY_BACKUP_FILTER);
        filters.add(ZIP_ARCHIVE_FILTER);
        filters.add(GENEIOUS_FORMAT_FILTER);
        FileChooser.FileSelection file = FileChooser.chooseFiles(filters, 0, false, true, FileUtils.FileSelectionType.FILES_ONLY, "Choose " + BuildInfo.getApplicationName() + " Database File",
                "Import", null);
        // No selection means the action ends without any message.
        if(file == null) {
            return;
        }
        // Only the first chosen file is used.
        final File selected = file.getFiles()[0];
        if(selected == null) {
            return;
        }
        // A name ending in ".zip" that is not a compressed database is treated as an archive
        // backup. For example "x.backup.zip" takes the archive path, while "x.geneious.zip" and
        // "x.xml" fall through to the document import.
        if(selected.getName().toLowerCase().endsWith(".zip") && !selected.getName().toLowerCase().endsWith(DATABASE_FILE_EXTENSION_COMPRESSED)) {
            importArchiveBackup(selected);
            return;
        }
        // The import runs off the event thread, wrapped in ActivityTracker.begin and end.
        Thread t = new Thread("Import backup") {
            public void run() {
                ActivityTracker.begin();
                DocumentArchive.importFile(selected, false, true);
                ActivityTracker.end();
            }
        };
        t.start();


    }

    /**
     * Checks that the zip has the backup layout and asks for a target folder through
     * DirectoryOptions. The extraction then runs on a RestoreThread, so this call returns once
     * that thread is started.
     */
    public static void importArchiveBackup(File backupFile) {

        try {
            if(!isGeneiousBackup(backupFile)) {
                Dialogs.showMessageDialog("<html><b>The selected zip file is not a valid " + BuildInfo.getApplicationName() + " backup</b><br><br>" +
                        "Only a backup created using the Back Up command in " + BuildInfo.getApplicationName() + " can be restored.</html>");
                return;
            }
        } catch (IOException e1) {
            Dialogs.showMessageDialog("<html><b>Failed to read from backup file</b><br><br>" +
                        "Try unzipping with another program then loading the unzipped data by setting <b>Data Storage Location</b> in the General section of the Preferences.<br><br>Error: " + e1.getMessage() + "</html>");
        }
        // A cancelled options dialog ends the restore before any thread is created.
        final DirectoryOptions options = new DirectoryOptions();
        if(!Dialogs.showOptionsDialog(options, "Restore Archive Backup", true)) {
            return;
        }
        File targetDirectory = options.getSelectedDirectory();

        new RestoreThread("Restore backup", backupFile, targetDirectory).start();
    }

    /**
     * Scans the zip entries and returns true once it has seen three directories: a single
     * top-level folder, a second-level folder ending ".localDatabase/", and a third-level folder
     * ending "data/". For example "D/", "D/a.localDatabase/" and "D/a.localDatabase/data/" give
     * split lengths 1, 2 and 3. The flags are only tested after a directory entry, so an archive
     * without directory entries gives false.
     */
    private static boolean isGeneiousBackup(File backupFile) throws IOException {
        ZipFile zipFile = new ZipFile(backupFile);
        boolean foundRootDir = false;
        boolean foundLocalDatabaseDir = false;
        boolean foundDataSubDir = false;
        try {
            for(Enumeration<? extends ZipEntry> it = zipFile.entries(); it.hasMoreElements(); ) {
                ZipEntry entry = it.nextElement();
                if(entry.isDirectory()) {
                    // split drops trailing empty strings, so "D/" gives one part and
                    // "D/a.localDatabase/" gives two.
                    if(entry.getName().split("/").length == 1) {
                        // A second top-level directory rejects the archive immediately.
                        if(foundRootDir) { //there must be only one root directory
                            return false;
                        }
                        foundRootDir = true;
                    } else if(entry.getName().split("/").length == 2 && entry.getName().endsWith(".localDatabase/")) {
                        foundLocalDatabaseDir = true;
                    } else if(entry.getName().split("/").length == 3 && entry.getName().endsWith("data/")) {
                        foundDataSubDir = true;
                    }

                    if(foundLocalDatabaseDir && foundRootDir && foundDataSubDir) {
                        return true;
                    }
                } else {
                    // A file sitting at the archive root rejects the archive.
                    if(!entry.getName().contains("/")) {
                        return false;
                    }
                }
            }
        } finally {
            // Errors while closing are ignored, so they cannot replace the result already
            // returned.
            try {
                zipFile.close();
            } catch (IOException e1) {
            }
        }
        return false;
    }

    /**
     * Options page with one directory chooser for the restore target. Its validation accepts only
     * a new or empty folder.
     */
    private static class DirectoryOptions extends Options {
        private final FileSelectionOption fileSelectionOption;

        private DirectoryOptions() {
            super(RestoreBackupAction.class);
            this.addLabel("Choose a new or empty directory to restore the backup to:");
            // The default target is a fixed-name folder beside the current data location, since it
            // uses that location's parent.
            fileSelectionOption = this.addFileSelectionOption("restoreTo", "", DataLocations.getDataLocation().getParent() + File.separator + "Geneious Data Restored");
            this.fileSelectionOption.setSelectionType(JFileChooser.DIRECTORIES_ONLY);
        }

        /**
         * Returns null when the path is accepted and an error message otherwise. A path that does
         * not exist is created here with mkdirs, so validating it has the side effect of creating
         * the folder.
         */
        public String verifyOptionsAreValid() {
            final String fileName = fileSelectionOption.getValue();
            // A value without a separator, such as a bare folder name, is rejected as not being a
            // complete path.
            if (fileName.contains(File.separator)) {
                File file = new File(fileName);
                if (file.exists()) {
                        if (!file.isDirectory()) {
                            return "You must select a new or empty folder, a file was selected.";
                        }
                        else if(file.list().length > 0) {
                            return "You must select a new or empty folder, the selected folder is not empty.";
                        }
                } else if (!file.mkdirs()) {
                    return "Cannot create a folder at " + fileName;
                }
                return null;
            }
            return "You must enter a complete path to the folder - use the browse button if unsure.";
        }

        /**
         * Builds the File from the raw option text, with no further checks beyond those made
         * during validation.
         */
        public File getSelectedDirectory() {
            return new File(this.fileSelectionOption.getValue());
        }
    }
}
