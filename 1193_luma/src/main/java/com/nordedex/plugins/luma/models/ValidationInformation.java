/*
 * Reads cloning validation results from a document's history and notes. The constructor picks the
 * last history entry containing a cloning_validation_validation_history field. From that entry's
 * fields it copies the state, the validating clone and the other valid and invalid clone lists. It
 * then takes the sequence id from the dotmaticsLuma note, throwing an InvalidDocumentException
 * subclass when the entry or the id is missing. isValid, hasClones and getAllClones read only this
 * captured state.
 */
package com.nordedex.plugins.luma.models;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ValidationInformation {
    /**
     * Start as immutable empty lists and are replaced only when the matching field is non-empty,
     * so they are never null.
     */
    List<String> validClones = Collections.emptyList();
    List<String> invalidClones = Collections.emptyList();
    String sequenceId;
    private String validatingClone = null;
    private State state;

    public ValidationInformation(AnnotatedPluginDocument document) throws IOException, InvalidDocumentException {
        DocumentHistoryEntry mostRecentValidationEntry = null;
        for (DocumentHistoryEntry historyEntry : document.getDocumentHistory().getHistoryEntries()) {
            // Later matches overwrite earlier ones, so the last qualifying entry in history order
            // is kept.
            boolean isValidationEntry = historyEntry.getFields().stream().anyMatch(field -> field.getFieldCode().equals("cloning_validation_validation_history"));
            if (isValidationEntry) {
                mostRecentValidationEntry = historyEntry;
            }
        }

        if (mostRecentValidationEntry == null) {
            throw new InvalidDocumentException.NoValidationInformationException(document);
        }

        for (DocumentHistoryEntryField field : mostRecentValidationEntry.getFields()) {
            switch (field.getFieldCode()) {
                case "cloning_validation_validation_history":
                    // Any text other than the exact valid message gives INVALID; state is always
                    // set, since the chosen entry contains this field.
                    this.state = field.getFieldValue().equals("Validation status set as Valid") ? State.VALID : State.INVALID;
                    break;
                case "cloning_validation_validating_clone":
                    this.validatingClone = field.getFieldValue();
                    break;
                case "cloning_validation_other_clones":
                    // Format: "Additional valid clones were <id>, <id>, ..."
                    if (!field.getFieldValue().isEmpty()) {
                        // Example: Additional valid clones were c1, c2 gives [c1, c2].
                        this.validClones = List.of(field.getFieldValue().split("Additional valid clones were ")[1].split(", "));
                    }
                    break;
                case "cloning_validation_invalid_clones":
                    if (!field.getFieldValue().isEmpty()) {
                        // Unlike the valid list this value carries no prefix, so c3, c4 gives [c3,
                        // c4].
                        this.invalidClones = List.of(field.getFieldValue().split(", "));
                    }
                    break;
                default:
                    //no-op
            }
        }

        DocumentNote dotmaticsLuma = document.getDocumentNotes(false).getNote("dotmaticsLuma");
        if (dotmaticsLuma != null) {
            // A missing note, or a note without a sequenceId value, leaves sequenceId null and
            // leads to NoSequenceIdException.
            sequenceId = (String) dotmaticsLuma.getFieldValue("sequenceId");
        }

        if (sequenceId == null) {
            throw new InvalidDocumentException.NoSequenceIdException(document);
        }
    }

    public boolean isValid() {
        // Requires both a validating clone and the VALID state; additional valid clones alone do
        // not count.
        return validatingClone != null && state == State.VALID;
    }


    public boolean hasClones() {
        return validatingClone != null || !validClones.isEmpty() || !invalidClones.isEmpty();
    }

    public List<ValidatingClone> getAllClones() {
        // The validating clone comes first with the entry's state, then the valid and the invalid
        // clones; validating c0, valid [c1] and invalid [c2] give c0, c1 VALID, c2 INVALID.
        return Stream.concat(validatingClone != null ? Stream.of(new ValidatingClone(validatingClone, state)) : Stream.empty(), Stream.concat(
                validClones.stream().map(s -> new ValidatingClone(s, State.VALID)),
                invalidClones.stream().map(s -> new ValidatingClone(s, State.INVALID))
        )).collect(Collectors.toList());
    }

    enum State {
        VALID,
        INVALID
    }

    public static class InvalidDocumentException extends DocumentOperationException {
        private final AnnotatedPluginDocument document;

        /**
         * Private, so only the two nested subclasses can construct it; both share the message
         * Document <name> is invalid.
         */
        private InvalidDocumentException(AnnotatedPluginDocument document) {
            super("Document " + document.getName() + " is invalid");
            this.document = document;
        }

        public AnnotatedPluginDocument getDocument() {
            return document;
        }

        public static class NoValidationInformationException extends InvalidDocumentException {
            public NoValidationInformationException(AnnotatedPluginDocument document) {
                super(document);
            }
        }

        public static class NoSequenceIdException extends InvalidDocumentException {
            public NoSequenceIdException(AnnotatedPluginDocument document) {
                super(document);
            }
        }
    }

    /**
     * Inner rather than static, so each instance holds a reference to the ValidationInformation
     * that created it.
     */
    public class ValidatingClone {
        String name;
        State state;

        ValidatingClone(String name, State state) {
            this.name = name;
            this.state = state;
        }
    }
}
