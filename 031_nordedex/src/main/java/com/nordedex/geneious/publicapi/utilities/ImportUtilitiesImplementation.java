/*
 * Imports documents from files, checking each one through SequenceImportHandler as it arrives.
 * Each import method gives the importer a callback that validates every document and then collects
 * or forwards the result. It also gives a CancelableProgressListener that wraps the caller's
 * listener. A cancel on that wrapper, or on the caller's listener, makes the method throw
 * IOException("Cancelled") after the importer returns. In the FASTA methods only a Canceled error
 * sets the wrapper; other errors are recorded and the first is rethrown. The FASTA methods share
 * one static handler that replaces invalid bases. The other two methods build a handler from the
 * caller's ActionWhenInvalid.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.iseek.plugin.fileimport.FileImportHandler;
import com.nordedex.iseek.plugin.fileimport.SequenceImportHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Implementation for ImportUtilities
 */
public class ImportUtilitiesImplementation implements ImportUtilities.Implementation {

    /**
     * Shared by both FASTA methods across all instances; its policy is fixed to
     * ReplaceInvalidBases, so FASTA imports never use a caller-chosen action.
     */
    private static SequenceImportHandler fileImporter = new SequenceImportHandler(new SequenceImportHandler.ValidityPolicy(true, ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases));

    public List<SequenceDocument> importFastaSequences(File fastaFile, SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws IOException, DocumentImportException {
        FastaImporter importer = new FastaImporter(alphabet, FastaImporter.ImportDocumentType.Sequences);
        final List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        final CancelableProgressListener cancelable = new CancelableProgressListener(progressListener);
        // Keeps only the first failure, because compareAndSet ignores later ones; if sequences 2
        // and 5 both fail, the exception from sequence 2 is the one thrown.
        final AtomicReference<DocumentImportException> firstError = new AtomicReference<DocumentImportException>();
        importer.importDocuments(fastaFile, new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                try {
                    SequenceImportHandler.ImportOutcome outcome = fileImporter.getValidatedSequence(null, (SequenceDocument)document, false);
                    sequences.add((SequenceDocument) outcome.getSequenceDocument());
                } catch (DocumentImportException e) {
                    firstError.compareAndSet(null, e);
                    // A Canceled validation also marks the wrapper as cancelled, so the method
                    // reports it as IOException rather than rethrowing the exception itself.
                    if(e instanceof DocumentImportException.Canceled) {
                        cancelable.cancel();
                    }
                }
                // Returns null because validated sequences are collected in the local list rather
                // than handed back to the importer.
                return null;
            }

            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                // Annotated documents are not accepted here; if the importer delivers one, this
                // exception propagates out of importDocuments.
                throw new UnsupportedOperationException();
            }
        }, cancelable);

        // Cancellation is checked before any recorded error, so a cancel from the caller or from a
        // Canceled validation always ends in IOException.
        if (cancelable.isCanceled()) {
            throw new IOException("Cancelled");
        }
        if(firstError.get() != null) {
            throw firstError.get();
        }

        // Holds the validated sequences in arrival order; it is empty if the importer delivered
        // none.
        return sequences;
    }

    /**
     * Accepts exactly one alignment from the file: a second one raises IllegalStateException
     * inside the callback, and the method returns null if none arrives.
     */
    public SequenceAlignmentDocument importFastaAlignment(File fastaFile, SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws IOException, DocumentImportException {
        FastaImporter importer = new FastaImporter(alphabet, FastaImporter.ImportDocumentType.Alignment);
        final AtomicReference<SequenceAlignmentDocument> alignment = new AtomicReference<SequenceAlignmentDocument>(null);
        final CancelableProgressListener cancelable = new CancelableProgressListener(progressListener);
        final AtomicReference<DocumentImportException> error = new AtomicReference<DocumentImportException>();
        importer.importDocuments(fastaFile, new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                if(alignment.get() != null) {
                    throw new IllegalStateException("Already have an alignment");
                }
                SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument)document;
                try {
                    SequenceImportHandler.ImportOutcome outcome = fileImporter.getValidatedSequence(null, alignmentDocument, false);
                    alignment.set((SequenceAlignmentDocument)outcome.getSequenceDocument());
                } catch (DocumentImportException e) {
                    error.compareAndSet(null, e);
                    if(e instanceof DocumentImportException.Canceled) {
                        cancelable.cancel();
                    }
                }
                return null;
            }

            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                // Unwraps annotated documents so both entry points go through the same
                // single-alignment check and validation.
                return addDocument(document.getDocumentOrCrash());
            }
        }, cancelable);
        if (cancelable.isCanceled()) {
            throw new IOException("Cancelled");
        }
        if(error.get() != null) {
            throw error.get();
        }
        return alignment.get();
    }

    public List<AnnotatedPluginDocument> importDocuments(File documentFile, DocumentFileImporter importer, ImportUtilities.ActionWhenInvalid actionWhenInvalid, ProgressListener progressListener) throws IOException, DocumentImportException {
        final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

        // A handler built per call, so the caller's ActionWhenInvalid applies here, unlike the
        // shared FASTA handler.
        final SequenceImportHandler fileImporter = new SequenceImportHandler(new SequenceImportHandler.ValidityPolicy(true, actionWhenInvalid));

        // Splits the caller's progress into two subtasks weighted 0.1 and 0.9; the first
        // beginSubtask covers reading options and the second covers the import itself.
        CompositeProgressListener importProgressListener = new CompositeProgressListener(progressListener, 0.1, 0.9);
        importProgressListener.beginSubtask();
        // Options are requested for this single file and then passed unchanged to importDocuments.
        @SuppressWarnings("unchecked")
        Options options = importer.getOptions(Collections.singletonList(documentFile), importProgressListener);
        importProgressListener.beginSubtask();
        // Created after the second beginSubtask, so the import's progress reports go to the 0.9
        // share.
        final CancelableProgressListener cancelableProgressListener = new CancelableProgressListener(importProgressListener);
        importer.importDocuments(options, documentFile, new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                // Wraps plain documents so both forms take the same validation path.
                return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
            }

            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                try {
                    SequenceImportHandler.ImportOutcome outcome = fileImporter.importDocument(document);
                    // Documents the handler marks DISCARD are dropped without notice; all others
                    // are kept in arrival order.
                    if (outcome != SequenceImportHandler.ImportOutcome.DISCARD) {
                        documents.add(outcome.getDocument());
                    }
                } catch (DocumentImportException e) {
                    // Any validation error ends the import as a cancel, and the exception is not
                    // kept, so the caller sees only IOException("Cancelled").
                    cancelableProgressListener.cancel();
                }
                return null;
            }
        }, cancelableProgressListener);

        if (cancelableProgressListener.isCanceled()) {
            throw new IOException("Cancelled");
        }
        
        return documents;
    }

    /**
     * Streams validated documents to documentSink instead of collecting them, and reads the file
     * through FileImportHandler.importFile rather than a given importer.
     */
    public void importDocuments(File documentFile, final DocumentFileImporter.ImportCallback documentSink, ImportUtilities.ActionWhenInvalid actionWhenInvalid, ProgressListener progressListener) throws IOException, DocumentImportException {
        final SequenceImportHandler fileImporter = new SequenceImportHandler(new SequenceImportHandler.ValidityPolicy(true, actionWhenInvalid));
        final CancelableProgressListener cancelableProgressListener = new CancelableProgressListener(progressListener);

        FileImportHandler.importFile(documentFile, new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
            }

            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                try {
                    SequenceImportHandler.ImportOutcome outcome = fileImporter.importDocument(document);
                    if (outcome != SequenceImportHandler.ImportOutcome.DISCARD) {
                        // The sink's return value is ignored; this callback always returns null to
                        // its own caller.
                        documentSink.addDocument(outcome.getDocument());
                    }
                } catch (DocumentImportException e) {
                    cancelableProgressListener.cancel();
                }
                return null;
            }
        }, cancelableProgressListener);

        if (cancelableProgressListener.isCanceled()) {
            throw new IOException("Cancelled");
        }
    }

    /**
     * Method to initialise this as the current implementation of ImportUtilities
     */
    public static void setImplementation() {
        ImportUtilities.setImplementation(new ImportUtilitiesImplementation());
    }

    /**
     * Forwards progress values and messages to the wrapped listener and adds a local cancel flag.
     * Once cancel() is called, isCanceled stays true, and a cancel on the wrapped listener is
     * reported as well.
     */
    private static class CancelableProgressListener extends ProgressListener {
        private final ProgressListener delegate;
        private boolean canceled = false;
        CancelableProgressListener(ProgressListener delegate) {
            this.delegate = delegate;
        }

        @Override
        protected void _setProgress(double fractionComplete) {
            delegate.setProgress(fractionComplete);
        }

        @Override
        protected void _setIndeterminateProgress() {
            delegate.setIndeterminateProgress();
        }

        @Override
        protected void _setMessage(String message) {
            delegate.setMessage(message);
        }

        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return delegate.isCanceled() || canceled;
        }
    }
}
