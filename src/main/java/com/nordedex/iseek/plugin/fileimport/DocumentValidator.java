package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;

/**
 * Checks imported documents and repairs sequences with invalid residues (or discards them), as
 * the options say or, without options, as the user chooses. The work is done by
 * {@link SequenceImportHandler}; this class gives it the validation interface its callers use.
 */
public class DocumentValidator {
    private final SequenceImportHandler handler;

    /**
     * @param options what to do with invalid sequences, or null to ask the user
     */
    public DocumentValidator(ValidationOptions options) {
        handler = new SequenceImportHandler(options == null ? null : options.policy);
    }

    /**
     * Validates an imported document, saving any repair straight away.
     */
    public ValidationResult validate(AnnotatedPluginDocument document) throws DocumentImportException {
        return ValidationResult.of(handler.importDocument(document));
    }

    /**
     * @param annotatedDocument the document holding sequence, or null
     * @param saveImmediately   true to reload the document before changing it and save the change
     */
    public ValidationResult validateDocument(AnnotatedPluginDocument annotatedDocument, SequenceDocument sequence, boolean saveImmediately) throws DocumentImportException {
        return ValidationResult.of(handler.importSequence(annotatedDocument, sequence, saveImmediately));
    }

    /**
     * @param annotatedDocument the document holding alignment, or null
     * @param saveImmediately   true to reload the document before changing it
     */
    public ValidationResult validateDocument(AnnotatedPluginDocument annotatedDocument, SequenceAlignmentDocument alignment, boolean saveImmediately) throws DocumentImportException {
        return ValidationResult.of(handler.importAlignment(annotatedDocument, alignment, saveImmediately));
    }

    /**
     * What to do with sequences that hold invalid residues.
     */
    public static class ValidationOptions {
        private final SequenceImportHandler.ValidityPolicy policy;

        /**
         * @param applyToAll true to use the action for every later invalid sequence too
         */
        public ValidationOptions(boolean applyToAll, ImportUtilities.ActionWhenInvalid action) {
            policy = new SequenceImportHandler.ValidityPolicy(applyToAll, action);
        }
    }

    /**
     * The outcome of validating one document: the (possibly repaired) document, an error message,
     * or {@link #NO_DOCUMENT} when it was discarded.
     */
    public static class ValidationResult {
        public static final ValidationResult NO_DOCUMENT = new ValidationResult(null, null, null);

        private final String errorMessage;
        private final AnnotatedPluginDocument annotatedDocument;
        private final PluginDocument pluginDocument;

        private ValidationResult(String errorMessage, AnnotatedPluginDocument annotatedDocument, PluginDocument pluginDocument) {
            this.errorMessage = errorMessage;
            this.annotatedDocument = annotatedDocument;
            this.pluginDocument = pluginDocument;
        }

        static ValidationResult of(SequenceImportHandler.ImportOutcome<?> outcome) {
            if (outcome == SequenceImportHandler.ImportOutcome.DISCARD) {
                return NO_DOCUMENT;
            }
            if (!outcome.isSuccessful()) {
                return new ValidationResult(outcome.getErrorMessage(), null, null);
            }
            return new ValidationResult(null, outcome.getDocument(), outcome.getSequence());
        }

        public boolean isValid() {
            return errorMessage == null;
        }

        /**
         * @return why the document is invalid, or null if it is valid
         */
        public String getErrorMessage() {
            return errorMessage;
        }

        /**
         * @return the validated document (a repaired copy if it was repaired), or null
         */
        public AnnotatedPluginDocument getAnnotatedDocument() {
            return annotatedDocument;
        }

        /**
         * @return the validated sequence or alignment (a repaired copy if it was repaired), or null
         */
        public PluginDocument getPluginDocument() {
            return pluginDocument;
        }
    }
}
