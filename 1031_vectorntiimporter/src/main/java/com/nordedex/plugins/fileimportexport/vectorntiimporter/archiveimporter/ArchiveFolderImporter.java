/*
 * Imports every file with a given suffix from one subfolder of an archive into a child database
 * service, filing each document under a group child when a table lists its name. The constructor
 * measures the folder's files once so that importFolder can weight progress by size. importFolder
 * loads the group table, runs the archive importer over each matching file and then calls the
 * finishImport hook. Documents come back through the callback from createCallback into
 * addToService, which creates the output service on the first document and reuses it. Per-file
 * failures are collected rather than thrown, for callers to read through getFailures.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtils;

class ArchiveFolderImporter {

    private final File folder;
    /**
     * Created by addToService on the first document, so an import that yields no documents adds no
     * service.
     */
    private WritableDatabaseService outputService = null;
    private final VectorNtiArchiveImporter importer;
    /**
     * One weight per entry from listFiles, in that order; directories stay 0 and add nothing to
     * the progress total.
     */
    private final double[] fileSizes;
    private final double totalSize;
    private final String archivePath;
    private final WritableDatabaseService database;
    private final String serviceName;
    private final String tableName;
    private final String fileSuffix;
    /**
     * Group name to the document names it holds; null until importFolder reads the table, so
     * findGroupForName needs importFolder to run first.
     */
    private Map<String, List<String>> groupsByName;

    private final List<String> failures = new ArrayList<String>();

    ArchiveFolderImporter(String archivePath, WritableDatabaseService database, String folderSuffix, String serviceName,
                          VectorNtiArchiveImporter importer, String tableName, String fileSuffix)
            throws DocumentOperationException {
        this.archivePath = archivePath;
        this.database = database;
        this.serviceName = serviceName;
        this.tableName = tableName;
        this.fileSuffix = fileSuffix;
        this.folder = resolveFile(archivePath, folderSuffix);

        this.importer = importer;

        // listFiles gives null when the folder is missing or not a directory; the empty array then
        // yields a zero total, which makes importFolder return at once.
        File[] files = folder.listFiles();
        if (files == null) {
            files = new File[0];
        }
        fileSizes = new double[files.length];
        totalSize = measureFiles(files);
    }

    String getServiceName() {
        return serviceName;
    }

    /**
     * Example: a 100-byte file, a subfolder and a 300-byte file give weights 100, 0, 300 and a
     * total of 400.
     */
    private double measureFiles(final File[] files) {
        double sizeSoFar = 0;
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isDirectory()) {
                long size = files[i].length();
                fileSizes[i] = size;
                sizeSoFar += size;
            }
        }
        return sizeSoFar;
    }

    double getTotalSize() {
        return totalSize;
    }

    List<String> getFailures() {
        return failures;
    }

    /**
     * A missing or unreadable table, or any parse failure, gives an empty map, so every document
     * lands directly in the output service.
     */
    private Map<String, List<String>> readGroups() {
        File tablesFolder = new File(archivePath, "Tables");
        File table = new File(tablesFolder, tableName + ".vdb");
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(table));
            RecordMapReader recordMapReader = new RecordMapReader(reader);
            return recordMapReader.readValues();
        } catch (Exception e) {
            return Collections.emptyMap();
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
    }

    void importFolder(ProgressListener listener) throws DocumentOperationException {
        File targetFolder = folder;
        // Nothing to import when the folder is absent or holds only empty files or subfolders;
        // finishImport is not called then.
        if (!targetFolder.exists() || totalSize <= 0.0D) {
            return;
        }
        this.groupsByName = readGroups();
        CompositeProgressListener folderListener = new CompositeProgressListener(listener, fileSizes);
        DocumentFileImporter.ImportCallback callback = createCallback();
        for (File file : folder.listFiles()) {
            if (!file.isDirectory() && file.getName().endsWith(fileSuffix)) {
                try {
                    importFile(folderListener, callback, file);
                } catch (DocumentOperationException e) {
                    StringWriter writer = new StringWriter();
                    e.printStackTrace(new PrintWriter(writer));
                    String message = "Error parsing file " + file + "." + e.getMessage() + " Location of error: "
                            + writer.toString();
                    throw new DocumentOperationException(message, e);
                }
            }
        }
        finishImport();
    }

    /**
     * Any exception, including a RuntimeException raised from addToService, is recorded as
     * "fileName - message" and the loop moves on to the next file.
     */
    private void importFile(CompositeProgressListener folderListener, DocumentFileImporter.ImportCallback callback,
                            File file) throws DocumentOperationException {
        try {
            folderListener.beginSubtask();
            importer.importDocuments(file, callback, folderListener);
        } catch (Exception e) {
            failures.add(file.getName() + " - " + e.getMessage());
        }
    }

    protected void finishImport() throws DocumentOperationException {}

    /**
     * Only annotated documents are accepted; the plain PluginDocument form throws
     * UnsupportedOperationException. Each accepted document is stored and returned unchanged.
     */
    protected DocumentFileImporter.ImportCallback createCallback() {
        return new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                throw new UnsupportedOperationException();
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                addToService(document);
                return document;
            }
        };
    }

    /**
     * Checked database exceptions are rethrown as RuntimeException because the callback's
     * addDocument cannot declare them.
     */
    private void addToService(AnnotatedPluginDocument document) {
        try {
            if (this.outputService == null) {
                this.outputService = getOrCreateService(this.database, this.serviceName);
            }

            // A name listed in the table goes to a child service named after its group under the
            // output service; an unlisted name goes to the output service itself.
            String groupName = findGroupForName(document.getName());
            if (groupName == null) {
                this.outputService.addDocumentCopy(document, ProgressListener.EMPTY);
            } else {
                WritableDatabaseService groupService = getOrCreateService(this.outputService, groupName);
                groupService.addDocumentCopy(document, ProgressListener.EMPTY);
            }
        } catch (DatabaseServiceException e) {
            throw new RuntimeException(e);
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }
    }

    File resolveFile(final String archivePath2, final String folderSuffix) {
        return new File(archivePath2, folderSuffix);
    }

    /**
     * Reusing an existing child means every document of one group shares a single child service.
     */
    WritableDatabaseService getOrCreateService(WritableDatabaseService parentService, String serviceName)
            throws DocumentOperationException {
        WritableDatabaseService groupService = parentService.getChildService(serviceName);
        if (groupService != null) {
            return groupService;
        }
        return VectorNtiUtils.createChildService(parentService, serviceName);
    }

    /**
     * The first group in the map's iteration order whose list holds the exact name wins; null when
     * none matches.
     */
    protected String findGroupForName(String name) {
        for (Map.Entry<String, List<String>> group : this.groupsByName.entrySet()) {
            if (group.getValue().contains(name)) {
                return group.getKey();
            }
        }
        return null;
    }
}
