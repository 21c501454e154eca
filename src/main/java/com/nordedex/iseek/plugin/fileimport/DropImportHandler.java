/*
 * Handles a drag-and-drop onto a database: unsupported data is rejected, otherwise the drop is
 * accepted as a copy and read as files or, failing that, as a URL. Plain file lists are imported
 * directly, while a URL is downloaded on an UrlImportThread and the downloaded temporary file is
 * then imported with blocking calls. importFiles sends .gplugin files to the plugin installer when
 * installs are enabled and routes the rest by shape: a lone folder to directory import, mixed
 * drops containing folders or zips to a warning dialog, everything else to batch or async file
 * import.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.iseek.plugin.PluginInstaller;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.TransferUtils;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handles a drop onto a manager. It handles plugin install in addition to the import functionality of {@link FileImporterManager}.
 */
public class DropImportHandler {

    private final boolean importEnabled;
    private final boolean pluginInstallEnabled;

    private final WritableDatabaseService database;

    DropImportHandler(WritableDatabaseService database, boolean importEnabled, boolean pluginInstallEnabled) {
        this.database = database;
        this.importEnabled = importEnabled;
        this.pluginInstallEnabled = pluginInstallEnabled;
    }

    /**
     * Each drop gets a fresh handler carrying the database and the two switches.
     */
    public static void handleDrop(DropTargetDropEvent dtde, WritableDatabaseService database, boolean importEnabled, boolean pluginInstallEnabled) {
        new DropImportHandler(database, importEnabled, pluginInstallEnabled).processDrop(dtde);
    }

    /**
     * Returns false for a null or empty list or when any name ends in .url, compared
     * case-insensitively; true means the drop holds ordinary files to import directly.
     */
    public static boolean isNotUrlShortcutList(List<File> files) {
        if(files == null || files.isEmpty()) {
            return false;
        }
        for (File file : files) {
            if(file.getName().toLowerCase().endsWith(".url")) {
                return false;
            }
        }
        return true;
    }

    private void processDrop(DropTargetDropEvent dtde) {
        Transferable t = dtde.getTransferable();
        if(!TransferUtils.isSupported(t)) {
            dtde.rejectDrop();
            return;
        }
        dtde.acceptDrop(DnDConstants.ACTION_COPY);
        TransferableReader transferableReader = new TransferableReader(t);
        List<File> files = transferableReader.getFiles();
        // Local files are imported without blocking and the drop is completed at once.
        if(isNotUrlShortcutList(files)) {
            importFiles(files, false);
            dtde.dropComplete(true);            
        } else {
            // No usable file list, so a URL is tried and imported after download through
            // onDownloaded.
            URL urlFromTransferable = transferableReader.getUrl();
            if(urlFromTransferable != null) {
                new UrlImportThread(dtde, urlFromTransferable) {
                    @Override
                    protected void onDownloaded(final File tempFile) {
                        importFiles(Collections.singletonList(tempFile), true);
                    }
                }.start();
            } else {
                // Neither files nor a URL could be read, so the drop is reported as failed.
                dtde.dropComplete(false);
            }
        }

    }

    /**
     * Import a list of files to the current managed database.
     *
     * @param files the list of files to import
     * @param blockingCall if true calls importing methods that might block the caller
     */
    void importFiles(final List<File> files, boolean blockingCall) {
        List<File> filesToImport = new ArrayList<File>();
        boolean dropContainsFolders = false;
        boolean dropContainsZipArchives = false;

        for (final File file : files) {
            ActivityLog.log("Import " + file);
            // The .gplugin suffix is matched case-sensitively; with plugin install disabled such
            // files fall through to the import list.
            if(file.getName().endsWith(".gplugin") && pluginInstallEnabled) {
                Runnable installRunnable = new Runnable() {
                    public void run() {
                        PluginInstaller.installPluginWithDialog(file, null);
                    }
                };
                // Blocking callers install inline; otherwise each plugin gets its own named
                // thread.
                if(blockingCall) {
                    installRunnable.run();
                }
                else {
                    Thread pluginInstallThread = new Thread(installRunnable, "Install Plugin from DnD");
                    pluginInstallThread.start();
                }
            } else {
                filesToImport.add(file);
                dropContainsFolders = dropContainsFolders || file.isDirectory();
                dropContainsZipArchives = dropContainsZipArchives || FileImporterManager.isZipArchive(file);
            }
        }

        // Plugin files were already handled even when import is disabled; only the import steps
        // below are skipped.
        if(!importEnabled || filesToImport.isEmpty()) {
            return;
        }

        // The folder check comes first, so one folder plus a zip gets the directory warning, while
        // a lone folder imports as a directory tree.
        if (dropContainsFolders) {
            if (filesToImport.size() == 1) {
                File directoryToImport = filesToImport.get(0);
                FileImporterManager.importDirectoryAsync(directoryToImport, database, -1);
            } else {
                Dialogs.showMessageDialog("To import an entire directory tree select only the one directory and no other files or directories.",
                        "Drag and Drop Failure", null, Dialogs.DialogIcon.WARNING);
            }
        }
        else if (dropContainsZipArchives && filesToImport.size() > 1) {
            Dialogs.showMessageDialog("To import a zip file as a directory select only the one zip file and no other files or directories.",
                    "Drag and Drop Failure", null, Dialogs.DialogIcon.WARNING);
        }
        else {
            FileUtils.UserSelectedFiles fileSource = toFileSource(filesToImport);
            // Blocking callers use the batch import directly; others go through the async import.
            if (blockingCall) {
                FileImporterManager.importFileBatch(fileSource, database, true);
            } else {
                FileImporterManager.importFilesAsync(fileSource, database);
            }
        }
    }

    /**
     * Adapts the list to UserSelectedFiles, copying it into a new array on each getFiles call.
     */
    private FileUtils.UserSelectedFiles toFileSource(final List<File> files) {
        return new FileUtils.UserSelectedFiles() {
            @Override
            public File[] getFiles() {
                return files.toArray(new File[files.size()]);
            }

            @Override
            public int fileType() {
                return -1;
            }
        };
    }

}
