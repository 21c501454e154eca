/*
 * Collects what a file importer hands back and decides where each piece goes. Sequence documents
 * are processed by the SequenceImportHandler and queued in a MultiFileSequenceImporter. Other
 * documents are wrapped, processed and stored at once, through the delegate callback, the local
 * repository or a folder of the writable service. Callers run importSource first, which resets
 * state, gets options and drives the importer, then importDocuments, which builds the queued
 * sequences into stored documents using the listener and source file that importSource saved.
 * Failures inside callbacks are recorded rather than thrown, make later callbacks return null, and
 * are raised at the end by throwIfFailed.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.fileimportexport.ImportSourceNotes;
import com.nordedex.geneious.publicapi.components.Dialogs;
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
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.plugin.ProOnlyException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.IllegalDataException;

import unnamed.SequenceListBuilder;

class DocumentAggregatingImportCallback extends DocumentFileImporter.ImportCallback {
    /**
     * Storage failure recorded during a run; any non-null value makes later callbacks skip their
     * work, and throwIfFailed raises it ahead of importException.
     */
    DatabaseServiceException serviceException = null;
    /**
     * Import failure recorded during a run, including cancellation; a Canceled value also makes
     * the wrapped import listener report canceled.
     */
    DocumentImportException importException = null;
    private final DocumentFileImporter.ImportCallback delegateCallback;
    private final WritableDatabaseService writableService;
    private final SequenceImportHandler documentProcessor;
    /**
     * True only for the AskUser action, in which case getImportOptions shows the options dialog.
     */
    private boolean interactive;
    /**
     * Documents stored during importSource; importDocuments replaces this list with the built
     * sequence documents.
     */
    private List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
    /**
     * Source file and file list of the current run, set by importSource and read by createNote.
     */
    private File sourceFile;
    private List<File> sourceFiles;


    private final MultiFileSequenceImporter multiFileImporter;
    /**
     * Listener saved by importSource so importDocuments reports the second stage on the same bar.
     */
    private ProgressListener progressListener;

    DocumentAggregatingImportCallback(DocumentFileImporter.ImportCallback delegateCallback, WritableDatabaseService writableService, SequenceImportHandler documentProcessor, SequenceListBuilder.CreateSequenceListAction action) {
        this.delegateCallback = delegateCallback;
        this.writableService = writableService;
        this.documentProcessor = documentProcessor;
        this.multiFileImporter = new MultiFileSequenceImporter(action);
        interactive = action == SequenceListBuilder.CreateSequenceListAction.AskUser;
    }

    /**
     * Forwards a first-pass name to the sequence builder. Once an import error exists it returns
     * false without forwarding, and a builder failure becomes a recorded import error that also
     * returns false.
     */
    public boolean addNucleotideSequenceNameOnFirstPass(String name) {
        if(importException != null) {
            return false;
        }
        try {
            return multiFileImporter.addSequenceNameOnFirstPass(name);
        } catch (DocumentOperationException e) {
            importException = new DocumentImportException("", e);
        }
        return false;
    }

    /**
     * Sequences are processed and queued for importDocuments rather than stored, so this returns
     * null for them; other documents are wrapped and sent down the annotated-document path.
     */
    public AnnotatedPluginDocument addDocument(PluginDocument document) {
        if(hasFailed()) {
            return null;
        }
        if(DocumentType.isSequence(document)) {
            SequenceImportHandler.ImportOutcome outcome;
            try {
                outcome = documentProcessor.importSequence(null, (SequenceDocument) document, false);
            } catch (DocumentImportException e) {
                importException = e;
                return null;
            }
            document = outcome.getSequence2();
            try {
                multiFileImporter.addSequence((SequenceDocument) document);
            } catch (DocumentOperationException e) {
                importException = new DocumentImportException("", e);
            }
            return null;
        }
        else {
            // If wrapping fails, importException is set, so the recursive call stops at its
            // hasFailed check and returns null.
            return addDocument(createAnnotatedDocument(document, ProgressListener.EMPTY));
        }
    }

    private boolean hasFailed() {
        return serviceException != null || importException != null;
    }

    /**
     * Wraps a plugin document; an IllegalDataException becomes a recorded import error and a null
     * result.
     */
    private AnnotatedPluginDocument createAnnotatedDocument(PluginDocument document, ProgressListener progressListener) {
        try {
            return DocumentUtilities.createAnnotatedPluginDocument(document, progressListener);
        } catch (IllegalDataException e) {
            importException = new DocumentImportException(e.getMessage(), e);
        }
        return null;
    }



    /**
     * Used by the DocumentCreator of importDocuments for each built sequence document. Wrapping
     * takes the first half of the progress and storing the second, with no folder path, so the
     * document goes to the default target. Returns null on cancellation before or after wrapping,
     * or if wrapping fails.
     */
    private AnnotatedPluginDocument importAnnotatedDocument(PluginDocument doc, DocumentNote note, ProgressListener progress) {
        if(progress.isCanceled()) {
            return null;
        }
        CompositeProgressListener progressListener = new CompositeProgressListener(progress, 2);
        boolean success;
        AnnotatedPluginDocument annotatedDocument = createAnnotatedDocument(doc, progressListener);
        success = annotatedDocument != null;
        success &= !progress.isCanceled();
        if(success) {
            progressListener.beginNextSubtask();
            return storeDocument(annotatedDocument, note, progressListener, null);
        }
        return null;
    }

    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
        return addDocument(document, ProgressListener.EMPTY);
    }

    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, ProgressListener progressListener) {
        return addDocument(document, progressListener, null);
    }

    /**
     * Runs the document through the SequenceImportHandler, then stores it, each step taking half
     * the progress. An unsuccessful outcome records an import error but still stores whatever
     * document the outcome carries; only a null document ends the call early.
     */
    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, ProgressListener progressListener, String path) {
        if(hasFailed()) {
            return null;
        }
        CompositeProgressListener cpl = new CompositeProgressListener(progressListener, 2);
        cpl.beginSubtask();
        SequenceImportHandler.ImportOutcome outcome;
        try {
            outcome = documentProcessor.importDocument(document);
        }
        catch (DocumentImportException e) {
            importException = e;
            return null;
        }
        if(!outcome.isSuccessful()) {
            importException = new DocumentImportException(outcome.getErrorMessage(), null);
        }
        document = outcome.getDocument();
        if(document == null) {
            return null;
        }
        cpl.beginSubtask();
        document = storeDocument(document, createNote(), cpl, path);
        // Kept so importSource can return it in its ImportResult.
        documents.add(document);
        return document;
    }

    /**
     * Picks one destination in order: a delegate callback wins; failing that, a document already
     * in the local repository is kept as is; failing that, a copy goes into the folder that path
     * names under the writable service. With none of these the result is null. A source note is
     * added only when the document lacks one, so an existing note is kept.
     */
    private AnnotatedPluginDocument storeDocument(AnnotatedPluginDocument document, DocumentNote note, ProgressListener progressListener, String path) {
        AnnotatedDocument doc = (AnnotatedDocument) document;
        AnnotatedPluginDocument storedDocument = null;
        if(delegateCallback != null) {
            if(!ImportSourceNotes.hasSourceNote(doc)) {
                ImportSourceNotes.addSourceNote(doc, note);
            }
            storedDocument = delegateCallback.addDocument(doc, progressListener, path);
        }
        else if(doc.isInLocalRepository()) {
            storedDocument = doc;
        }
        else if(writableService != null) {
            if(!ImportSourceNotes.hasSourceNote(doc)) {
                ImportSourceNotes.addSourceNote(doc, note);
            }
            WritableDatabaseService service = getTargetService(path);
            try {
                storedDocument = service.addDocumentCopy(doc, progressListener);
            } catch (DatabaseServiceException e) {
                serviceException = e;
                return null;
            }
        }
        return storedDocument;
    }

    /**
     * Walks or creates the folder chain named by path, split on the platform file separator, and
     * returns the deepest folder reached; a null or empty path means the writable service itself.
     * For example, with separator / the path /a/b climbs to the top writable parent, becomes a/b/,
     * and creates a and then b beneath it.
     */
    WritableDatabaseService getTargetService(String path) {
        if(path == null || path.length() == 0) {
            return writableService;
        }
        WritableDatabaseService service = writableService;
        // A leading separator makes the path relative to the top-most writable parent
        if(path.startsWith(File.separator)) {
            while(service.getParentService() != null && service.getParentService() instanceof WritableDatabaseService) {
                service = (WritableDatabaseService) service.getParentService();
            }
            path = path.substring(1);
        }
        // A trailing separator lets the loop below handle the last segment like the others.
        if(!path.endsWith(File.separator) && path.length() > 0) {
            path += File.separator;
        }
        // Folder for the first segment, used as the parent for any segment whose full path would
        // be too long under the current folder.
        WritableDatabaseService safeService = createFolderService(path, service);
        while(path.contains(File.separator)) {
            int separatorIndex = path.indexOf(File.separator);
            String childPath = getPathSegment(path, separatorIndex);
            try {
                if(hasPathRoom(service, childPath)) {
                    service = service.createChildFolder(childPath);
                }
                else {
                    service = safeService.createChildFolder(childPath);
                }
            }
            catch (DatabaseServiceException e) {
                // On a failed folder creation, the deepest folder made so far is returned.
                break;
            }
            path = path.substring(separatorIndex + 1);
        }
        return service;
    }

    private static String getPathSegment(String path, int separatorIndex) {
        return FileUtilities.getLegalFileName(path.substring(0, separatorIndex), "_");
    }

    private WritableDatabaseService createFolderService(String path, WritableDatabaseService service) {
        int separatorIndex = path.indexOf(File.separator);
        if(separatorIndex == -1) {
            separatorIndex = path.length();
        }
        try {
            service = service.createChildFolder(getPathSegment(path, separatorIndex));
        }
        catch (DatabaseServiceException e) {
            // falls back to the given service
        }
        return service;
    }

    /**
     * True while the current full path, one separator and the new segment together stay under 800
     * characters; a 790-character path plus a 9-character segment gives 800 and fails.
     */
    private static boolean hasPathRoom(WritableDatabaseService service, String path) {
        int fullPathLength = service.getFullPath().length() + path.length() + 1;
        return fullPathLength < 800;
    }

    /**
     * Documents and unimported files from one or more runs; merge appends another result's lists
     * onto this one. The two-list constructor keeps the given lists themselves, so later changes
     * to them show here.
     */
    static class ImportResult {
        final List<AnnotatedPluginDocument> documents;
        final List<File> files;

        public ImportResult(List<AnnotatedPluginDocument> documents, List<File> files) {
            this.documents = documents;
            this.files = files;
        }

        public ImportResult() {
            this.documents = new ArrayList<AnnotatedPluginDocument>();
            this.files = new ArrayList<File>();
        }

        int getDocumentCount() {
            return documents.size();
        }

        void addDocuments(List<AnnotatedPluginDocument> newDocuments) {
            documents.addAll(newDocuments);
        }

        void merge(ImportResult result) {
            documents.addAll(result.documents);
            files.addAll(result.files);
        }
    }

    /**
     * Runs the importer over the source files; the main source file must exist. Progress is split
     * 1 to 98 between getting options and importing. Sequences reach this callback and are queued,
     * other documents are stored as they arrive, and files that a multi-file importer could not
     * handle come back in the result.
     */
    ImportResult importSource(final DocumentFileImporter importer, final File sourceFile, final List<File> sourceFiles, final ProgressListener progressListener) throws DatabaseServiceException, DocumentImportException {
        this.sourceFile = sourceFile;
        this.sourceFiles = sourceFiles;
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 1, 98);
        // Resets per-run state so documents and errors from an earlier run don't carry into this
        // one.
        documents.clear();
        serviceException = null;
        importException = null;
        assert sourceFile.exists();
        
        if(!License.isProVersion() && importer.isProOnly()) {
            throw new ProOnlyException(importer);
        }

        List<File> unImported = new ArrayList<File>();
        try {
            compositeProgressListener.beginSubtask();
            final Options options = getImportOptions(importer, sourceFiles, compositeProgressListener);
            compositeProgressListener.beginSubtask();
            this.progressListener = compositeProgressListener;
            // Must run before the import so the list name comes from this run's source file.
            multiFileImporter.addFiles(sourceFile, sourceFiles);

            ProgressListener importListener = wrapListener(multiFileImporter.createImportListener(compositeProgressListener));
            if(sourceFiles.size() > 1) {
                unImported.addAll(importer.importDocumentsFromMultipleFilesReturningUnimported(options, sourceFiles, this, importListener));
            }
            else {
                importer.importDocuments(options, sourceFile, this, importListener);
            }
            // A cancel seen through the wrapped listener, including a recorded Canceled import
            // error, is flagged for wasCanceled.
            if(importListener.isCanceled()) {
                canceled = true;
            }
        }
        catch (DocumentImportException e) {
            // Cancellation passes through unchanged so callers can tell it apart; other import
            // errors are rewrapped.
            if (e instanceof DocumentImportException.Canceled) {
                throw e;
            }
            throw new DocumentImportException(e.getMessage(), e);
        }
        catch (IllegalDataException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        catch (IOException e) {
            // An interrupted progress stream counts as cancellation.
            if(e instanceof ProgressInputStream.ProgressInterruptedIOException) {
                throw new DocumentImportException.Canceled();
            }
            throw new DocumentImportException(e.getMessage(), e);
        }
        if(progressListener.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }
        // Errors recorded by the callbacks during the import surface here, storage errors first.
        throwIfFailed();
        return new ImportResult(documents, unImported);
    }

    /**
     * Adds a second source of cancellation: once a Canceled error is recorded, the importer sees
     * the listener as canceled and can stop early.
     */
    private ProgressListener wrapListener(final ProgressListener delegate) {
        return new ProgressListener() {
            protected void _setProgress(double fractionComplete) {
                delegate.setProgress(fractionComplete);
            }

            protected void _setIndeterminateProgress() {
                delegate.setIndeterminateProgress();
            }

            protected void _setMessage(String message) {
                delegate.setMessage(message);
            }

            @Override
            public boolean isCanceled() {
                return delegate.isCanceled() || importException instanceof DocumentImportException.Canceled;
            }
        };
    }

    /**
     * In interactive mode, shows the options dialog on the UI thread and waits for it; the
     * AtomicBoolean carries the answer out of the Runnable. Declining the dialog raises Canceled,
     * and null options skip the dialog.
     */
    private Options getImportOptions(final DocumentFileImporter importer, List<File> sourceFiles, CompositeProgressListener listener) throws DocumentImportException {
        final Options options = importer.getOptions(sourceFiles, listener);
        if (interactive && options != null) {
            final AtomicBoolean cancelRequested = new AtomicBoolean(false);
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    cancelRequested.set(!Dialogs.showOptionsDialog(options, importer.getFileTypeDescription() + " Import", true));
                }
            });

            if (cancelRequested.get()) {
                throw new DocumentImportException.Canceled();
            }
        }
        return options;
    }

    /**
     * Second stage, run after importSource: builds the queued sequences into documents, each
     * stored through importAnnotatedDocument. A null list from the builder gives an empty list.
     * Cancellation is not thrown; it sets the canceled flag and leaves documents as importSource
     * stored them.
     */
    public List<AnnotatedPluginDocument> importDocuments(boolean showMessage, DocumentFileImporter importer) throws DatabaseServiceException, DocumentImportException {
        SequenceListBuilder.DocumentCreator documentCreator = new SequenceListBuilder.DocumentCreator() {
            public AnnotatedPluginDocument createDocument(PluginDocument doc, DocumentNote note, ProgressListener progress) {
                return importAnnotatedDocument(doc, note, progress);
            }
        };
        try {
            List<AnnotatedPluginDocument> sequences = multiFileImporter.importSequences(showMessage, importer, documentCreator, createNote(), progressListener);
            if(sequences == null) {
                return Collections.emptyList();
            }
            documents = new ArrayList<AnnotatedPluginDocument>(sequences);
        }
        catch (DocumentImportException.Canceled e) {
            canceled = true;
        }
        throwIfFailed();
        return documents;
    }

    private void throwIfFailed() throws DatabaseServiceException, DocumentImportException {
        if(serviceException != null) {
            throw serviceException;
        }
        if(importException != null) {
            throw importException;
        }
    }

    public int getSequenceCount() {
        return multiFileImporter.getSequenceCount();
    }

    /**
     * Null until importSource has set the source file.
     */
    private DocumentNote createNote() {
        return sourceFile == null ? null : ImportSourceNotes.createSourceNote(sourceFile, sourceFiles);
    }
    /**
     * Set by importSource or importDocuments on cancellation and never reset within this class.
     */
    private boolean canceled = false;

    public boolean wasCanceled() {
        return canceled;
    }
}
