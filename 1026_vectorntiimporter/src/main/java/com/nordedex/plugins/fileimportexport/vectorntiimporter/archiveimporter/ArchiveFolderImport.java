package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * An importer for a sub-folder of a Vector NTI archive. Each file in the folder
 * with the given extension is handed to an importer for that folder's format.
 */
class ArchiveFolderImport implements ArchiveImportSource {
    private final File archiveDirectory;
    private final List<File> files;
    private final VectorNtiArchiveImporter importer;
    /**
     * Each entry is a per-file weight for progress reporting; directories keep a weight of 0.
     */
    private final double[] fileSizes;
    private final double totalSize;
    private final File rootDirectory;
    private final WritableDatabaseService database;
    private final String name;
    private final String tableName;
    private final String fileExtension;
    private final List<String> failures = new ArrayList<String>();
    private final List<String> warnings = new ArrayList<String>();

    /**
     * Creates a new importer for a Vector NTI archive sub-directory.
     * @param root The root directory of a Vector NTI archive.
     * @param database The database to import documents into.
     * @param path The location of the sub-directory relative to the root directory.
     * @param name The name of this import source.
     * @param importer The importer to use for the individual files in the sub-directory.
     * @param tableName The name of the table file in the Tables sub-directory.
     * @param fileExtension The file extension for files to import.
     *
     * @throws DocumentImportException
     */
    ArchiveFolderImport(File root, WritableDatabaseService database, String path, String name, VectorNtiArchiveImporter importer, String tableName, String fileExtension) throws DocumentImportException {
        this.rootDirectory = root;
        this.database = database;
        this.name = name;
        this.tableName = tableName;
        this.fileExtension = fileExtension;
        this.archiveDirectory = new File(root, path);
        this.importer = importer;
        // The file list is built once, when the object is created; files added later are not seen.
        this.files = listImportableFiles(archiveDirectory);
        this.fileSizes = new double[files.size()];
        this.totalSize = computeTotalSize();
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return name;
    }

    private double computeTotalSize() {
        double output = 0.0;
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).isDirectory()) {
                continue;
            }
            final long length = files.get(i).length();
            // The sizes are filled in index order, so fileSizes[i] lines up with files.get(i) and
            // with the progress subtasks.
            fileSizes[i] = length;
            output += length;
        }
        return output;
    }

    /** {@inheritDoc} */
    @Override
    public double getWeight() {
        return totalSize;
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getPrimaryNames() {
        // This returns the per-file failure messages collected in importFile.
        return Collections.unmodifiableList(failures);
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getSecondaryNames() {
        return importer.getMessages();
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getTaxa() {
        // This returns the warnings, which include the message of any failure in finishImport.
        return Collections.unmodifiableList(warnings);
    }

    private static List<File> listImportableFiles(File directory) {
        final File[] archiveContent = directory.listFiles();
        if (archiveContent == null) { // If there is no directory.
            return Collections.emptyList();
        }
        List<File> output = new ArrayList<File>();
        for (File file : archiveContent) {
            // Names beginning with "._" are skipped; these are resource-fork files from macOS.
            if (!file.getName().startsWith("._")) { // Ignore meta files.
                output.add(file);
            }
        }
        return output;
    }

    /** {@inheritDoc} */
    @Override
    public void startImport(ProgressListener progressListener) throws DocumentImportException {
        // A folder that is missing or empty imports nothing, and finishImport is not called
        // either.
        if (!FileUtilities.exists(archiveDirectory) || totalSize <= 0.0) {
            return;
        }
        // Progress is split with 70% going to parsing the files and 30% to finishImport.
        final double[] ratios = new double[]{0.7, 0.3};
        final CompositeProgressListener mainProgress = new CompositeProgressListener(progressListener, ratios);
        mainProgress.beginSubtask();


        // The weights are the file sizes, so a file of 0 bytes gets no share of the progress.
        final CompositeProgressListener importProgress = new CompositeProgressListener(mainProgress, fileSizes);
        final DocumentFileImporter.ImportCallback importCallback = getImportCallback();
        for (File file : files) {
            // Files without the extension still have a weight but begin no subtask, so progress
            // can stop short of complete.
            if (!file.isDirectory() && file.getName().endsWith(fileExtension)) { // Ignore subdirectories.
                try {
                    // Ordinary parse failures are caught inside importFile; only an operation
                    // exception coming from outside it ends up here.
                    importFile(importProgress, importCallback, file);
                } catch (DocumentOperationException e) {
                    StringWriter stackLocation = new StringWriter();
                    PrintWriter pw = new PrintWriter(stackLocation);
                    e.printStackTrace(pw);
                    if(pw.checkError()){
                        System.out.println("Failed to write exception stack trace.");
                    }
                    throw new DocumentImportException("Error parsing file " + file + "." + e.getMessage() + " Location of error: " + stackLocation.toString(), e);
                }
            }
        }
        mainProgress.beginSubtask();
        try {
            // A failure in the finishing step is recorded as a warning rather than thrown, so the
            // files already imported remain.
            finishImport(mainProgress);
        }catch(DocumentImportException e){
            warnings.add(e.getMessage());
        }
    }

    private void importFile(CompositeProgressListener importProgress, DocumentFileImporter.ImportCallback importCallback, File file) throws DocumentOperationException {
        try {
            // A subtask begins for each imported file, and the subtasks are matched to the weights
            // in order.
            importProgress.beginSubtask();
            importer.importArchiveFile(file, importCallback, importProgress);
        } catch (Exception e) {
            // Failures are recorded and the loop moves on to the next file, so one bad file does
            // not stop the others.
            failures.add(file.getName() + " - " + e.getMessage());
        }
    }

    /**
     * Called after all files in the folder have been imported.
     * Does nothing by default; importers that need post-processing override it.
     *
     */
    @Override
    public void finishImport(ProgressListener progressListener) throws DocumentImportException {
    }

    /** {@inheritDoc} */
    @Override
    public DocumentFileImporter.ImportCallback getImportCallback() throws DocumentImportException {
        return new VntiDatabaseImportCallback(database, name, createSubsetIndex());
    }

    SubsetIndex createSubsetIndex() {
        // The index is read from Tables/<tableName>.vdb under the archive root.
        return new SubsetIndex(new File(new File(rootDirectory, "Tables"), tableName + ".vdb"));
    }
}
