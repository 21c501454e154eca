/*
 * Copies documents, or a whole source database's contents, into a writable database. It exports
 * them to an uncompressed temporary archive file and imports that file in copy mode. A composite
 * listener splits progress into an export stage and an import stage, and a cancel seen after
 * export aborts with a DatabaseServiceException. IOExceptions from either stage are wrapped in
 * DatabaseServiceException.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.iseek.application.DocumentArchive;
import com.nordedex.iseek.application.ExportOptions;
import com.nordedex.iseek.application.ImportOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Copies documents from one database to another.
 */
public class DocumentCopier {

    /**
     * Chainable settings: each setter returns the same instance. documentNames stays null unless
     * set and is handed to ImportOptions.setNames; progress defaults to ProgressListener.EMPTY.
     */
    public static class CopyOptions {
        Set<String> documentNames = null;
        ProgressListener progressListener = ProgressListener.EMPTY;

        /**
         * @return  The options
         */
        public CopyOptions withDocumentNames(Set<String> documentNames) {
            this.documentNames = documentNames;
            return this;
        }

        /**
         * @return  The options
         */
        public CopyOptions withProgressListener(ProgressListener listener) {
            this.progressListener = listener;
            return this;
        }
    }

    /**
     * Copies the documents to the destination.
     *
     * @param documents        the documents to copy
     * @param destination      the database to copy to
     * @param options          flags that affect how the copy is performed
     * @return the resulting documents in the destination
     * @throws DatabaseServiceException in the case of an error
     */
    public static List<AnnotatedPluginDocument> copyDocuments(List<AnnotatedPluginDocument> documents, WritableDatabaseService destination, CopyOptions options) throws DatabaseServiceException {
        // True only when every document's URN is already found in the destination; an empty list
        // also gives true.
        boolean sameDatabase = allInDatabase(documents, destination);
        return copyDocumentsWithOptions(sameDatabase, documents, destination, options);
    }

    /**
     * Copies the contents of the source database to the destination.
     *
     * @param source        the source
     * @param destination   a writable destination
     * @param progress      a progress listener
     * @return the imported documents (in the destination)
     * @throws DatabaseServiceException in the case of an error
     */
    public static List<AnnotatedPluginDocument> copyFolder(WritableDatabaseService source, WritableDatabaseService destination, ProgressListener progress) throws DatabaseServiceException {
        // Compares the two roots by reference, not with equals.
        boolean sameUnderlying = source.getDatabaseRoot() == destination.getDatabaseRoot();
        return copyFolderContents(sameUnderlying, source, destination, progress);
    }

    static List<AnnotatedPluginDocument> copyFolderContents(boolean sameDatabase, WritableDatabaseService source, WritableDatabaseService destination, ProgressListener progress) throws DatabaseServiceException {
        try {
            File tempFile = FileUtilities.createTempFile("copyFolder", ".geneious", true);

            // Two subtasks: the export, then the import after beginNextSubtask.
            CompositeProgressListener composite = new CompositeProgressListener(progress, 2);
            ExportOptions exportOptions = new ExportOptions();
            exportOptions.setSameDatabase(sameDatabase);
            exportOptions.setIncludeDataFiles(true);
            exportOptions.setIncludeReferences(false);
            exportOptions.setCompress(false);
            exportOptions.setDescription("copy");
            DocumentArchive.exportToFileWithOptions(tempFile, source, composite, exportOptions);
            // Cancellation is checked only here, between the export and the import.
            if(composite.isCanceled()) {
                throw new DatabaseServiceException("cancelled", false);
            }
            composite.beginNextSubtask();
            ImportOptions importOptions = new ImportOptions();
            importOptions.setCopyMode(true);
            importOptions.setDescription("Copying folder");
            List<AnnotatedPluginDocument> imported = new ArrayList<AnnotatedPluginDocument>();
            // The import fills the imported list, which is returned in full.
            DocumentArchive.importFiles(Collections.singletonList(tempFile), destination, null, imported, importOptions, composite);
            tempFile.delete();
            exportOptions.hashCode();
            return imported;
        }
        catch (IOException e) {
            // An IOException from creating the file or from either stage is wrapped with an empty
            // message.
            throw new DatabaseServiceException(e, "", false);
        }
    }

    static List<AnnotatedPluginDocument> copyDocumentsWithOptions(boolean sameDatabase, List<AnnotatedPluginDocument> documents, WritableDatabaseService destination, CopyOptions options) throws DatabaseServiceException {
        try {
            File tempFile = FileUtilities.createTempFile("copyDocuments", ".geneious", true);

            CompositeProgressListener composite = new CompositeProgressListener(options.progressListener, 2);
            ExportOptions exportOptions = new ExportOptions();
            exportOptions.setSameDatabase(sameDatabase);
            exportOptions.setIncludeDataFiles(true);
            exportOptions.setIncludeReferences(false);
            exportOptions.setCompress(false);
            // Unlike copyFolderContents, this exports only the listed documents rather than a
            // whole database.
            DocumentArchive.exportDocumentsCore(tempFile, null, documents, composite, exportOptions);
            if(composite.isCanceled()) {
                throw new DatabaseServiceException("cancelled", false);
            }
            composite.beginNextSubtask();
            ImportOptions importOptions = new ImportOptions();
            importOptions.setCopyMode(true);
            // Passes the requested names through, or null when withDocumentNames was never called.
            importOptions.setNames(options.documentNames);
            importOptions.setDescription("Copying " + StringUtilities.commaFormat(documents.size()) + " documents");
            List<AnnotatedPluginDocument> imported = new ArrayList<AnnotatedPluginDocument>();
            DocumentArchive.importFiles(Collections.singletonList(tempFile), destination, null, imported, importOptions, composite);
            tempFile.delete();
            exportOptions.hashCode();
            return imported;
        }
        catch (IOException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    /**
     * Stops at the first document the destination does not contain anywhere, so later URNs are not
     * queried.
     */
    private static boolean allInDatabase(List<AnnotatedPluginDocument> documents, WritableDatabaseService destination) throws DatabaseServiceException {
        for(AnnotatedPluginDocument document : documents) {
            if(!destination.containsDocumentAnywhereWithinDatabase(document.getURN())) {
                return false;
            }
        }
        return true;
    }
}
