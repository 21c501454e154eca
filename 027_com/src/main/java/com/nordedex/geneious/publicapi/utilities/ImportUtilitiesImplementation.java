/*
 * Implements ImportUtilities by running file importers and passing each imported document through
 * a DocumentValidator before collecting it or forwarding it. Each method wraps the caller's
 * progress listener in a CancelableProgressListener so that callbacks can stop the import.
 * Validation failures are recorded in an AtomicReference while the importer runs. After the
 * importer returns, cancellation is checked first and reported as an IOException, and any stored
 * error is thrown next. The FASTA methods share one static validator, while the general methods
 * build a validator from the caller's ActionWhenInvalid.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.fileimportexport.annotationimporter.AnnotationImporter;
import com.nordedex.fileimportexport.annotationimporter.SourceOptions;
import com.nordedex.fileimportexport.annotationimporter.SourceOptionsHandler;
import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.iseek.plugin.fileimport.DocumentValidator;
import com.nordedex.iseek.plugin.fileimport.FileImporterManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class ImportUtilitiesImplementation implements ImportUtilities.Implementation {

    /**
     * Used only by the two FASTA methods, so their invalid-base handling is fixed to
     * ReplaceInvalidBases whatever the caller wants.
     */
    private static DocumentValidator documentValidator = new DocumentValidator(new DocumentValidator.Criteria(true, ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases));

    /**
     * Collects validated sequences in the order the importer delivers them.
     */
    public List<SequenceDocument> importFastaSequences(File fastaFile, SequenceDocument.Alphabet alphabet, ProgressListener _progressListener) throws IOException, DocumentImportException {
        FastaImporter importer = new FastaImporter(alphabet, ImportUtilities.ImportDocumentType.Sequences);
        final List<SequenceDocument> documents = new ArrayList<SequenceDocument>();

        final CancelableProgressListener cancelableListener = new CancelableProgressListener(_progressListener);

        final AtomicReference<DocumentImportException> importError = new AtomicReference<DocumentImportException>();

        importer.importDocuments(fastaFile, new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                try{
                    // The validator may hand back a different document, so the one from
                    // getPluginDocument is stored rather than the input.
                    DocumentValidator.ValidationResult r = documentValidator.validatePluginDocument(null, (SequenceDocument)document, false);
                    documents.add((SequenceDocument)r.getPluginDocument());
                } catch(DocumentImportException ex) {
                    // compareAndSet keeps only the first error and drops later ones. A Canceled
                    // exception also marks the listener, so the importer can stop and the caller
                    // gets an IOException instead.
                    importError.compareAndSet(null, ex);
                    if(ex instanceof DocumentImportException.Canceled) {
                        cancelableListener.cancel();
                    }
                }

                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                // This callback accepts only plain PluginDocuments; an annotated document throws
                // UnsupportedOperationException.
                throw new UnsupportedOperationException();
            }
        }, cancelableListener);
        // Cancellation is checked before the stored error, so a Canceled validation exception
        // surfaces as IOException "Cancelled" and not as itself.
        if(cancelableListener.isCanceled()) {
            throw new IOException("Cancelled");
        }
        if(importError.get() != null) {
            throw importError.get();
        }
        return documents;
    }

    /**
     * Expects at most one alignment from the file and returns null if the importer delivers none.
     */
    public SequenceAlignmentDocument importFastaAlignment(File fastaFile, SequenceDocument.Alphabet alphabet, ProgressListener _progressListener) throws IOException, DocumentImportException {
        FastaImporter importer = new FastaImporter(alphabet, ImportUtilities.ImportDocumentType.Alignment);
        final AtomicReference<SequenceAlignmentDocument> alignment = new AtomicReference<SequenceAlignmentDocument>(null);

        final CancelableProgressListener cancelableListener = new CancelableProgressListener(_progressListener);

        final AtomicReference<DocumentImportException> importError = new AtomicReference<DocumentImportException>();

        importer.importDocuments(fastaFile, new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                // A second alignment throws IllegalStateException out of the callback.
                if (alignment.get() != null) {
                    throw new IllegalStateException("Already have an alignment");
                }
                SequenceAlignmentDocument sequenceAlignment = (SequenceAlignmentDocument) document;
                try {
                    DocumentValidator.ValidationResult result = documentValidator.validatePluginDocument(null, sequenceAlignment, false);
                    alignment.set((SequenceAlignmentDocument) result.getPluginDocument());
                } catch (DocumentImportException ex) {
                    importError.compareAndSet(null, ex);
                    if (ex instanceof DocumentImportException.Canceled) {
                        cancelableListener.cancel();
                    }
                }

                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                // Annotated documents are unwrapped and go through the same single-alignment path.
                return addDocument(document.getDocumentOrCrash());
            }
        }, cancelableListener);
        if (cancelableListener.isCanceled()) {
            throw new IOException("Cancelled");
        }
        if (importError.get() != null) {
            throw importError.get();
        }
        return alignment.get();
    }

    /**
     * Single-file form: no saved option values, and annotation importers are not given blank
     * sources.
     */
    public List<AnnotatedPluginDocument> importDocuments(File file, DocumentFileImporter importer, final ImportUtilities.ActionWhenInvalid actionWhenInvalid, ProgressListener _progressListener) throws IOException, DocumentImportException {
        return importDocuments(Collections.singletonList(file), importer, null, actionWhenInvalid, _progressListener, false);
    }

    /**
     * Progress is weighted 0.1 for fetching options and 0.9 for the import itself; each
     * beginSubtask moves to the next share. The result holds only documents that validated; any
     * invalid one makes the whole call throw.
     */
    public static List<AnnotatedPluginDocument> importDocuments(List<File> files, DocumentFileImporter importer, Element optionValues, final ImportUtilities.ActionWhenInvalid actionWhenInvalid, ProgressListener _progressListener, boolean importBlankForAnnotationImporters) throws IOException, DocumentImportException {
        final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

        final DocumentValidator validator = new DocumentValidator(new DocumentValidator.Criteria(true, actionWhenInvalid));

        CompositeProgressListener listener = new CompositeProgressListener(_progressListener, 0.1, 0.9);

        listener.beginSubtask();

        // Options come from the importer first. Saved XML values then overwrite them, but only
        // when both are present.
        Options options = importer.getOptions(files, listener);
        if(optionValues != null && options != null) {
            options.valuesFromXML(optionValues);
        }
        listener.beginSubtask();

        final CancelableProgressListener cancelableListener = new CancelableProgressListener(listener);

        final AtomicReference<DocumentImportException> importError = new AtomicReference<DocumentImportException>();

        DocumentFileImporter.ImportCallback callback = new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                // Plain documents are wrapped and then validated like annotated ones.
                return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                DocumentValidator.ValidationResult result;
                try{
                    // A DocumentImportException here cancels the whole import and drops the
                    // document, so the method ends with IOException "Cancelled".
                    result = validator.validate(document);
                } catch(DocumentImportException ex) {
                    cancelableListener.cancel();
                    return null;
                }
                // Documents the validator skips are neither kept nor reported as errors
                if(result == DocumentValidator.ValidationResult.SKIP) {
                    return null;
                }
                if(result.isValid()) {
                    documents.add(result.getAnnotatedDocument());
                } else {
                    // The invalid document is not kept. Only the first error message is stored,
                    // and it is thrown after the import, discarding the valid documents gathered
                    // meanwhile.
                    importError.compareAndSet(null, new DocumentImportException(result.getErrorMessage()));
                }
                return null;
            }
        };
        // With the flag set, an annotation importer runs against an empty source-document list.
        // The SourceOptionsHandler sets its source-file option to null.
        if (importBlankForAnnotationImporters && importer instanceof AnnotationImporter) {
            AnnotationImporter annotationImporter = (AnnotationImporter) importer;
            SourceOptionsHandler annotationCallback = new SourceOptionsHandler(true) {
                @Override
                protected void setSourceOptions(ProgressListener progress, SourceOptions sourceDocumentOptions) throws DocumentImportException.Canceled {
                    sourceDocumentOptions.setSourceFile(sourceDocumentOptions.fileOption, (File) null);
                }
            };
            annotationImporter.importAnnotations(options, callback, cancelableListener, files, Collections.emptyList(), annotationCallback);
        } else {
            // Several files go to the multi-file entry point, whose returned list of unimported
            // files is ignored here; a single file uses importDocuments.
            if (files.size()>1)
                importer.importDocumentsFromMultipleFilesReturningUnimported(options, files, callback,cancelableListener);
            else
                importer.importDocuments(options, files.get(0), callback, cancelableListener);
        }

        if(cancelableListener.isCanceled()) {
            throw new IOException("Cancelled");
        }
        DocumentImportException documentImportException = importError.get();
        if(documentImportException != null) {
            throw documentImportException;
        }
        return documents;
    }

    /**
     * Streams documents instead of returning them: every validation result other than SKIP is
     * forwarded to the caller's callback without checking isValid. Nulls in the file list are
     * rejected before any import starts.
     */
    public void importDocuments(List<File> files, final DocumentFileImporter.ImportCallback _callback, final ImportUtilities.ActionWhenInvalid actionWhenInvalid, ImportUtilities.ImportDocumentType importDocumentType, final SequenceDocument.Alphabet alphabet, ProgressListener _progressListener) throws IOException, DocumentImportException {

        if(files == null) {
            throw new NullPointerException("File list to import is null");
        }
        for(File file : files) {
            if(file == null) {
                throw new NullPointerException("A File to import is null");
            }
        }

        final DocumentValidator validator = new DocumentValidator(new DocumentValidator.Criteria(true, actionWhenInvalid));

        final CancelableProgressListener cancelableListener = new CancelableProgressListener(_progressListener);

        FileImporterManager.importFilesWithCallback(files, new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                try{
                    DocumentValidator.ValidationResult r = validator.validate(document);
                    if(r != DocumentValidator.ValidationResult.SKIP) {
                        _callback.addDocument(r.getAnnotatedDocument());
                    }
                } catch(DocumentImportException e) {
                    // A validation exception cancels the import; the caller sees IOException
                    // "Cancelled" rather than the exception itself.
                    cancelableListener.cancel();
                }

                return null;
            }
        }, importDocumentType, alphabet, cancelableListener);

        if(cancelableListener.isCanceled()) {
            throw new IOException("Cancelled");
        }
    }

    public static void setImplementation() {
        ImportUtilities.setImplementation(new ImportUtilitiesImplementation() );
    }

    /**
     * Forwards progress and messages to the wrapped listener and adds a local cancel flag that the
     * import callbacks can set.
     */
    private static class CancelableProgressListener extends ProgressListener {
        private final ProgressListener internalListener;
        private boolean canceled = false;

        CancelableProgressListener(ProgressListener internal) {
            this.internalListener = internal;
        }

        protected void _setProgress(double fractionCompleted) {
            internalListener.setProgress(fractionCompleted);
        }

        protected void _setIndeterminateProgress() {
            internalListener.setIndeterminateProgress();
        }

        protected void _setMessage(String message) {
            internalListener.setMessage(message);
        }

        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            // Either source stops the import: the outer listener being canceled, or cancel()
            // called by a callback.
            return internalListener.isCanceled() || canceled;
        }
    }
}
