package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

/**
 * Prepares imported sequences and documents for storing: removes whitespace, and repairs (or
 * discards) sequences with invalid residues as the policy says or, without a policy, as the user
 * chooses. The work is done by {@link SequenceImportHandler}.
 */
public class SequenceDocumentImporter {
    private final SequenceImportHandler handler;

    /**
     * @param policy what to do with invalid sequences, or null to ask the user
     */
    public SequenceDocumentImporter(SequenceImportHandler.ValidityPolicy policy) {
        handler = new SequenceImportHandler(policy);
    }

    /**
     * @param annotatedDocument the document holding the sequence, or null
     * @param saveImmediately   true to reload the document before changing it and save the change
     */
    public ImportResult importSequence(AnnotatedPluginDocument annotatedDocument, SequenceDocument sequence, boolean saveImmediately) throws DocumentImportException {
        return ImportResult.of(handler.importSequence(annotatedDocument, sequence, saveImmediately));
    }

    /**
     * Prepares an imported annotated document, saving any repair straight away.
     */
    public ImportResult importAnnotated(AnnotatedPluginDocument annotatedDocument) throws DocumentImportException {
        return ImportResult.of(handler.importDocument(annotatedDocument));
    }

    /**
     * The prepared document (a repaired copy if it was repaired), nothing if it was discarded, or
     * why it is invalid.
     */
    public static class ImportResult {
        private final String errorMessage;
        private final AnnotatedPluginDocument annotatedDocument;
        private final PluginDocument document;

        private ImportResult(String errorMessage, AnnotatedPluginDocument annotatedDocument, PluginDocument document) {
            this.errorMessage = errorMessage;
            this.annotatedDocument = annotatedDocument;
            this.document = document;
        }

        static ImportResult of(SequenceImportHandler.ImportOutcome<?> outcome) {
            if (outcome == SequenceImportHandler.ImportOutcome.DISCARD) {
                return new ImportResult(null, null, null);
            }
            if (!outcome.isSuccessful()) {
                return new ImportResult(outcome.getErrorMessage(), null, null);
            }
            return new ImportResult(null, outcome.getDocument(), outcome.getSequence());
        }

        public boolean isSuccess() {
            return errorMessage == null;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        /**
         * @return the prepared annotated document, or null when there is none (discarded, failed, or
         *         a bare sequence)
         */
        public AnnotatedPluginDocument getAnnotatedDocument() {
            return annotatedDocument;
        }

        /**
         * @return the prepared sequence, or null when discarded or failed
         */
        public PluginDocument getDocument() {
            return document;
        }
    }
}
