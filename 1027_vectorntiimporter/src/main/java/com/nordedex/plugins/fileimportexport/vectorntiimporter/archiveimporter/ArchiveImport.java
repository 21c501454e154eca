package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Represents a table(s) sub-directory in a Vector NTI Archive.
 * <p>
 * Will identify all Vector NTI files in a directory in the Vector NTI Archive and import them.
 */
class ArchiveImport implements ImportTask{
    /**
     * Files listed once at construction; fileSizes and totalSize are indexed in the same order, so
     * this list must not be reordered or filtered afterwards.
     */
    private final List<File> files;
    /**
     * One weight per entry in files; directories keep weight 0 so they add nothing to progress.
     */
    private final double[] fileSizes;
    private final double totalSize;
    private final File archiveDir;
    private final File rootDir;
    private final WritableDatabaseService database;
    private final String name;
    private final String databaseName;
    private final String fileExtension;
    private final List<String> warnings = new ArrayList<String>();
    private final List<String> errors = new ArrayList<String>();
    private final VectorNtiArchiveImporter importer;

    /**
     * constructor
     * @param rootDir the Vector NTI Archive being imported
     * @param database the database the Vector NTI Archive is being imported into
     * @param archiveDirName the name of the subdirectory within the Vector NTI Archive that contains the files to
     *                       import
     * @param name the ultimate name of the files being imported
     * @param importer the VectorNtiImporter used to do the actual work
     * @param databaseName the name of the .vdb file in the Tables subdirectory of the Vector NTI Archive that contains
     *                     metadata linked to the files being imported
     * @param fileExtension the file extension of the files being imported
     * @throws DocumentImportException if an error occurs
     */
    ArchiveImport(File rootDir, WritableDatabaseService database, String archiveDirName, String name, VectorNtiArchiveImporter importer, String databaseName, String fileExtension) throws DocumentImportException {
        this.rootDir = rootDir;
        this.database = database;
        this.name = name;
        this.databaseName = databaseName;
        this.fileExtension = fileExtension;
        archiveDir = new File(rootDir, archiveDirName);
        this.importer = importer;
        // A missing or unreadable directory yields an empty list, giving a total size of 0 and
        // making importFiles a no-op.
        files = listArchiveFiles(archiveDir);        
        fileSizes = new double[files.size()];
        totalSize = computeTotalSize();
    }

    /**
     * @return ultimate name of the files being imported
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @return the total size of the input files to be imported (or to be built on importing)
     */
    private double computeTotalSize() {
        // Directories are skipped, so totalSize counts only regular file bytes, for example files
        // of 100 and 300 bytes give 400.
        double t = 0;
        for(int i=0; i<files.size(); i++) {
            if(!files.get(i).isDirectory()) {
                 long l = files.get(i).length();
                fileSizes[i] = l;
                t += l;
            }
        }
        return t;
    }

    /**
     * @return the total size of the input files to be imported (or to be built on importing)
     */
    @Override
    public double getTotalSize() {
        return totalSize;
    }

    /**
     * @return messages describing any non-fatal exceptional conditions that were encountered during the import
     */
    @Override
    public List<String> getWarnings() {
        return Collections.unmodifiableList(warnings);
    }

    /**
     * @return the nominal document types of the files being imported
     */
    @Override
    public List<String> getImporterFormats() {
        return importer.getSupportedFormats();
    }

    /**
     * @return messages describing any fatal exceptional conditions that were encountered during the import
     */
    @Override
    public List<String> getErrors() {
        return Collections.unmodifiableList(errors);
    }

    /**
     * Get the Vector NTI files file from a directory within a Vector NTI Archive
     * @param archiveDir the directory to list the files of
     * @return  the files, excluding Apple 'resource fork' files (which start with '._')
     */
    private static List<File> listArchiveFiles(File archiveDir) {
        File[] listFiles = archiveDir.listFiles();
        if(listFiles == null) {
            return Collections.emptyList();
        }
        List<File> toReturn = new ArrayList<File>();
        for (File file : listFiles) {
            // Skip Apple 'resource fork' files
            if (!file.getName().startsWith("._")) {
                toReturn.add(file);
            }
        }
        return toReturn;
    }

    /**
     * import the Vector NTI files from a directory within a Vector NTI Archive
     * @param progressListener A means of reporting progress to the user
     * @throws DocumentImportException if an error occurs
     */
    @Override
    public void importFiles(ProgressListener progressListener) throws DocumentImportException {
        // Nothing is imported when the directory is absent or every listed file is empty, which
        // also keeps the composite listener from being built with all-zero weights.
        if(!archiveDir.exists() || totalSize <= 0) {
            return;
        }
        // Progress is split 70% for importing the files and 30% for finishImport.
        final CompositeProgressListener builderProgress = new CompositeProgressListener(progressListener, new double[] {0.7, 0.3});
        builderProgress.beginSubtask();
        // Weights come from fileSizes, which include files without fileExtension; their subtasks
        // are never begun, so progress may not reach the end of this part.
        final CompositeProgressListener importProgress = new CompositeProgressListener(builderProgress, fileSizes);
        // The callback, and with it the .vdb table database, is created once and shared by every
        // file in this directory.
        DocumentFileImporter.ImportCallback callback = createCallback();
        for (File file : files) {
            // Only files ending in fileExtension are imported; the match is case sensitive.
            if (file.isDirectory() || !file.getName().endsWith(fileExtension)) {
                continue;
            }
            try {
                importFile(importProgress, callback, file);
            } catch (DocumentOperationException e) {
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                e.printStackTrace(printWriter);
                if(printWriter.checkError()) {
                    System.out.println("Failed to write exception stack trace.");
                }
                // A DocumentOperationException aborts the whole directory, with the stack trace
                // text appended to the message.
                throw new DocumentImportException(
                        "Error parsing file " + file + "." + e.getMessage() + " Location of error: " + stringWriter.toString(),
                        e);
            }
        }
        // Moves progress to the 30% share even if some file subtasks were skipped.
        builderProgress.beginSubtask();
        try {
            //do anything here needs to be finished before we can actually import a database
            finishImport(builderProgress);
        } catch (DocumentImportException e) {
            // A failure in finishImport is recorded as an error rather than thrown, so files
            // already imported stay imported.
            errors.add(e.getMessage());
        }
    }

    /**
     * import a Vector NTI Archive file
     * @param importProgress progress listener to report progress to
     * @param callback callback to use to update the database when a file is imported
     * @param file the file to import
     * @throws DocumentOperationException if an error occurs
     */
    private void importFile(CompositeProgressListener importProgress, DocumentFileImporter.ImportCallback callback, File file) throws DocumentOperationException {
        try {
            // Each imported file begins its own subtask, consuming one weight from fileSizes.
            importProgress.beginSubtask();
            importer.importFile(file, callback, importProgress);
        } catch (Exception e) {
            // Any exception from a single file becomes a warning and the loop goes on to the next
            // file.
            warnings.add(file.getName() + " - " + e.getMessage());
        }
    }

    /**
     * called once all files that are to be imported, have been. Does nothing by default
     * @param builderProgress the progress listener to report progress to
     * @throws DocumentImportException if an error occurs
     */
    @Override
    public void finishImport(ProgressListener builderProgress) throws DocumentImportException {
    }

    /**
     * Create a callback used to add documents to the database being imported into. This callback gets passed to the
     * importer used to do the actual work
     * @return a callback used to update the database each time a Vector NTI file has been imported
     * @throws DocumentImportException if an error occurs
     */
    @Override
    public DocumentFileImporter.ImportCallback createCallback() throws DocumentImportException {
        return new VntiDatabaseImportCallback(database, name, createDatabase());
    }

    /**
     * @return a table database - a parser of the database table (.vdb) file in the Tables subdirectory of the Vector
     * NTI Archive
     */
    TableDatabase createDatabase() {
        // The table file is expected at rootDir/Tables/databaseName.vdb.
        return new TableDatabase(new File(new File(rootDir, "Tables"), databaseName + ".vdb"));
    }
}
