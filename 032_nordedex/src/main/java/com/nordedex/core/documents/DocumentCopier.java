/*
 * Copies documents or a whole folder into a writable database by exporting them to a temporary
 * .geneious file and importing that file back in copy mode, then returns the documents the import
 * created. copyDocuments and copyFolder each work out whether source and destination share a
 * database and pass that flag to the matching export-import method. That method runs the export
 * and the import as two subtasks of one progress listener and stops between them if the listener
 * is cancelled.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.iseek.application.ExportOptions;
import com.nordedex.iseek.application.ImportOptions;
import com.nordedex.iseek.application.LocalDatabaseExporterImporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class DocumentCopier {


    /**
     * Fluent settings for copyDocuments: names stays null unless set and is handed unchanged to
     * the import options, and the listener defaults to ProgressListener.EMPTY.
     */
    public static class CopyOptions {
        Set<String> names = null;
        ProgressListener progressListener = ProgressListener.EMPTY;

        public CopyOptions setNames(Set<String> names) {
            this.names = names;
            return this;
        }

        public CopyOptions setProgressListener(ProgressListener progressListener) {
            this.progressListener = progressListener;
            return this;
        }
    }

    /**
     * @param sourceDocuments The document to copy
     * @param destination The place to copy to
     * @param options Options for how the copy will be performed, and details of copied documents.
     */
    public static List<AnnotatedPluginDocument> copyDocuments(List<AnnotatedPluginDocument> sourceDocuments, WritableDatabaseService destination, CopyOptions options) throws DatabaseServiceException {
        // The same-database flag is true only when every source document, after following aliases,
        // is already somewhere in the destination database, so an empty list counts as
        // same-database.
        return exportImportDocuments(containsAllDocuments(sourceDocuments, destination), sourceDocuments, destination, options);
    }

    /**
     * Copies the contents of the source folder into the destination folder
     *
     * @param source the source folder
     * @param destination the folder to copy into
     * @param progressListener for updating and canceling progress
     * @throws DatabaseServiceException
     */
    public static List<AnnotatedPluginDocument> copyFolder(WritableDatabaseService source, WritableDatabaseService destination, final ProgressListener progressListener) throws DatabaseServiceException {
        // Roots are compared by reference, so two services count as the same database only when
        // they return the identical root object.
        boolean sameDatabase = source.getDatabaseRoot() == destination.getDatabaseRoot();
        return exportImportFolder(sameDatabase, source, destination, progressListener);
    }

    /**
     * Exports the source folder to a temporary file and imports that file into the destination.
     *
     * @param source
     * @param destination
     * @param progressListener for updating and canceling progress
     * @return
     * @throws DatabaseServiceException
     */
    static List<AnnotatedPluginDocument> exportImportFolder(boolean sameDatabase, WritableDatabaseService source, WritableDatabaseService destination, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            File tempFile = FileUtilities.createTempFile("copyFolder", ".geneious", true);

            // Splits the caller's progress into two subtasks: the export runs as the first, and
            // beginNextSubtask moves on to the import.
            CompositeProgressListener imagination = new CompositeProgressListener(progressListener, 2); // 2 tasks

            ExportOptions exportOptions = new ExportOptions();
            exportOptions.setSameDatabase(sameDatabase);
            exportOptions.setIncludeDataFiles(true);
            exportOptions.setIncludeReferences(false);
            exportOptions.setDescription("copy");
            LocalDatabaseExporterImporter.exportLocalDatabaseWithListener(tempFile, source, imagination, exportOptions);

            // Cancellation is checked only between the two phases, and throwing here skips the
            // import entirely.
            if(imagination.isCanceled()) {
                throw new DatabaseServiceException("cancelled", false);
            }

            imagination.beginNextSubtask();
            ImportOptions importOptions = new ImportOptions();
            importOptions.setCopyMode(true);
            importOptions.setDescription("Copying folder");
            List<AnnotatedPluginDocument> importedDocs = new ArrayList<AnnotatedPluginDocument>();
            // importFile fills importedDocs with the documents it creates, and that list is what
            // the method returns.
            LocalDatabaseExporterImporter.importFile(tempFile, destination, null, importedDocs, importOptions, imagination);
            tempFile.delete();
            exportOptions.hashCode();
            return importedDocs;

        } catch (IOException e) {
            // I/O failures, including failure to create the temp file, are rethrown wrapped in
            // DatabaseServiceException so callers deal with a single exception type.
            throw new DatabaseServiceException(e, "", false);
        }
    }

    static List<AnnotatedPluginDocument> exportImportDocuments(boolean sameDatabase, List<AnnotatedPluginDocument> documents, WritableDatabaseService destination, CopyOptions options) throws DatabaseServiceException {
        try {
            // before times the whole copy, while ms and ms2 time each phase; a phase is logged if
            // it takes over 500 ms, and the total is logged if it takes over 1000 ms.
            final long before = ActivityLog.currentTime();
            File tempFile = FileUtilities.createTempFile("copyDocuments", ".geneious", true);

            CompositeProgressListener imagination = new CompositeProgressListener(options.progressListener, 2); // 2 tasks

            ExportOptions exportOptions = new ExportOptions();
            exportOptions.setSameDatabase(sameDatabase);
            exportOptions.setIncludeDataFiles(true);
            exportOptions.setIncludeReferences(false);

            long ms = ActivityLog.currentTime();
            LocalDatabaseExporterImporter.exportDocumentsWithOptions(tempFile,
                    null, documents, imagination, exportOptions);
            ActivityLog.logIfSlow(ms, 500, "exporting for copy-paste");

            if(imagination.isCanceled()) {
                throw new DatabaseServiceException("cancelled", false);
            }
            // A zero-length temp file means nothing could be exported, so the copy fails here
            // instead of importing an empty file.
            if(tempFile.length() <= 0) {
                throw new DatabaseServiceException("Failed to copy document(s) because they could not be exported to Geneious format", false);
            }

            imagination.beginNextSubtask();
            ImportOptions importOptions = new ImportOptions();
            importOptions.setCopyMode(true);
            // The caller's names set goes straight to the import and is null when setNames was
            // never called.
            importOptions.setNames(options.names);
            importOptions.setDescription("Copying " + StringUtilities.commaFormat(documents.size()) + " documents");
            List<AnnotatedPluginDocument> importedDocs = new ArrayList<AnnotatedPluginDocument>();
            Long ms2 = ActivityLog.currentTime();
            LocalDatabaseExporterImporter.importFile(tempFile, destination, null, importedDocs, importOptions, imagination);
            ActivityLog.logIfSlow(ms2, 500, "importing for copy-paste");

            tempFile.delete();
            exportOptions.hashCode();

            ActivityLog.logIfSlow(before, 1000, "exporting & importing when copy-pasting");

            return importedDocs;

        } catch (IOException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    /**
     * Returns false at the first document whose alias target URN is not found anywhere in the
     * destination database; following aliases makes an alias count as the document it points to.
     */
    private static boolean containsAllDocuments(List<AnnotatedPluginDocument> sourceDocuments, WritableDatabaseService destination) throws DatabaseServiceException {
        for (AnnotatedPluginDocument document : sourceDocuments) {
            AnnotatedPluginDocument referencedDoc = AliasDocument.followAlias(document);
            if(!destination.containsDocumentAnywhereWithinDatabase(referencedDoc.getURN())) {
                return false;
            }
        }
        return true;
    }


}
