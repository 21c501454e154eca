/*
 * Opens the index directory under the archive root, lists its entries without any whose names
 * start with "._", and records each regular file's size in bytes so that progress is weighted by
 * file size. importFiles then passes each non-directory entry with the configured extension to the
 * archive importer, together with one callback shared by all of them. A failure in one entry is
 * added to fileErrors and the loop goes on. After the loop, afterImport runs on the last 30% of
 * the progress, and any DocumentOperationException it throws goes into importErrors. Subclasses
 * change the behaviour by overriding createImportCallback and afterImport, and read the error
 * lists once importFiles has returned.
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

@SuppressWarnings({"AssignmentToCollectionOrArrayFieldFromParameter"})
class ArchiveImporterBase {

    // The directory whose children are the entries; if it is missing or is not a directory, the
    // entry list is empty.
    private final File indexFile;
    private final List<File> entryFiles;
    private final VectorNtiArchiveImporter archiveImporter;

    // Has the same indexes as entryFiles: the byte length of each regular file and 0 for each
    // directory, used as subtask weights for the per-file progress listener.
    private final double[] fileSizes;
    // If this is zero, importFiles returns at once and does not run afterImport either.
    private final double totalSize;
    private final String rootDirectory;
    private final WritableDatabaseService database;
    private final String displayName;
    private final String tableName;
    private final String fileExtension;
    // Gets one "name - message" line for each entry whose import threw; the list itself is
    // returned to callers, not a copy.
    private final List<String> fileErrors = new ArrayList<String>();
    private final List<String> importErrors = new ArrayList<String>();

    // The order matters: indexFile must be resolved before its entries are listed, and fileSizes
    // must be allocated before computeTotalSize fills it.
    ArchiveImporterBase(String rootDirectory, WritableDatabaseService database, String indexFileName, String displayName, VectorNtiArchiveImporter archiveImporter, String tableName, String fileExtension) throws DocumentOperationException {
        this.rootDirectory = rootDirectory;
        this.database = database;
        this.displayName = displayName;
        this.tableName = tableName;
        this.fileExtension = fileExtension;
        indexFile = resolveFile(rootDirectory, indexFileName);
        this.archiveImporter = archiveImporter;
        entryFiles = listEntryFiles(indexFile);
        fileSizes = new double[entryFiles.size()];
        totalSize = computeTotalSize();
    }


    String getDisplayName() {
        return displayName;
    }

    // Sizes include files that importFiles will later skip for their extension; for example,
    // entries of 100 bytes, a directory and 300 bytes give fileSizes [100, 0, 300] and a total of
    // 400.
    private double computeTotalSize() {
        double total = 0;
        for(int i=0; i < entryFiles.size(); i++) {
            if (!entryFiles.get(i).isDirectory()) {
                long length = entryFiles.get(i).length();
                fileSizes[i] = length;
                total += length;
            }
        }
        return total;
    }

    double getTotalSize() {
        return totalSize;
    }

    List<String> getFileErrors() {
        return fileErrors;
    }

    List<String> getImportErrors() {
        return importErrors;
    }

    // File.listFiles returns null when the path is not a directory or cannot be read, so that case
    // gives an empty list; the entries keep whatever order listFiles returns them in.
    private static List<File> listEntryFiles(File indexFile) {
        File[] files = indexFile.listFiles();
        if (files == null) {
            return Collections.emptyList();
        }

        List<File> filteredFiles = new ArrayList<File>();
        for(File file : files) {
            if(!file.getName().startsWith("._")) {
                filteredFiles.add(file);
            }
        }
        return filteredFiles;
    }


    void importFiles(ProgressListener progressListener) throws DocumentOperationException {
        // Returns quietly on a missing directory or an archive with no bytes, so no error is
        // recorded.
        if (!indexFile.exists() || totalSize <= 0) {
            return;
        }
        // Gives 70% of the progress to reading files and 30% to afterImport.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 0.7, 0.3);
        compositeProgress.beginSubtask();

        // The weights come from fileSizes, so with sizes [100, 0, 300] the two files take 25% and
        // 75% of the file portion.
        CompositeProgressListener filesImportProgress = new CompositeProgressListener(compositeProgress, fileSizes);
        // Created once and shared by every file, which lets a subclass collect the output of all
        // entries before writing anything.
        DocumentFileImporter.ImportCallback importCallback = createImportCallback();
        for (File entryFile : entryFiles) {
            if (!entryFile.isDirectory() && entryFile.getName().endsWith(fileExtension)) {
                try {
                    importFile(filesImportProgress, importCallback, entryFile);
                } catch (DocumentOperationException e) {
                    StringWriter w = new StringWriter();
                    PrintWriter writer = new PrintWriter(w);
                    e.printStackTrace(writer);
                    // The rethrown message holds the entry path, the original message and the full
                    // stack trace text.
                    throw new DocumentOperationException("Error parsing file " + entryFile + "." + e.getMessage() + " Location of error: " + w.toString(), e);
                }
            }
        }
        // Moves on to the 30% subtask that afterImport reports to.
        compositeProgress.beginSubtask();
        try {
            afterImport(compositeProgress);
        } catch (DocumentOperationException e) {
            // Recording this instead of throwing keeps the documents already written by the file
            // loop.
            importErrors.add(e.getMessage());
        }

    }

    private void importFile(CompositeProgressListener filesImportProgress, DocumentFileImporter.ImportCallback importCallback, File entryFile) throws DocumentOperationException {
        try {
            // Each call moves the weighted listener on to the next weight in order.
            filesImportProgress.beginSubtask();
            archiveImporter.importArchiveFile(entryFile, importCallback, filesImportProgress);
        } catch (Exception e) {
            // Any exception from a single entry is caught here, so one bad file does not stop the
            // rest.
            fileErrors.add(entryFile.getName() + " - " + e.getMessage());
        }
    }

    /**
     * Called after all entry files have been imported.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    protected void afterImport(ProgressListener compositeProgress) throws DocumentOperationException {
        //do nothing
    }

    protected DocumentFileImporter.ImportCallback createImportCallback() throws DocumentOperationException {
        // The returned callback writes documents to the database under displayName and uses a
        // fresh table index read from disk.
        return new VntiDatabaseImportCallback(database, displayName, createTableIndex());
    }

    KeyValueIndex createTableIndex() {
        // Builds the path root/Tables/<tableName>.vdb, for example Tables/ESList.vdb; each call
        // reads the file again.
        return new KeyValueIndex(new File(new File(rootDirectory, "Tables"), tableName + ".vdb"));
    }

    File resolveFile(String rootDirectory, String fileName) {
        // Resolves fileName relative to the root directory; the constructor calls it to locate the
        // index directory.
        return new File(rootDirectory, fileName);
    }
}
