/*
 * Reads a document's clone validation result and its luma sequence id, for use by
 * UploadData.forValidation. The constructor reads the clone names from the document history and
 * takes the first as the validating clone. It throws InvalidDocumentException when the luma note
 * or its sequenceId field is missing.
 */
package com.nordedex.plugins.luma.models;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class ValidationInformation {
    List<String> cloningValidationClones;
    String sequenceId;
    String validatingClone;

    public static class InvalidDocumentException extends DocumentOperationException {
        public InvalidDocumentException(String message) {
            super(message);
        }
    }

    public ValidationInformation(AnnotatedPluginDocument document)  throws IOException, InvalidDocumentException{
        this.cloningValidationClones = readValidatingClones(document);
        this.validatingClone = this.cloningValidationClones.isEmpty() ? null : this.cloningValidationClones.get(0);
        DocumentNote documentNote = document.getDocumentNotes(false).getNote("dotmaticsLuma");
        if(documentNote != null) {
            this.sequenceId = (String) documentNote.getFieldValue("sequenceId");
        }
        if (this.sequenceId == null) {
            throw new InvalidDocumentException(String.format(
                    "Document %s does not contain a luma sequence ID",
                    document.getName()));
        }
    }
    /**
     * Keeps the last matching entry in the order the history returns them. With no such entry it
     * returns an empty list, unless the document is flagged "Yes" as validated; then it throws
     * IllegalStateException.
     */
    private static List<String> readValidatingClones(AnnotatedPluginDocument document) throws IOException {
        // Use the latest history entry that records validating clones.
        DocumentHistoryEntry entryWithLatestClones = null;

        for (DocumentHistoryEntry entry : document.getDocumentHistory().getHistoryEntries()) {
            if (entry.getFields().stream().anyMatch(f ->
                    f.getFieldCode().equals("cloning_validation_validating_clone") || f.getFieldCode().equals("cloning_validation_other_clones"))) {
                entryWithLatestClones = entry;
            }
        }

        if (entryWithLatestClones == null) {
            Object validationFlag = document.getFieldValue("cloning_validation_validated");
            if(!"Yes".equals(validationFlag)) {
                return Collections.emptyList();
            }
            throw new IllegalStateException("Found no validating clones entries");
        }

        // Values are split on commas without trimming, so "c1, c2" gives "c1" and " c2".
        return entryWithLatestClones.getFields().stream()
                .filter(f -> f.getFieldCode().equals("cloning_validation_validating_clone") || f.getFieldCode().equals("cloning_validation_other_clones"))
                .flatMap(f -> Arrays.stream(f.getFieldValue().split(",")))
                .collect(Collectors.toList());
    }
}
