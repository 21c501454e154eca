/*
 * Imports every file with one extension from a subfolder of an archive directory, with progress
 * weighted by file size. The constructor lists the folder, skipping names starting "._", and
 * records each non-directory file's length. importAll gives 70% of progress to the files, each
 * imported through the shared VectorNtiArchiveImporter into one callback built for the database
 * service. The last 30% goes to the afterImport hook. Per-file failures are gathered in
 * importErrors without stopping the loop, and an afterImport failure becomes a warning.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class ArchiveFolderImporter {
    private final File folder;
    private final List<File> files;
    private final VectorNtiArchiveImporter importer;
    /**
     * Per-file progress weights, parallel to files; directories keep 0 and get no share.
     */
    private final double[] fileSizes;
    private final double totalSize;
    private final String directoryPath;
    private final WritableDatabaseService databaseService;
    private final String name;
    private final String tableName;
    private final String fileExtension;
    private final List<String> importErrors = new ArrayList<String>();
    private final List<String> importWarnings = new ArrayList<String>();

    ArchiveFolderImporter(String directoryPath, WritableDatabaseService databaseService, String subFolderName, String name, VectorNtiArchiveImporter importer, String tableName, String fileExtension) throws DocumentOperationException {
        this.directoryPath = directoryPath;
        this.databaseService = databaseService;
        this.name = name;
        this.tableName = tableName;
        this.fileExtension = fileExtension;
        this.folder = resolveFile(directoryPath, subFolderName);
        this.importer = importer;
        this.files = listVisibleFiles(folder);
        this.fileSizes = new double[files.size()];
        // Must run after fileSizes is allocated, since it fills that array while summing. Example:
        // files of 100 and 300 bytes plus a subfolder give {100, 300, 0} and a total of 400.
        this.totalSize = computeTotalSize();
    }

    String getName() {
        return name;
    }

    private double computeTotalSize() {
        double result = 0;
        for(int i = 0; i < files.size(); i++) {
            if(!files.get(i).isDirectory()) {
                long length = files.get(i).length();
                fileSizes[i] = length;
                result += length;
            }
        }
        return result;
    }

    double getTotalSize() {
        return totalSize;
    }

    List<String> getImportErrors() {
        return importErrors;
    }

    List<String> getImportWarnings() {
        return importWarnings;
    }

    private static List<File> listVisibleFiles(File folder) {
        File[] fileArray = folder.listFiles();
        if(fileArray == null) {
            // A null listing yields an empty list, so a missing subfolder imports nothing instead
            // of failing.
            return Collections.emptyList(); //Folder doesn't exist or can't be listed
        }
        List<File> result = new ArrayList<File>();
        for(File file : fileArray) {
            if(!file.getName().startsWith("._")) { //Skip Mac resource fork files
                result.add(file);
            }
        }
        return result;
    }

    void importAll(ProgressListener parentProgressListener) throws DocumentOperationException {
        // Nothing to do when the folder is missing or none of its files has any bytes.
        if(!folder.exists() || totalSize <= 0) {
            return;
        }
        // Two phases: 0.7 of the parent's progress for the files and 0.3 for afterImport; the
        // second beginSubtask below moves to the later phase.
        CompositeProgressListener mainProgress = new CompositeProgressListener(parentProgressListener, new double[] {0.7, 0.3});
        mainProgress.beginSubtask();
        CompositeProgressListener fileImportProgress = new CompositeProgressListener(mainProgress, fileSizes);

        // One callback, and so one database table, is shared by every file in this folder.
        DocumentFileImporter.ImportCallback callback = createImportCallback();
        for(File file : files) {
            if(!file.isDirectory() && file.getName().endsWith(fileExtension)) {
                try {
                    importOneFile(fileImportProgress, callback, file);
                } catch (DocumentOperationException e) {
                    // Prints the full stack trace into a string so the error message carries both
                    // the file name and the failing location.
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    if(pw.checkError()) {
                        System.out.println("Failed to write exception stack trace.");
                    }
                    String stackString=sw.toString();
                    throw new DocumentOperationException("Error parsing file " + file + "." + e.getMessage() + " Location of error: " + stackString, e);
                }
            }
        }
        mainProgress.beginSubtask();
        try {
            afterImport(mainProgress);
        } catch (DocumentOperationException e) {
            // A failure in the after-import step is kept as a warning instead of failing the whole
            // folder.
            importWarnings.add(e.getMessage());
        }
    }

    private void importOneFile(CompositeProgressListener fileImportProgress, DocumentFileImporter.ImportCallback callback, File file) throws DocumentOperationException {
        try {
            fileImportProgress.beginSubtask();
            importer.importFile(file, callback, fileImportProgress);
        } catch (Exception e) {
            // Any exception from a single file is recorded as "name - message" and the loop moves
            // on to the next file.
            importErrors.add(file.getName() + " - " + e.getMessage());
        }
    }

    /**
     * Hook run after all files with the last 30% of progress; it does nothing here.
     */
    protected void afterImport(ProgressListener progressListener) throws DocumentOperationException {
    }

    protected DocumentFileImporter.ImportCallback createImportCallback() throws DocumentOperationException {
        return new VntiDatabaseImportCallback(databaseService, name, createDatabaseTable());
    }

    EnzymeGroupIndex createDatabaseTable() {
        // The table file is <directoryPath>/Tables/<tableName>.vdb, beside the subfolders, not
        // inside the one being imported.
        return new EnzymeGroupIndex(new File(new File(directoryPath, "Tables"), tableName + ".vdb"));
    }

    /**
     * Resolves a subfolder of the archive directory.
     *
     * @param directoryPath The path
     * @param subFolderName The name of the subfolder
     * @return The file resolved from directory path and subfolderName
     */
    File resolveFile(String directoryPath, String subFolderName) {
        return new File(directoryPath, subFolderName);
    }
}
