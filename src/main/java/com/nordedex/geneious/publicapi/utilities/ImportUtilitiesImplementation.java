/*
 * Imports files into validated documents for ImportUtilities. Each import wraps the caller's
 * progress listener in a CancelableProgressListener and hands an ImportCallback to an importer;
 * the callback validates every delivered document with a DocumentValidator. The first
 * DocumentImportException is recorded in an AtomicReference. After the importer returns,
 * cancellation is checked first and reported as IOException("Cancelled"); only then is a recorded
 * failure rethrown, and otherwise the collected documents are returned. A validation exception
 * cancels the listener, so the importer can see isCanceled and the caller gets the cancellation
 * rather than the failure.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.fileimportexport.annotationimporter.AnnotationImporter;
import com.nordedex.fileimportexport.annotationimporter.SourceOptions;
import com.nordedex.fileimportexport.annotationimporter.SequenceFinder;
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
     * Shared by both FASTA methods and set to replace invalid bases, unlike the per-call
     * validators below, which use the caller's ActionWhenInvalid.
     */
    private static DocumentValidator documentValidator = new DocumentValidator(new DocumentValidator.ValidationOptions(true, ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases));

    @Override
    public List<SequenceDocument> importFastaSequences(File fastaTextFile, SequenceDocument.Alphabet alphabetToAssume, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The importer is asked for individual sequences; importFastaAlignment passes Alignment
        // instead.
        FastaImporter importer = new FastaImporter(alphabetToAssume, ImportUtilities.ImportDocumentType.Sequences);
        final List<SequenceDocument> documents = new ArrayList<SequenceDocument>();
        CancelableProgressListener cancelableListener = new CancelableProgressListener(progressListener);
        // compareAndSet from null keeps the first failure; later ones are dropped.
        final AtomicReference<DocumentImportException> failure = new AtomicReference<DocumentImportException>();
        importer.importDocuments(fastaTextFile, new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                try {
                    DocumentValidator.ValidationResult validation = documentValidator.validateDocument(null, (SequenceDocument)document, false);
                    // The document stored is the one from the validation result, which need not be
                    // the object the importer delivered.
                    documents.add((SequenceDocument) validation.getPluginDocument());
                } catch (DocumentImportException e) {
                    failure.compareAndSet(null, e);
                    // A Canceled exception also sets the listener's cancel flag, so the importer
                    // can stop and the method reports IOException rather than the stored
                    // exception.
                    if(e instanceof DocumentImportException.Canceled) {
                        cancelableListener.cancel();
                    }
                }
                // The callback returns null, so the importer gets no annotated document back.
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument adoc) {
                // Only plain documents are expected from the FASTA sequence import.
                throw new UnsupportedOperationException();
            }
        }, cancelableListener);
        // Checked before the failure, so a cancellation raised during validation surfaces as
        // IOException even though the Canceled exception was stored too.
        if(cancelableListener.isCanceled()) {
            throw new IOException("Cancelled");
        }
        if(failure.get() != null) {
            throw failure.get();
        }
        return documents;
    }

    @Override
    public SequenceAlignmentDocument importFastaAlignment(File fastaTextFile, SequenceDocument.Alphabet alphabetToAssume, ProgressListener progressListener) throws IOException, DocumentImportException {
        FastaImporter importer = new FastaImporter(alphabetToAssume, ImportUtilities.ImportDocumentType.Alignment);
        final AtomicReference<SequenceAlignmentDocument> alignment = new AtomicReference<SequenceAlignmentDocument>(null);
        CancelableProgressListener cancelableListener = new CancelableProgressListener(progressListener);
        final AtomicReference<DocumentImportException> failure = new AtomicReference<DocumentImportException>();
        importer.importDocuments(fastaTextFile, new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                // The method returns one alignment, so a second alignment delivered from the file
                // makes the callback throw.
                if(alignment.get() != null) {
                    throw new IllegalStateException("Already have an alignment");
                }
                SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) document;
                try {
                    DocumentValidator.ValidationResult validation = documentValidator.validateDocument(null, alignmentDocument, false);
                    alignment.set((SequenceAlignmentDocument) validation.getPluginDocument());
                } catch (DocumentImportException e) {
                    failure.compareAndSet(null, e);
                    if(e instanceof DocumentImportException.Canceled) {
                        cancelableListener.cancel();
                    }
                }
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument adoc) {
                // Annotated documents are unwrapped and go through the same validation path.
                return addDocument(adoc.getDocumentOrCrash());
            }
        }, cancelableListener);
        if(cancelableListener.isCanceled()) {
            throw new IOException("Cancelled");
        }
        if(failure.get() != null) {
            throw failure.get();
        }
        // Null when the importer delivered no alignment.
        return alignment.get();
    }

    @Override
    public List<AnnotatedPluginDocument> importDocuments(File file, DocumentFileImporter importer, ImportUtilities.ActionWhenInvalid actionWhenInvalid, ProgressListener progressListener) throws IOException, DocumentImportException {
        // Wraps the file in a one-element list, with no preset option values and no blank
        // annotation import.
        return importDocuments(Collections.singletonList(file), importer, null, actionWhenInvalid, progressListener, false);
    }

    /**
     * @param files The files to import
     * @param importer The importer to use to import
     * @param importOptions Option values for the importer. This may be null in which case the importer's options are used unchanged
     * @param actionWhenInvalid What to do with invalid documents
     * @param progressListener Listener for reporting progress
     * @param importBlankForAnnotationImporters Whether an annotation importer should be run with blank source options
     * @return A list of annotated documents for the successfully imported files
     * @throws IOException if the import was cancelled
     * @throws DocumentImportException if a document was invalid
     */
    public static List<AnnotatedPluginDocument> importDocuments(List<File> files, DocumentFileImporter importer, Element importOptions, ImportUtilities.ActionWhenInvalid actionWhenInvalid, ProgressListener progressListener, boolean importBlankForAnnotationImporters) throws IOException, DocumentImportException {
        // Holds the validated documents in the order the callback receives them; they are returned
        // only if nothing was cancelled or invalid.
        final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        final DocumentValidator validator = new DocumentValidator(new DocumentValidator.ValidationOptions(true, actionWhenInvalid));
        // Progress is split into two subtasks weighted 0.1 and 0.9: first reading the importer's
        // options, then importing.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 0.1, 0.9);
        compositeProgressListener.beginSubtask();
        Options options = importer.getOptions(files, compositeProgressListener);
        // XML values are applied only when both are present; an importer whose options are null is
        // run with null.
        if(importOptions != null && options != null) {
            options.valuesFromXML(importOptions);
        }
        compositeProgressListener.beginSubtask();
        // Wraps the composite listener, so the import phase reports into the second subtask and
        // can also be cancelled locally.
        final CancelableProgressListener cancelableListener = new CancelableProgressListener(compositeProgressListener);
        final AtomicReference<DocumentImportException> failure = new AtomicReference<DocumentImportException>();
        final DocumentFileImporter.ImportCallback callback = new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument adoc) {
                DocumentValidator.ValidationResult validationResult;
                try {
                    validationResult = validator.validate(adoc);
                } catch (DocumentImportException e) {
                    // Unlike an invalid document, a validator exception stops the import; nothing
                    // is recorded in failure, so the caller gets IOException("Cancelled").
                    cancelableListener.cancel();
                    return null;
                }
                // NO_DOCUMENT results are skipped without error.
                if(validationResult == DocumentValidator.ValidationResult.NO_DOCUMENT) {
                    return null;
                }
                else if(validationResult.isValid()) {
                    documents.add(validationResult.getAnnotatedDocument());
                } else {
                    // An invalid document does not stop the import; the first error message is
                    // thrown after the import ends, and the valid documents gathered are
                    // discarded.
                    failure.compareAndSet(null, new DocumentImportException(validationResult.getErrorMessage()));
                }
                return null;
            }
        };
        // Runs an annotation importer with missing sequences imported blank, instead of asking for
        // source options.
        if (importBlankForAnnotationImporters && importer instanceof AnnotationImporter) {
            AnnotationImporter annotationImporter = (AnnotationImporter)importer;
            SourceOptionsHandler callback1 = new  SourceOptionsHandler(true) {
                @Override
                protected void setSourceOptions(ProgressListener progress, SourceOptions options1) throws DocumentImportException.Canceled {
                    options1.setValue("searchOption", options1.noneOption);
                }
            };
            // The SequenceFinder is given the handler above, which sets searchOption to its none
            // option instead of asking; documents still go through the shared validating callback,
            // and an empty list is passed after the files.
            annotationImporter.importFiles(callback, cancelableListener, files, Collections.emptyList(), new SequenceFinder(false, callback1));
        } else if (files.size() > 1) {
            // Several files go to the multiple-file import; the list of files it returns as
            // unimported is not used here.
            importer.importDocumentsFromMultipleFilesReturningUnimported(options, files, callback, cancelableListener);
        } else {
            // Single-file path; files must hold at least one entry, since get(0) on an empty list
            // throws IndexOutOfBoundsException.
            importer.importDocuments(options, files.get(0), callback, cancelableListener);
        }
        if(cancelableListener.isCanceled()) {
            throw new IOException("Cancelled");
        }
        DocumentImportException exception = failure.get();
        if(exception != null) {
            throw exception;
        }
        return documents;
    }

    /**
     * Imports with no preset document type (the user is asked where a file could be either) and no
     * preset alphabet.
     */
    @Override
    public void importDocuments(File file, DocumentFileImporter.ImportCallback callback, ImportUtilities.ActionWhenInvalid actionWhenInvalid, ProgressListener progressListener) throws IOException, DocumentImportException {
        importDocuments(file, callback, actionWhenInvalid, ImportUtilities.ImportDocumentType.AskUser, null, progressListener);
    }

    public void importDocuments(File file, final DocumentFileImporter.ImportCallback callback, ImportUtilities.ActionWhenInvalid actionWhenInvalid, ImportUtilities.ImportDocumentType documentType, SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws IOException, DocumentImportException {
        if(file == null) {
            // A null file is rejected before any validator or listener is created.
            throw new NullPointerException("File to import is null");
        }
        final DocumentValidator validator = new DocumentValidator(new DocumentValidator.ValidationOptions(true, actionWhenInvalid));
        CancelableProgressListener cancelableProgressListener = new CancelableProgressListener(progressListener);
        // The document type and alphabet are passed through to FileImporterManager, which chooses
        // how to import the file.
        FileImporterManager.importFileWithCallback(file, new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument adoc) {
                try {
                    DocumentValidator.ValidationResult validationResult = validator.validate(adoc);
                    // Any result other than NO_DOCUMENT is handed to the caller's callback as the
                    // validator's annotated document; this method keeps no list of its own.
                    if(validationResult != DocumentValidator.ValidationResult.NO_DOCUMENT) {
                        callback.addDocument(validationResult.getAnnotatedDocument());
                    }
                } catch (DocumentImportException e) {
                    // A validator exception only sets the cancel flag; the method then throws
                    // IOException once the import returns.
                    cancelableProgressListener.cancel();
                }
                return null;
            }
        }, documentType, alphabet, cancelableProgressListener);

        // There is no failure reference on this path, so cancellation is the only error reported
        // after import.
        if(cancelableProgressListener.isCanceled()) {
            throw new IOException("Cancelled");
        }
    }

    public static void setImplementation() {
        ImportUtilities.setImplementation(new ImportUtilitiesImplementation());
    }

    /**
     * Forwards progress, indeterminate state and messages to the wrapped listener, and adds a
     * local cancel flag that the import callbacks can set. isCanceled is true once either the
     * wrapped listener reports cancellation or cancel() has been called; the flag is never
     * cleared.
     */
    private static class CancelableProgressListener extends ProgressListener {
        private final ProgressListener internalListener;
        private boolean canceled = false;

        CancelableProgressListener(ProgressListener connected) {
            this.internalListener = connected;
        }

        @Override
        protected void _setProgress(double fractionCompleted) {
            internalListener.setProgress(fractionCompleted);
        }

        @Override
        protected void _setIndeterminateProgress() {
            internalListener.setIndeterminateProgress();
        }

        @Override
        protected void _setMessage(String message) {
            internalListener.setMessage(message);
        }
        
        public void cancel() {
            this.canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return internalListener.isCanceled() || canceled;
        }
    }
}
