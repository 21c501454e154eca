/*
 * Imports the entries of one folder inside an archive directory, passing each file whose name ends
 * with the given extension to VectorNtiArchiveImporter.importArchiveFile. The constructor resolves
 * the folder under archivePath, lists its entries and records each non-directory entry's byte
 * length, which later weights per-file progress. importArchive spends 70% of the progress on the
 * files, sharing one import callback bound to the archive's Tables/<databaseName>.vdb file, and
 * then 30% on the onImportComplete hook. Exceptions from single files are caught and kept as "name
 * - message" strings readable through getFailures, so one bad file does not stop the others.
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

    private final File archiveFolder;
    private final List<File> archiveFiles;
    private final VectorNtiArchiveImporter importer;
    /**
     * Byte length of each entry, at the same index as in archiveFiles; directories stay at 0 and
     * so get no weight in per-file progress.
     */
    private final double[] fileSizes;
    private final double totalSize;
    private final String archivePath;
    private final WritableDatabaseService database;
    private final String archiveName;
    private final String databaseName;
    private final String fileExtension;
    private final List<String> failures = new ArrayList<String>();

    /**
     * The order of assignments matters: archiveFiles must be listed before fileSizes is sized from
     * it, and computeTotalSize fills fileSizes while it sums.
     */
    ArchiveFolderImporter(String archivePath, WritableDatabaseService database,
                          String archiveFolderName, String archiveName, VectorNtiArchiveImporter importer, String databaseName, String fileExtension) throws DocumentOperationException {
        this.archivePath = archivePath;
        this.database = database;
        this.archiveName = archiveName;
        this.databaseName = databaseName;
        this.fileExtension = fileExtension;
        this.archiveFolder = resolveFile(archivePath, archiveFolderName);
        this.importer = importer;
        this.archiveFiles = listArchiveFiles(archiveFolder);
        this.fileSizes = new double[this.archiveFiles.size()];
        this.totalSize = computeTotalSize();
    }

    String getArchiveName() {
        return archiveName;
    }
    
    /**
     * Sums every non-directory entry whatever its extension, so files that importArchive later
     * skips still count; a 300-byte match plus a 100-byte other file gives 400.
     */
    private double computeTotalSize() {
        double totalSize = 0;
        for(int i = 0; i < archiveFiles.size(); i++) {
            if(!archiveFiles.get(i).isDirectory()) {
                long fileSize = archiveFiles.get(i).length();
                fileSizes[i] = fileSize;
                totalSize += fileSize;
            }
        }
        return totalSize;
    }

    double getTotalSize() {
        return totalSize;
    }

    /**
     * Returns the internal list itself, so a caller holding it sees failures added by later
     * imports.
     */
    List<String> getFailures() {
        return failures;
    }

    private static List<File> listArchiveFiles(File archiveFolder) {
        // listFiles gives null when the path is not a directory or cannot be read; that becomes an
        // empty list and a total size of 0.
        File[] files = archiveFolder.listFiles();
        if(files == null) {
            return Collections.emptyList();
        }
        List<File> result = new ArrayList<File>();
        for (File file : files) {
            if(!file.getName().startsWith("._")) {
                result.add(file);
            }
        }
        return result;
    }

    void importArchive(ProgressListener listener) throws DocumentOperationException {
        // A missing folder, or one whose files total 0 bytes, imports nothing and also skips
        // onImportComplete.
        if(!archiveFolder.exists() || totalSize <= 0) {
            return;
        }
        CompositeProgressListener mainProgressListener = new CompositeProgressListener(listener, new double[]{.7, .3});
        mainProgressListener.beginSubtask();
        // One subtask per listed entry, weighted by its size, nested inside the first 70% share.
        CompositeProgressListener fileProgressListener = new CompositeProgressListener(mainProgressListener, fileSizes);
        // A single callback is shared by every file in the folder.
        DocumentFileImporter.ImportCallback callback = createImportCallback();
        for (File file : archiveFiles) {
            if(file.isDirectory() || !file.getName().endsWith(fileExtension)) {
                continue;
            }
            try {
                importFile(fileProgressListener, callback, file);
            } catch(DocumentOperationException e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                throw new DocumentOperationException("Error parsing file " + file + "." + e.getMessage() + " Location of error: " + sw.toString(), e);
            }
        }
        mainProgressListener.beginSubtask();
        onImportComplete(mainProgressListener);
    }

    private void importFile(CompositeProgressListener progressListener,
            DocumentFileImporter.ImportCallback callback, File file)
            throws DocumentOperationException {
        try {
            progressListener.beginSubtask();
            importer.importArchiveFile(file, callback, progressListener);
        } catch (Exception e) {
            // Any exception, not only import errors, is recorded and swallowed so that the loop
            // moves on to the next file.
            failures.add(file.getName() + " - " + e.getMessage());
        }
    }

    /**
     * Subclass hook run after all files, given the remaining 30% of progress; it does nothing
     * here.
     */
    protected void onImportComplete(ProgressListener progressListener) throws DocumentOperationException {
        //do nothing
    }

    protected DocumentFileImporter.ImportCallback createImportCallback() throws DocumentOperationException {
        return new VntiDatabaseImportCallback(database, archiveName, createDatabaseFile());
    }

    /**
     * Creates the descriptor of the database file in the archive's Tables folder.
     *
     * @return The descriptor of the database file.
     */
    DatabaseFile createDatabaseFile() {
        // Built from archivePath rather than the resolved subfolder, so every folder of one
        // archive points at the same Tables directory.
        return new DatabaseFile(new File(new File(archivePath, "Tables"), databaseName + ".vdb"));
    }

    /**
     * Resolves a path relative to the given archive folder.
     *
     * @param overriddenArchiveFolder
     *         The folder to use as the base folder of the archive.
     * @param relativePath
     *         The relative path to the file required.  Can either be a file or
     *         directory.
     * @return The File with the given name in the given archive.  The file may not exist.
     */
    File resolveFile(String overriddenArchiveFolder, String relativePath) {
        return new File(overriddenArchiveFolder, relativePath);
    }
}
