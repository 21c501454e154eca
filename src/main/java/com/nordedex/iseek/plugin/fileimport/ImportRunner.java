/*
 * Imports a set of files grouped by importer and gathers the resulting documents into one
 * CollectedDocuments. Any failures are turned into a single thrown DocumentImportException at the
 * end. importDocuments walks each importer's associations in turn, using one
 * DocumentAggregatingImportCallback per importer group, and calls collectResults after each file
 * and once more when the group ends. Database errors, per-file import errors and files that
 * yielded no documents are recorded during the loop and reported only afterwards. Cancellation, by
 * contrast, aborts at once.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.iseek.application.InternalDocumentFileImporter;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.google.common.collect.ListMultimap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jebl.util.CompositeProgressListener;

import unnamed.Log;

class ImportRunner {

    /**
     * Imports each fileImporter / file pair and saves the imported documents.
     * @param databaseService Used to save the imported documents
     * @param actionWhenInvalid Passed on to the callback that aggregates imported documents
     * @param callback The callback to use for documents that are actually imported
     * @param associationsToImport fileImporter / file pairs to import
     * @param listener Progress listener, one subtask per file
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentImportException
     */
    static DocumentAggregatingImportCallback.CollectedDocuments importDocuments(WritableDatabaseService databaseService, DocumentAggregatingImportCallback.CreateSequenceListAction actionWhenInvalid, DocumentFileImporter.ImportCallback callback,
                                                                               ListMultimap<DocumentFileImporter, ImportAssociation> associationsToImport, CompositeProgressListener listener) throws DocumentImportException {

        // Only the latest database failure is kept. Once set, every later file breaks out at its
        // first iteration, though each group's final collectResults below still runs.
        DatabaseServiceException dbException = null;
        List<ImportFailure> failures = new ArrayList<ImportFailure>();
        List<File> unimportableFiles = new ArrayList<File>();

        DocumentAggregatingImportCallback.CollectedDocuments result = new DocumentAggregatingImportCallback.CollectedDocuments();
        for (Collection<ImportAssociation> group : associationsToImport.asMap().values()) {
            // ListMultimap.asMap exposes each importer's values as a List, which is why this cast
            // holds and why associations can be read by index.
            List<ImportAssociation> associations = (List<ImportAssociation>) group;
            // A fresh aggregating callback per importer group keeps its state, such as the
            // sequence count read below, separate from other groups.
            DocumentAggregatingImportCallback importCallback = new DocumentAggregatingImportCallback(callback, databaseService, new SequenceDocumentImporter(null), actionWhenInvalid);
            for (int i = 0; i < associations.size(); i++) {
                // The subtask is begun before the break check, so the listener still advances for
                // files skipped after a database failure.
                listener.beginSubtask();
                if (dbException != null) {
                    break;
                }
                ImportAssociation r = associations.get(i);
                File thisFile = r.file;
                int documentsImportedFromThisFile = 0;
                boolean canceled = false;

                DocumentFileImporter thisFileImporter = r.importer;
                // Internal importers bypass the aggregating callback and add straight into
                // result.documents, so their yield is measured as the change in result's document
                // count.
                if(thisFileImporter instanceof InternalDocumentFileImporter) {
                    assert r.files.size() == 1;
                    InternalDocumentFileImporter internalImporter = (InternalDocumentFileImporter) thisFileImporter;
                    List<File> files = new ArrayList<File>();
                    files.add(thisFile);
                    int startCount = result.getDocumentCount();
                    internalImporter.importDocuments(files, databaseService, callback, result.documents, listener);
                    documentsImportedFromThisFile = result.getDocumentCount() - startCount;
                }
                else {
                    try {
                        int sequencesBeforeCount = importCallback.getSequenceCount();
                        long startingTime = Log.currentTime();
                        DocumentAggregatingImportCallback.CollectedDocuments importResult = importCallback.importFiles(thisFileImporter, thisFile, r.files, listener);
                        Log.logElapsed(startingTime, 1000L, "Import part 1");
                        result.merge(importResult);
                        documentsImportedFromThisFile += importResult.getDocumentCount();
                        // Sequences the callback now holds also count toward this file's yield,
                        // taken as the change in its sequence count: 5 before and 8 after adds 3.
                        documentsImportedFromThisFile += importCallback.getSequenceCount() - sequencesBeforeCount;
                        boolean hasMoreFiles = i < associations.size() - 1;
                        startingTime = Log.currentTime();
                        // hasMoreFiles tells collectResults whether more files of this group
                        // follow; the importer is passed as null when there is only one importer
                        // group.
                        result.addDocuments(importCallback.collectResults(hasMoreFiles, associationsToImport.asMap().size() == 1 ? null : thisFileImporter));
                        Log.logElapsed(startingTime, 1000L, "Import part 2");
                        canceled = importCallback.isCanceled();
                    } catch (DatabaseServiceException e) {
                        dbException = e;
                    } catch (DocumentImportException.Canceled e) {
                        //don't add to failedGroups
                        canceled = true;
                    } catch (DocumentImportException e) {
                        // This file's count stays zero, so its files are also added to
                        // unimportableFiles below.
                        failures.add(new ImportFailure(thisFile, thisFileImporter, e));
                    }
                }

                // Cancellation from the callback, a Canceled exception or the listener stops the
                // whole import immediately instead of being recorded.
                if (canceled || listener.isCanceled()) {
                    throw new DocumentImportException.Canceled();
                }
                if (documentsImportedFromThisFile == 0) {
                    // All files of the association are recorded, not only its primary file.
                    unimportableFiles.addAll(r.files);
                }
            }
            try {
                // Flushes whatever the group's callback still holds, with no more files to follow.
                result.addDocuments(importCallback.collectResults(false, null));
            } catch (DatabaseServiceException e) {
                dbException = e;
            }
        }
        // A database failure is reported before the per-file failures and the unimportable-file
        // message are considered.
        if (dbException != null) {
            throw new DocumentImportException("Import failed to save document: " + dbException.getMessage(), dbException);
        }
        ImportFailure.throwCombined(failures);

        if (unimportableFiles.size() > 0) {
            throw new DocumentImportException(buildFailureMessage(unimportableFiles));
        }

        return result;
    }

    /**
     * Names are listed only for 10 files or fewer; with 12 failed files the message holds just the
     * count and the closing hint.
     */
    private static String buildFailureMessage(List<File> failedFiles) {
        String message = "No documents were imported succesfully from " + failedFiles.size() + " file(s):\n";

        if (failedFiles.size() < 11) {
            for (File file : failedFiles) {
                message += "\n" + file.getName();
            }
        }
        return message + "\n\n The file type(s) may not be supported.";
    }

}
