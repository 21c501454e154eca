/*
 * Collects the documents an importer reports during a file import, validates each one, and saves
 * it either through a wrapped import callback or into a writable database folder. Sequences are
 * diverted into a multi-file sequence list builder and turned into documents later. importFile
 * drives one import: it resets the per-import state, decompresses a single compressed file the
 * importer cannot read directly, and passes this object to the importer as its callback. Errors
 * raised inside callbacks are stored in the two exception fields, which make later callbacks
 * return null; importFile and importFromSequenceList then throw them through throwPendingErrors.
 * importFromSequenceList relies on the file, file list and progress listener recorded by the
 * preceding importFile call.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.fileimportexport.ImportNoteUtilities;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CompressionUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.iseek.plugin.ProOnlyException;
import com.nordedex.utilities.XmlUtilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.IllegalDataException;

/**
 * Importer-facing callback whose add methods funnel into validation and saveDocument; a failure is
 * reported as null, with its reason kept in the exception fields.
 */
class DocumentAggregatingImportCallback extends DocumentFileImporter.ImportCallback {

    /**
     * First database failure of the current import. saveDocument sets it and importFile clears it,
     * and throwPendingErrors throws it before importException.
     */
    DatabaseServiceException databaseException = null;
    /**
     * First validation or import failure. Once either exception field is set, hasFailed makes the
     * add methods return null, and a Canceled instance here also makes the wrapped progress
     * listener report cancellation.
     */
    DocumentImportException importException = null;
    /**
     * Callback to delegate saving to; when non-null it takes precedence over the destination
     * service in saveDocument.
     */
    private final DocumentFileImporter.ImportCallback importCallback;
    /**
     * Target for saving without a delegate callback and the starting point of resolveFolder; it
     * can be replaced through setDestinationService.
     */
    private WritableDatabaseService destinationService;
    private final DocumentValidator validator;
    /**
     * Documents saved during the current import; importFile clears this list and
     * importFromSequenceList replaces it.
     */
    private List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
    /**
     * File and file list of the current import, read by createNote to build the import note;
     * createNote returns null until importFile has set them.
     */
    private File importFile;
    private List<File> importFiles;
    /*
    * Supports multiple file sequence list imports
    * */
    private final MultiFileSequenceListBuilder sequenceListHelper;
    /**
     * Listener of the latest importFile call, reused by importFromSequenceList.
     */
    private ProgressListener progressListener;

    DocumentAggregatingImportCallback(DocumentFileImporter.ImportCallback importCallback,
                                      WritableDatabaseService destinationService,
                                      DocumentValidator checker,
                                      SequenceListBuilder.CreateSequenceListAction addSequenceList,
                                      int importFilesCount) {
        this.importCallback = importCallback;
        this.destinationService = destinationService;
        this.validator = checker;
        // All sequence-list handling goes to this builder, which is created with the list-creating
        // action and the number of files to import.
        this.sequenceListHelper = new MultiFileSequenceListBuilder(addSequenceList, importFilesCount);
    }

    // FIRST PASS explicitly, get the list of all sequence names for later:
    public boolean addNucleotideSequenceNameOnFirstPass(String name) {
        // Once any import failure is recorded, names are refused with false.
        if (importException != null) {
            return false;
        }
        try {
            return sequenceListHelper.saveList(name);
        } catch (DocumentOperationException e) {
            // The builder's failure is stored with an empty message and the original exception as
            // cause, and throwPendingErrors throws it later.
            importException = new DocumentImportException("", e);
            return false;
        }
    }


    // for a non-annotated document
    public AnnotatedPluginDocument addDocument(PluginDocument document) {
        // After any recorded failure, further documents are ignored.
        if(hasFailed()) {
            return null;
        }

        // Import handling for Sequence list: create a list
        if (DocumentType.isSequence(document)) {
            // Sequences are not saved here: they are validated and handed to the sequence list
            // builder, and the method returns null for them. importFromSequenceList later creates
            // the saved documents.
            SequenceDocument validatedSequence;
            DocumentValidator.ValidationResult result;

            try {
                result = validator.validateSequence(null, (SequenceDocument) document, false);
            } catch (DocumentImportException de) {
                importException = de;
                return null;
            }
            // A null validated document means the sequence is dropped here without recording an
            // error.
            validatedSequence = (SequenceDocument)result.getPluginDocument();

            if(validatedSequence != null) {
                try {
                    sequenceListHelper.addSequence(validatedSequence);
                } catch (DocumentOperationException de) {
                    importException = new DocumentImportException("", de);
                }
            }

            return null;
        }

        // If annotation fails, createAnnotatedDocument records the error and returns null. The
        // following addDocument call then sees hasFailed and returns null, so a null document
        // never reaches validation.
        AnnotatedPluginDocument annotatedDocument = createAnnotatedDocument(document, ProgressListener.EMPTY);
        return addDocument(annotatedDocument);
    }

    private boolean hasFailed() {
        return databaseException != null || importException != null;
    }

    /**
     * Wraps the plain document. A jdom IllegalDataException, raised for content that cannot be
     * stored as XML, becomes a stored import failure and a null result.
     */
    private AnnotatedPluginDocument createAnnotatedDocument(PluginDocument document, ProgressListener progressListener) {
        try {
            return DocumentUtilities.createAnnotatedPluginDocument(document, progressListener);
        } catch (IllegalDataException e) {
            importException = new DocumentImportException(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Document factory used by the sequence list builder. It splits the listener into two equal
     * parts, the first for annotating and the second for saving, and checks cancellation before
     * and after annotating.
     */
    private AnnotatedPluginDocument createDocument(PluginDocument document, DocumentNote note, ProgressListener listener) {
        if(listener.isCanceled()) {
            return null;
        }

        CompositeProgressListener compositeProgressLister = new CompositeProgressListener(listener, 2);
        AnnotatedPluginDocument annotated = createAnnotatedDocument(document, compositeProgressLister);
        if(annotated == null | listener.isCanceled()) {
            return null;
        }

        compositeProgressLister.beginNextSubtask();
        // The caller's note is used if saveDocument needs to add an import note, and no
        // destination folder is given, so the destination service itself is the target.
        return saveDocument(annotated, note, compositeProgressLister, null);
    }

    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument doc) {
        return addDocument(doc, ProgressListener.EMPTY);
    }

    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedDocument, ProgressListener progressListener) {
        return addDocument(annotatedDocument, progressListener, null);
    }

    /**
     * @param doc A document to add to the destinationService
     * @param progressListener A progress listener to track progress of the validation and adding
     * @param destinationFolder can be null
     * @return The saved AnnotatedPluginDocument or null
     */
    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument doc, ProgressListener progressListener, String destinationFolder) {
        if(hasFailed()) {
            return null;
        }

        // Progress is split in two: validation first, then saving.
        CompositeProgressListener compositeProgressLister = new CompositeProgressListener(progressListener, 2);

        compositeProgressLister.beginSubtask();
        DocumentValidator.ValidationResult result;
        try {
            result = validator.validate(doc);
        } catch (DocumentImportException de) {
            importException = de;
            return null;
        }

        // An invalid result records its message as an import failure, but the validator's
        // document, if any, is still saved below; throwPendingErrors throws the failure
        // afterwards.
        if(!result.isValid()) {
            importException = new DocumentImportException(result.getMessage(), null);
        }

        doc = result.getDocument();
        // The validator may return no document, in which case nothing is saved or listed.
        if(doc == null) {
            return null;
        }

        compositeProgressLister.beginSubtask();
        // The note comes from the current import's files, and saveDocument attaches it only when
        // the document has no import note yet.
        AnnotatedPluginDocument savedDocument = saveDocument(doc, createNote(), compositeProgressLister, destinationFolder);
        documents.add(savedDocument);
        return savedDocument;
    }

    /**
     * Picks one target in this order: the wrapped callback when present; otherwise an
     * already-local document, returned unchanged; otherwise a copy stored in the resolved
     * destination folder. With no callback, a non-local document and no destination service, it
     * returns null.
     */
    private AnnotatedPluginDocument saveDocument(AnnotatedPluginDocument doc, DocumentNote note, ProgressListener progressListener, String destinationFolder) {
        AnnotatedPluginDocument result = null;
        if(importCallback != null) {
            if(!ImportNoteUtilities.hasImportNote(doc)) {
                ImportNoteUtilities.addImportNote(doc, note);
            }
            result = importCallback.addDocument(doc, progressListener, destinationFolder);
        }
        else if (doc.isInLocalRepository()) {
            result = doc;
        } else if (destinationService != null) {  // Add document to documentService
            if(!ImportNoteUtilities.hasImportNote(doc)) {
                ImportNoteUtilities.addImportNote(doc, note);
            }
            // Only this third branch resolves the folder path, creating any folders it needs.
            WritableDatabaseService destinationFolderService = resolveFolder(destinationFolder);
            try {
                result = destinationFolderService.addDocumentCopy(doc, progressListener);
                // After the copy is stored, the files referenced in the document's XML are
                // deleted.
                deleteImportedFiles(doc);
            } catch (DatabaseServiceException e) {
                // Database failures are recorded rather than thrown, and through hasFailed they
                // stop further adds.
                databaseException = e;
                return null;
            }
        }
        return result;
    }

    /**
     * Acts only on documents without a database, removing from disk the files listed in the
     * document's XML file data; a failure to read the XML is ignored.
     */
    private static void deleteImportedFiles(AnnotatedPluginDocument doc) {
        if(doc.getDatabase() == null) {
            try {
                for (File file : (List<File>) (List) XmlUtilities.getFileData(doc.getPluginDocumentXml(ProgressListener.EMPTY))) {
                    file.delete();
                }
            } catch (IOException ignore) {}
        }
    }

    /**
     * Resolves the full folder path given, to the particular folder path.
     * If it cannot be found, or it is null, the destination service will be returned
     * @param destinationFolder can be null
     * @return the resolved folder, or the original destinationService.
     */
    WritableDatabaseService resolveFolder(String destinationFolder) {
        if(destinationFolder == null || destinationFolder.length() == 0) {
            return destinationService;
        }
        WritableDatabaseService currentFolder = destinationService;

        // Both '/' and the platform separator are accepted. A leading separator means the path
        // starts at the top-most writable ancestor of the destination service rather than at the
        // service itself.
        destinationFolder = destinationFolder.replace('/', File.separatorChar);
        boolean startFromRoot = destinationFolder.startsWith(File.separator);
        if(startFromRoot) {
            // Climbs while a parent exists and is writable, so it stops below the first ancestor
            // that is not writable.
            while(currentFolder.getParentService() != null && currentFolder.getParentService() instanceof WritableDatabaseService) {
                currentFolder = (WritableDatabaseService)currentFolder.getParentService();
            }
            destinationFolder = destinationFolder.substring(1);
        }

        // Ensures a trailing separator so that indexOf finds every segment in the loop, including
        // the last; for example, 'a/b' becomes 'a/b/'.
        if (!destinationFolder.endsWith(File.separator) && destinationFolder.length() > 0) {
            destinationFolder = destinationFolder + File.separator;
        }

        // Create the first folder of the path; used when the full path would get too long.
        WritableDatabaseService firstFolder = createFolder(destinationFolder, currentFolder);
        // Each pass takes the text before the next separator as a folder name, legalizes it,
        // descends into that folder and drops the name from the path. For 'a/b/' the passes create
        // 'a' and then 'b', and the loop stops when no separator remains.
        int pathEnd = destinationFolder.indexOf(File.separator);

        while(pathEnd >= 0) {
            String folder = getLegalPathPrefix(destinationFolder, pathEnd);

            try {
                // If adding the name would bring the full path to 800 characters or more, the
                // folder is created under the first path folder instead. For example, a
                // 790-character current path and a 9-character name give 790+9+1 = 800, which
                // takes the fallback.
                if(hasRoomForPath(currentFolder, folder)) {
                    currentFolder = currentFolder.createChildFolder(folder);
                }
                else {
                    currentFolder = firstFolder.createChildFolder(folder);
                }
            } catch (DatabaseServiceException e) {
                // On a database error the loop stops and returns the deepest folder reached so
                // far.
                break;
            }

            destinationFolder = destinationFolder.substring(pathEnd + 1);
            pathEnd = destinationFolder.indexOf(File.separator);
        }
        return currentFolder;
    }

    /**
     * Takes the first pathEnd characters and turns them into a legal file name, using '_' as the
     * replacement.
     */
    private static String getLegalPathPrefix(String pathToLegalize, int pathEnd) {
        return FileUtilities.getLegalFileName(pathToLegalize.substring(0, pathEnd), "_");
    }

    /**
     * Creates the first segment of the path under the given folder, using the whole text when it
     * has no separator. If creation fails, the given folder itself is returned.
     */
    private WritableDatabaseService createFolder(String pathToLegalize, WritableDatabaseService currentFolder) {
        int pathEnd = pathToLegalize.indexOf(File.separator);
        if(pathEnd == -1) {
            pathEnd = pathToLegalize.length();
        }
        String currentPath = getLegalPathPrefix(pathToLegalize, pathEnd);
        try {
            currentFolder = currentFolder.createChildFolder(currentPath);
        } catch (DatabaseServiceException ignore) {}
        return currentFolder;
    }

    /**
     * The extra 1 counts the separator between the current path and the new name.
     */
    private static boolean hasRoomForPath(WritableDatabaseService currentFolder, String folder) {
        // keeps the full path length under 800 characters
        return currentFolder.getFullPath().length() + folder.length() + 1 < 800;
    }

    /**
     * Later saves and folder resolution start from the new service.
     */
    public void setDestinationService(WritableDatabaseService destinationService) {
        this.destinationService = destinationService;
    }

    /**
     * Result of an import: all documents without duplicates, a subset marked as unique, and the
     * files the importer returned as unimported.
     */
    static class ImportedDocuments {
        final List<AnnotatedPluginDocument> documents;
        final List<AnnotatedPluginDocument> uniqueDocuments;
        final List<File> files;

        /**
         * Stores the given lists themselves, so later additions go into the caller's lists.
         */
        public ImportedDocuments(List<AnnotatedPluginDocument> documents, List<File> files) {
            this.documents = documents;
            this.files = files;
            this.uniqueDocuments = new ArrayList<AnnotatedPluginDocument>();
        }

        public ImportedDocuments() {
            this.documents = new ArrayList<AnnotatedPluginDocument>();
            this.files = new ArrayList<File>();
            this.uniqueDocuments = new ArrayList<AnnotatedPluginDocument>();
        }

        int size() {
            return documents.size();
        }

        /**
         * Duplicates are judged by the list's contains, which uses equals, and are skipped; the
         * files list is left untouched.
         */
        void addAllDocuments(List<AnnotatedPluginDocument> importedDocuments) {
            for (AnnotatedPluginDocument importedDocument : importedDocuments) {
                addIfAbsent(importedDocument, documents);
            }
        }

        /**
         * Documents are merged without duplicates, but files are appended as they are, so the same
         * file can appear twice.
         */
        void addAll(ImportedDocuments importedDocuments) {
            for (AnnotatedPluginDocument importedDocument : importedDocuments.documents) {
                addIfAbsent(importedDocument, documents);
            }
            files.addAll(importedDocuments.files);
        }

        /**
         * Each document goes into both the unique list and the full list, each without duplicates,
         * which keeps uniqueDocuments a subset of documents.
         */
        void addUniqueDocuments(List<AnnotatedPluginDocument> importedDocuments) {
            for (AnnotatedPluginDocument importedDocument : importedDocuments) {
                this.addIfAbsent(importedDocument, uniqueDocuments);
                this.addIfAbsent(importedDocument, documents);
            }
        }

        void addUniqueDocument(AnnotatedPluginDocument importedDocument) {
            this.addIfAbsent(importedDocument, uniqueDocuments);
            this.addIfAbsent(importedDocument, documents);
        }

        /**
         * The contains check is linear, so adding n documents costs on the order of n²
         * comparisons.
         */
        private void addIfAbsent(AnnotatedPluginDocument importedDocument, List<AnnotatedPluginDocument> documents) {
            if(! documents.contains(importedDocument)) {
                documents.add(importedDocument);
            }
        }
    }

    /**
     * Imports one file, or several together when files has more than one entry, and returns the
     * saved documents and the files the importer could not take. Sequences reported by the
     * importer stay in the builder until importFromSequenceList is called.
     */
    ImportedDocuments importFile(Options options, DocumentFileImporter importer,
                                 File file, List<File> files, ProgressListener progressListener) throws DatabaseServiceException, DocumentImportException {
        this.importFile = file;
        this.importFiles = files;

        // Resets the per-import state so that errors and documents from an earlier call do not
        // carry into this one.
        documents.clear();
        databaseException = null;
        importException = null;


        // The builder's count before this import; handleFailure compares against it to decide
        // whether to roll back.
        int importedDocuments = getDocumentCount();

        assert file.exists();

        // Pro-only importers are refused with ProOnlyException before anything is read.
        if(!License.isProVersion() && importer.isProOnly()) {
            throw new ProOnlyException(importer);
        }

        List<File> unimportedFiles = new ArrayList<File>();
        try {
            this.progressListener = progressListener;
            // The builder learns which files belong to this import before the importer starts
            // calling back.
            sequenceListHelper.importFiles(file, files);

            // The importer gets a listener that also reports cancellation once a Canceled import
            // failure has been stored.
            ProgressListener listener = wrapProgress(sequenceListHelper.createProgressListener(importer, progressListener));

            // With several files, the importer handles them all at once and its unimported files
            // are kept for the result; decompression applies only to a single file.
            if (files.size() > 1) {
                unimportedFiles.addAll(importer.importDocumentsFromMultipleFilesReturningUnimported(options, files, this, listener));
            } else {
                CompressionUtilities.CompressedFileWrapper compressedFile = CompressionUtilities.getCompressedFile(file);

                // Decompression happens only when the file is compressed, the importer does not
                // support its compression method, and the name lacks the extension tested here.
                if (!file.getName().endsWith(".geneious") && compressedFile != null && !importer.supportsCompression(compressedFile.getMethod())) {
                    // Decompress the file
                    CompositeProgressListener decompressProgress = new CompositeProgressListener(listener, new double[] { 0.35, 0.65 });
                    // Decompression takes 35% of the progress and the import takes the remaining
                    // 65%.
                    decompressProgress.beginSubtask("Decompressing " + file.getName() + "...");

                    try {
                        InputStream uncompressedInputStream = compressedFile.getUncompressedInputStream(decompressProgress);
                        String decompressedFilename = file.getName();
                        // Strips a .zip or .gz suffix case-insensitively; for example,
                        // 'reads.fastq.gz' becomes 'reads.fastq'.
                        if (decompressedFilename.toLowerCase().endsWith(".zip")) {
                            decompressedFilename = decompressedFilename.substring(0, decompressedFilename.length() - 4);
                        } else if (decompressedFilename.toLowerCase().endsWith(".gz")) {
                            decompressedFilename = decompressedFilename.substring(0, decompressedFilename.length() - 3);
                        }
                        // For each permissible extension in turn, the name is cut right after its
                        // first case-insensitive occurrence. With '.fastq', for example,
                        // 'reads.fastq.1' becomes 'reads.fastq'.
                        for(String extension : importer.getPermissibleExtensions()) {
                            int index = decompressedFilename.toLowerCase().indexOf(extension.toLowerCase());
                            if(index != -1) {
                                decompressedFilename = decompressedFilename.substring(0,index+extension.length());
                            }
                        }
                        // The importer reads the decompressed temp file instead of the original;
                        // from here on, file refers to the temp file, including in the log
                        // messages.
                        file = writeToTempFile(decompressedFilename, uncompressedInputStream);
                    } catch (IOException e) {
                        // An IOException raised after cancellation is reported as Canceled rather
                        // than as a failure.
                        if (!decompressProgress.isCanceled()) {
                            throw new DocumentImportException("Failed to uncompress file", e);
                        } else {
                            throw new DocumentImportException.Canceled();
                        }
                    }
                    // Moves to the import share of the progress and routes the importer's progress
                    // there.
                    decompressProgress.beginSubtask();
                    listener = decompressProgress;
                }

                ActivityLog.info("Import file %s size=%,d", file.toString(), file.length());
                importer.importDocuments(options, file, this, listener);
            }

            // If we were cancelled we don't want to throw Exception
            if(listener.isCanceled()) {
                // Cancellation seen through the listener is recorded for wasCanceled rather than
                // treated as an error here.
                canceled = true;
            }
        } catch (DocumentImportException e) {
            // After the rollback check, a Canceled exception is rethrown unchanged, while other
            // import failures are rewrapped with the same message.
            ActivityLog.warning("Failed to import file: " + e.getMessage());

            handleFailure(importedDocuments);
            if(e instanceof DocumentImportException.Canceled) {
                throw e;
            }
            throw new DocumentImportException(e.getMessage(), e);
        } catch (IllegalDataException e) {
            ActivityLog.warning("IllegalDataException importing file: " + e.getMessage());

            // Treat illegal data as an import failure, so things are rolled back.
            handleFailure(importedDocuments);
            throw new DocumentImportException(e.getMessage(), e);
        } catch (IOException e) {
            ActivityLog.warning("IOException importing file: " + e.getMessage());

            handleFailure(importedDocuments);

            // An interrupted progress stream signals cancellation, so it becomes Canceled instead
            // of an error.
            if(e instanceof ProgressInputStream.ProgressInterruptedIOException) {
                throw new DocumentImportException.Canceled();
            }
            throw new DocumentImportException(e.getMessage(), e);
        }

        // A cancelled caller listener ends the import with Canceled, even when nothing failed.
        if(progressListener.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }

        // Errors stored by callbacks get the same rollback check before throwPendingErrors throws
        // them.
        if(databaseException != null || importException != null) {
            handleFailure(importedDocuments);
            // fall through to handle errors
        }

        // Actually check errors and return
        throwPendingErrors();

        ActivityLog.info("Finished importing file " + file);
        // The returned object holds this callback's own documents list, which the next importFile
        // call clears.
        return new ImportedDocuments(documents, unimportedFiles);
    }

    /**
     * Rolls back only on the first counted import. For example, a first file that adds 3 entries
     * and then fails is rolled back, while a failure after earlier files left 5 entries leaves the
     * builder untouched.
     */
    private void handleFailure(int importedDocuments) {
        // only when nothing had been counted before this import but something has been since
        if(importedDocuments == 0 && getDocumentCount() > 0) {
            // rollback sequence list content
            sequenceListHelper.rollback();
        }
    }


    /**
     * Wraps the given progress listener so that it also reports cancellation once a cancelled import has been recorded.
     *
     * @param progress the progress listener
     * @return a new ProgressListener that forwards to the provided one.
     */
    private ProgressListener wrapProgress(final ProgressListener progress) {
        return new ProgressListener() {

            @Override
            protected void _setProgress(double fractionCompleted) {
                progress.setProgress(fractionCompleted);
            }

            @Override
            protected void _setIndeterminateProgress() {
                progress.setIndeterminateProgress();
            }

            @Override
            protected void _setMessage(String message) {
                progress.setMessage(message);
            }

            @Override
            public boolean isCanceled() {
                // importException is read on every call, so the importer sees a Canceled stored by
                // a callback at its next check.
                return progress.isCanceled() || importException instanceof DocumentImportException.Canceled;
            }
        };        
    }


    // Builds the documents from the sequences collected by the sequence list helper
    public List<AnnotatedPluginDocument> importFromSequenceList(boolean uniqueDocsOnly, DocumentFileImporter importer, boolean isGenbank) throws DatabaseServiceException, DocumentImportException {
        // Lets the builder create saved documents through createDocument, which annotates and
        // saves them with the note and listener it is given.
        SequenceListBuilder.DocumentCreator helper = new SequenceListBuilder.DocumentCreator() {
                    public AnnotatedPluginDocument create(PluginDocument doc, DocumentNote note, ProgressListener pl) {
                        return DocumentAggregatingImportCallback.this.createDocument(doc, note, pl);
                    }
                };

        try {
            this.sequenceListHelper.setGenbank(isGenbank);

            // The builder works from the sequences gathered during importFile and uses the note
            // and listener from that call; a null result yields an empty list.
            List<AnnotatedPluginDocument> list = (List)this.sequenceListHelper.importSequences(uniqueDocsOnly, importer, helper,this.createNote(), this.progressListener);
            if (list == null) {
                return Collections.emptyList();
            }

            // The result replaces the documents list instead of clearing it, so an
            // ImportedDocuments returned earlier keeps its contents.
            this.documents = new ArrayList(list);
        } catch (DocumentImportException.Canceled canceledException) {
            // Cancellation is recorded for wasCanceled; errors stored in the meantime are still
            // thrown below, and otherwise the previous documents list is returned.
            this.canceled = true;
        }

        this.throwPendingErrors();
        return this.documents;
    }


    /**
     * Database errors take priority: when both fields are set, only the database error is thrown.
     */
    private void throwPendingErrors() throws DatabaseServiceException, DocumentImportException {
        if(databaseException != null) {
            ActivityLog.warning("Failing to import 1: " + databaseException.getMessage()+ " " + ErrorUtilities.getStackTraceString(databaseException));
            throw databaseException;
        }
        if(importException != null) {
            ActivityLog.warning("Failing to import 2: " + importException.getMessage() + " " + ErrorUtilities.getStackTraceString(importException));
            throw importException;
        }
    }


    public int getDocumentCount() {
        return sequenceListHelper.getDocumentCount();
    }

    /**
     * Returns null before any importFile call.
     */
    private DocumentNote createNote() {
        return importFile == null ? null : ImportNoteUtilities.createImportNote(importFile, importFiles);
    }



    /**
     * Set when importFile or importFromSequenceList observes a cancellation; read by wasCanceled.
     */
    private boolean canceled=false;

    public boolean wasCanceled() {
        return canceled;
    }




    /**
     * Copies the contents of the provided {@link InputStream} to a temporary file.
     *
     * This method will close the InputStream before returning.
     *
     * @param name The name for the temporary file.
     * @param inputStream The InputStream to copy contents from.
     * @return The temporary file created.
     * @throws IOException if the {@link InputStream} could not be read from or written to.
     */
    public static File writeToTempFile(String name, InputStream inputStream) throws IOException {
        // Copies the stream to the temp file in 1024-byte chunks until read reports the end of the
        // stream.
        File tempFile = FileUtilities.createTempFile(name, true);

        BufferedOutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
            // Closing explicitly lets a failed flush or close surface as an IOException. Setting
            // the reference to null keeps the finally block from closing it again, while the input
            // stream is closed there in every case.
            outputStream.close();
            outputStream = null;  // So we know the stream has been closed
        } finally {
            GeneralUtilities.attemptClose(outputStream);
            GeneralUtilities.attemptClose(inputStream);
        }
        return tempFile;
    }

}
