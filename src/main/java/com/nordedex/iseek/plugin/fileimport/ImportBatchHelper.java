/*
 * Imports a batch of files into a writable database, one importer at a time, and returns the
 * collected documents. Each importer's files are sorted by path and imported in turn through one
 * shared DocumentAggregatingImportCallback, which may hold sequences back for a later file.
 * Options are built once per importer and may be confirmed in a dialog. When those options carry
 * paired-read settings that cannot be applied directly, each file's result is staged in a hidden
 * folder, paired by a document operation, and copied into the database. Failures are gathered
 * across all importers and thrown at the end, but cancellation or low disk space stops the batch
 * at once.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.fileimportexport.SetPairedReadOptionsDuringImport;
import com.nordedex.fileimportexport.SourceFileInfo;
import com.nordedex.fileimportexport.UniqueDocumentsConsumer;
import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.iseek.application.InternalDocumentFileImporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DatabaseFolderImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.DataLocation;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Static helper with no instances; its only shared state is the set of temporary pairing folder
 * IDs.
 */
class ImportBatchHelper {
    /**
     * Unique IDs of temporary pairing folders already emptied in this JVM. All access synchronizes
     * on the set, so each folder is cleared only once, when it is first used.
     */
    private static final Set<String> pairedTempFolderIds = new HashSet<String>();
    /**
     * Imports the files to the specified database
     */
    static DocumentAggregatingImportCallback.CollectedDocuments importDocuments(
            WritableDatabaseService database,
            SequenceListBuilder.CreateSequenceListAction createSequenceListAction,
            ImportUtilities.ImportDocumentType importDocumentType,
            SequenceDocument.Alphabet alphabet, boolean importIndividualExonAnnotations,
            DocumentFileImporter.ImportCallback user,
            ListMultimap<DocumentFileImporter, ImportInfoLogger> importerFiles,
            boolean enablePairedReads,
            CompositeProgressListener progress,
            DocumentAggregatingImportCallback.CollectedDocuments importedDocuments) throws DocumentImportException {
        // for each importer, import its files in path order
        boolean askUserForOptions = createSequenceListAction == SequenceListBuilder.CreateSequenceListAction.AskUser;
        // Once this is set, the file loop of every remaining importer breaks on its first pass,
        // and the error is thrown after all importers have been visited.
        DatabaseServiceException databaseServiceException = null;
        List<
                ImportFailure> importFailures = new ArrayList<ImportFailure>();
        List<File> unimportedFiles = new ArrayList<File>();
        // Groups the multimap by importer. The lists are views backed by importerFiles, so the
        // sort below also changes the order that importerFiles.get returns.
        Map<DocumentFileImporter, List<ImportInfoLogger>> filesByImporter = Multimaps.asMap(importerFiles);
        // Options are cached under the grouping importer, not under importerToUse, so the user is
        // asked at most once per importer even when a fresh FASTA importer is made for each file.
        Map<DocumentFileImporter, Options> optionsByImporter = new HashMap<DocumentFileImporter, Options>();

        for (Map.Entry<DocumentFileImporter, List<ImportInfoLogger>> importerEntryPair : filesByImporter.entrySet()) {
            DocumentFileImporter importer = importerEntryPair.getKey();

            List<ImportInfoLogger> importedFiles = importerEntryPair.getValue();
            SequenceListBuilder.CreateSequenceListAction thisCreateSequenceListAction = createSequenceListAction;
            // Null when this operation is not available; canPair is then false and no pairing is
            // done.
            DocumentOperation pairPlugin = PluginUtilities.getDocumentOperation("com.nordedex.plugins.groupSequences.SetPairedReadsOperation");
            List<AnnotatedPluginDocument> createdTempDocs = new ArrayList<AnnotatedPluginDocument>();
            WritableDatabaseService tempPairedDatabase = null;

            // Case-insensitive path order fixes which files become neighbours, and cross-file
            // pairing joins neighbours two at a time. For example, reads_1.fq sorts just before
            // reads_2.fq.
            importedFiles.sort((o1, o2) -> o1.primaryFile.getPath().compareToIgnoreCase(o2.primaryFile.getPath()));

            // State that carries from file to file within one importer: the callback is created
            // lazily and reused, and pairStorage holds the first half of a cross-file pair until
            // the next file arrives.
            DocumentAggregatingImportCallback importNext = null;
            AnnotatedPluginDocument pairStorage = null;
            SetPairedReadOptionsDuringImport pairImportOptions = null;
            boolean paired = false;
            for (int i = 0; i < importedFiles.size(); i++) {
                progress.beginSubtask();
                if (databaseServiceException != null) {
                    break;
                }
                ImportInfoLogger importInfoLogger = importedFiles.get(i);
                importInfoLogger.logImportInfo();

                final File primaryFile = importInfoLogger.primaryFile;
                int importedCount = 0;
                boolean cancelled = false;
                DocumentFileImporter importerToUse = importInfoLogger.importer;
                // An explicit alphabet always wins. Otherwise the extension decides, ignoring
                // case: "x.NT" gives nucleotide and "x.aa" gives protein. Any other name keeps the
                // existing importer's alphabet and only swaps in the requested document type.
                if(importerToUse instanceof FastaImporter) {
                    FastaImporter fastaImporter = (FastaImporter) importerToUse;
                    if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
                        importerToUse = new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, importDocumentType);
                    } else if(alphabet == SequenceDocument.Alphabet.PROTEIN) {
                        importerToUse = new FastaImporter(SequenceDocument.Alphabet.PROTEIN, importDocumentType);
                    } else {
                        if(primaryFile.getName().toLowerCase().endsWith(".nt")) {
                            importerToUse = new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, importDocumentType);
                        } else if(primaryFile.getName().toLowerCase().endsWith(".aa")) {
                            importerToUse = new FastaImporter(SequenceDocument.Alphabet.PROTEIN, importDocumentType);
                        } else {
                            importerToUse = fastaImporter.withImportDocumentType(importDocumentType);
                        }
                    }
                }

                // Internal importers add straight into importedDocuments, so their count is how
                // much that collection grew.
                if (importerToUse instanceof InternalDocumentFileImporter) {
                    InternalDocumentFileImporter internalImporter = (InternalDocumentFileImporter) importerToUse;
                    assert importInfoLogger.files.size() == 1;
                    int before = importedDocuments.size();
                    internalImporter.importDocuments(java.util.Collections.singletonList(primaryFile), database, user, importedDocuments.documents, progress);
                    importedCount = importedDocuments.size() - before;
                } else { // normal document file importer
                    try {
                        // Sequence count before this file, so that the count below includes only
                        // the sequences this file added to the callback.
                        int beforeCount = importNext == null ? 0 : importNext.getSequenceCount();
                        long timeStart = ActivityLog.start();
                        // create options for each importer
                        CompositeProgressListener currentProgress = new CompositeProgressListener(progress, 1, 98);
                        currentProgress.beginSubtask();
                        // Gives the importer the documents already collected in this batch.
                        if (importerToUse instanceof UniqueDocumentsConsumer) {
                            UniqueDocumentsConsumer expanded = (UniqueDocumentsConsumer) importerToUse;
                            expanded.setUniqueDocuments(importedDocuments.uniqueDocuments);
                        }

                        Options options = optionsByImporter.get(importer);
                        if (options == null) {
                            // Options are built from the files of every entry under this importer,
                            // not just the current file.
                            final List<File> files = new ArrayList<File>();
                            for (ImportInfoLogger log : importerFiles.get(importer)) {
                                files.addAll(log.files);
                            }

                            // Pairing is offered only when the pairing operation exists and
                            // database is non-null, since instanceof is false for null.
                            boolean canPair = pairPlugin != null && (database instanceof WritableDatabaseService);
                            options = getFileImportOptions(askUserForOptions, importerToUse, files, currentProgress, canPair);
                            optionsByImporter.put(importer, options);
                            // Paired-read options are looked for only when the user is asked;
                            // otherwise pairImportOptions stays null and no pairing happens.
                            pairImportOptions = askUserForOptions ? findPairedReadOptions(options) : null;
                            if (pairImportOptions != null && canPair) {
                                try {
                                    // The lock stops concurrent imports from each emptying the
                                    // same hidden folder. Only the first registration of its ID
                                    // clears out the documents already in it.
                                    synchronized (pairedTempFolderIds) {
                                        tempPairedDatabase = ((WritableDatabaseService)database).getHiddenFolder("pairedImportTemporaryStorage", true);
                                        if (pairedTempFolderIds.add(tempPairedDatabase.getUniqueID())) {
                                            try {
                                                for (AnnotatedPluginDocument existingTempDoc : tempPairedDatabase.retrieve("")) {
                                                    tempPairedDatabase.removeDocument(existingTempDoc, ProgressListener.EMPTY);
                                                }
                                            } catch (DatabaseServiceException e) {
                                                // A failed cleanup is only logged; the import still
                                                // goes ahead.
                                                ActivityLog.warn("can't clean up temp files: " + e.getMessage());
                                            }
                                        }
                                    }
                                } catch (DatabaseServiceException e) {
                                    throw new DocumentImportException(e.getMessage(), e);
                                }
                                // This takes effect only because importNext is still null here and
                                // is created after this point with this action.
                                if (!pairImportOptions.canApplyDirectly()) {
                                    // don't import on this pass because we need to pair first
                                    thisCreateSequenceListAction = SequenceListBuilder.CreateSequenceListAction.CreateSequenceList;
                                }
                                // When true, consecutive files are combined in pairs; when false,
                                // each file is paired on its own.
                                paired = pairImportOptions.isPairedAcrossFiles();
                            }
                        }

                        currentProgress.beginSubtask();
                        // Created on the first file that goes through a normal importer, after the
                        // options have settled the sequence-list action. Later files of the same
                        // importer reuse it.
                        if (importNext == null) {
                            importNext = new DocumentAggregatingImportCallback(user, database, new SequenceDocumentImporter(null),
                                    DocumentAggregatingImportCallback.CreateSequenceListAction.of(thisCreateSequenceListAction));
                        }
                        final DocumentAggregatingImportCallback.CollectedDocuments imported = importNext.importFile(
                                options, importerToUse, primaryFile, importInfoLogger.files, currentProgress);

                        ActivityLog.logElapsed(timeStart, 1000L, "Import part 1");

                        importedCount += imported.size() + (importNext.getSequenceCount() - beforeCount);
                        // we can only import the sequence lists if we know that the next file is not going to be added to it.
                        boolean canImportSequenceList = i < (importedFiles.size() - 1);

                        long importStart = ActivityLog.start();
                        List<AnnotatedPluginDocument> importedByCallback;
                        // While staging, results are saved into the hidden folder. The finally
                        // block below restores the real database even if collection throws, so
                        // later saves and the final flush go to the right place.
                        if (tempPairedDatabase != null) {
                            importNext.setDestinationService(tempPairedDatabase);
                        }

                        try {
                            // Sequences may be held for later files only while more files follow;
                            // for the pairing step (options not directly applicable) each file's
                            // list is saved at once.
                            importedByCallback = importNext.collectResults(canImportSequenceList && !(tempPairedDatabase != null && !pairImportOptions.canApplyDirectly()), importer);
                            if (tempPairedDatabase != null) {
                                createdTempDocs.addAll(importedByCallback);
                            }
                        } finally {
                            importNext.setDestinationService(database);
                        }
                        // Documents from the importer with unique ID "gff" are added as unique
                        // documents rather than through addAllImported.
                        if (importer.getUniqueId().equals("gff")) {
                            importedDocuments.addUniqueDocuments(imported.documents);
                        } else {
                            importedDocuments.addAllImported(imported);
                        }
                        if (tempPairedDatabase != null && !pairImportOptions.canApplyDirectly()) {
                            // The staging path expects exactly one document per file, which is the
                            // forced sequence list. Any other count throws IllegalStateException,
                            // which the DocumentImportException handlers below do not catch.
                            if (importedByCallback.size() != 1) {
                                throw new IllegalStateException("Got " + importedByCallback.size());
                            }
                            AnnotatedPluginDocument importedDoc = importedByCallback.get(0);

                            // For files A, B, C and D in order, A is stored, B is paired with A, C
                            // is stored, and D is paired with C.
                            if (paired) {
                                if (pairStorage != null) {
                                    // paired file
                                    try {
                                        final List<AnnotatedPluginDocument> result = pairPlugin.performOperation(ProgressListener.EMPTY,
                                                pairImportOptions, new AnnotatedPluginDocument[]{pairStorage, importedDoc});

                                        if (result.size() != 1) {
                                            throw new IllegalStateException();
                                        }
                                        AnnotatedPluginDocument pairedDocument = result.get(0);
                                        // The source info names the preceding file in sorted order
                                        // and then the current file.
                                        SourceFileInfo.attach(pairedDocument, SourceFileInfo.create(null, Arrays.asList(importedFiles.get(i - 1).primaryFile, primaryFile)));

                                        // The pair is built in the temporary folder, so a copy is
                                        // saved into the destination database. The staged inputs
                                        // are removed after the loop.
                                        AnnotatedPluginDocument finalDoc = database.addDocumentCopy(pairedDocument, ProgressListener.EMPTY);
                                        importedDocuments.addDocument(finalDoc);
                                    } catch (DocumentOperationException e1) {
                                        throw new DocumentImportException("Failed to pair " + pairStorage.getName() + " with " + importedDoc.getName() + ": " + e1.getMessage(), e1);
                                    } finally {
                                        // Cleared even when pairing fails, so the next file starts
                                        // a new pair.
                                        pairStorage = null;
                                    }
                                } else {
                                    pairStorage = importedDoc;
                                }
                            } else { // single file
                                try {
                                    List<AnnotatedPluginDocument> result = pairPlugin.performOperation(ProgressListener.EMPTY,
                                            pairImportOptions, new AnnotatedPluginDocument[]{importedDoc});
                                    for (AnnotatedPluginDocument resultDocument : result) {
                                        // Each result from a single-file pairing records only this
                                        // file as its source before it is copied into the
                                        // database.
                                        SourceFileInfo.attach(resultDocument, SourceFileInfo.create(primaryFile, null));
                                        importedDocuments.addDocument(database.addDocumentCopy(resultDocument, ProgressListener.EMPTY));
                                    }
                                    database.removeDocument(importedDoc, ProgressListener.EMPTY);
                                } catch (DocumentOperationException e1) {
                                    throw new DocumentImportException(e1.getMessage(), e1);
                                } finally {
                                    pairStorage = null;
                                }
                            }
                        } else if (pairImportOptions != null && pairImportOptions.canApplyDirectly()) {
                            // Directly applicable settings are applied to each collected document,
                            // and a copy is saved into the database.
                            for (AnnotatedPluginDocument pairedDocument : importedByCallback) {
                                pairImportOptions.applyTo(pairedDocument);
                                importedDocuments.addDocument(database.addDocumentCopy(pairedDocument, ProgressListener.EMPTY));
                            }
                        } else {
                            // With no pairing, the callback's output joins the batch as unique
                            // documents.
                            importedDocuments.addUniqueDocuments(importedByCallback);
                        }

                        ActivityLog.logElapsed(importStart, 1000L, "Import part 2");
                        // The callback can record a cancel without throwing, so it is checked
                        // here.
                        cancelled = importNext.isCanceled();
                    } catch (DatabaseServiceException e) {
                        // A save error marks the file as failed and stops further files on the
                        // next pass.
                        importedCount = 0;
                        databaseServiceException = e;
                    } catch (DocumentImportException.Canceled e) {
                        importedCount = 0;
                        cancelled = true;
                    } catch (DocumentImportException e) {
                        // The failure is recorded and the batch goes on, unless the disk looks
                        // full. For example, 5,000,000 usable bytes is above 0 and below
                        // 10,000,000, so the whole batch fails with the failures gathered so far.
                        // A reported 0 does not trigger this.
                        importedCount = 0;
                        importFailures.add(new ImportFailure(primaryFile, importerToUse, e));
                        long diskSpace = DataLocation.getDataDirectory().getUsableSpace();
                        if (ErrorUtilities.isOutOfDiskSpace(e) ||
                                (diskSpace > 0 && diskSpace < 10000000L)) {
                            ActivityLog.error(String.format("Out of disk space, so failing entire import batch: " + e.getMessage() + " diskSpace=%,d", diskSpace));
                            ImportFailure.throwCombined(importFailures);
                        }
                    }
                }
                // Checked after every file, covering a cancel reported by the callback, a thrown
                // Canceled, or the progress listener.
                if (cancelled || progress.isCanceled()) {
                    throw new DocumentImportException.Canceled();
                }
                boolean failedImport = (importedCount == 0 && !(importerToUse instanceof InternalDocumentFileImporter)); // i.e. if the importer was an InternalDocumentFileImporter then it may have successfully imported even if importedCount is zero
                if (failedImport) {
                    unimportedFiles.addAll(importInfoLogger.files);
                }
            }
            // A pair left waiting means an odd number of staged files. This is an error only if no
            // file has failed; for example, three files that all imported throw here.
            if (pairStorage != null && unimportedFiles.isEmpty()) {
                throw new IllegalStateException();
            }
            try {
                if (importNext != null) {
                    // Passing false saves anything the callback was still holding for a following
                    // file. A save error here replaces any earlier one.
                    importedDocuments.addAllDocuments(importNext.collectResults(false, importer));
                }
            } catch (DatabaseServiceException e) {
                databaseServiceException = e;
            }
            // remove the documents left in the temporary pairing folder
            try {
                // createdTempDocs is filled only when tempPairedDatabase is set, so this loop has
                // work only on the staging path. Removal errors are ignored.
                for (AnnotatedPluginDocument tempDoc : createdTempDocs) {
                    tempPairedDatabase.removeDocument(tempDoc, ProgressListener.EMPTY);
                }
            } catch (DatabaseServiceException e) {
                // ignore
            }
        }
        // Errors are reported in this order: a save error first, then the collected import
        // failures, then the files that produced no documents.
        if (databaseServiceException != null) {
            throw new DocumentImportException("Import failed to save document: "+databaseServiceException.getMessage(), databaseServiceException);
        }
        
        ImportFailure.throwCombined(importFailures);

        if (unimportedFiles.size() > 0) {
            throw new DocumentImportException(describeFailedFiles(unimportedFiles));
        }
        return importedDocuments;
    }

    /**
     * Returns the first direct child of the options that holds paired-read settings, or null when
     * there is none or options is null. Nested children are not searched.
     */
    private static SetPairedReadOptionsDuringImport findPairedReadOptions(Options options) {
        if (options != null) {
            Collection<Options> optionses = options.getChildOptions().values();
            for (Options option : optionses) {
                if (option instanceof SetPairedReadOptionsDuringImport) {
                    return (SetPairedReadOptionsDuringImport) option;
                }
            }
        }
        return null;
    }

    /**
     * Database folder imports always ask the user and never enable pairing.
     */
    static Options getDatabaseImportOptions(DatabaseFolderImporter importer, File file, WritableDatabaseService folder, CompositeProgressListener progress) throws DocumentImportException {
        Options fileImportOptions = importer.getOptions(file, folder, progress);
        return confirmImportOptions(true, importer.getDatabaseTypeDescription(), false, fileImportOptions);
    }

    private static Options getFileImportOptions(boolean askUserForOptions, DocumentFileImporter importerToUse, List<File> files, CompositeProgressListener progress, boolean enablePairedReads) throws DocumentImportException {
        Options fileImportOptions = importerToUse.getOptions(files, progress);
        return confirmImportOptions(askUserForOptions, importerToUse.getFileTypeDescription(), enablePairedReads, fileImportOptions);
    }

    /**
     * When the user is not asked, or there are no options, the options are returned unchanged.
     */
    private static Options confirmImportOptions(boolean askUserForOptions, final String fileTypeDescription, boolean enablePairing, final Options fileImportOptions) throws DocumentImportException.Canceled {
        if (askUserForOptions  && fileImportOptions != null){
            if (enablePairing) {
                final SetPairedReadOptionsDuringImport pairImportOptions = findPairedReadOptions(fileImportOptions);
                if (pairImportOptions != null) {
                    // With pairing allowed, the paired-read options may also use modes that are
                    // not applied directly, which leads to the staging path above.
                    pairImportOptions.setDirectOnly(false);
                }
            }
            final AtomicBoolean shouldCancel = new AtomicBoolean(false);
            // The dialog runs on the UI thread and this call waits for it to close. The result
            // comes back through an AtomicBoolean because the Runnable cannot assign a local
            // variable. Closing the dialog without confirming throws Canceled.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    shouldCancel.set(!Dialogs.showOptionsDialog(fileImportOptions, fileTypeDescription + " Import", true));
                }
            });
            if(shouldCancel.get()) {
                throw new DocumentImportException.Canceled();
            }
        }
        return fileImportOptions;
    }

    private static String describeFailedFiles(List<File> file) {
        String message = "No documents were imported succesfully from "+file.size()+" file(s):\n";
        // File names are listed only for up to ten files. With twelve files, the message gives
        // just the count and the closing hint.
        if(file.size() < 11) {
            for (File importFailure : file) {
                message += "\n" + importFailure.getName();
            }
        }
        message += "\n\n The file type(s) may not be supported.";
        return message;
    }
}
