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

    enum State {
        VALID,
        INVALID
    }

    List<String> otherValidClones = Collections.emptyList();
    List<String> invalidClones = Collections.emptyList();
    String constructId;
    private String primaryClone = null;
    private State validated;

    public static class InvalidDocumentException extends DocumentOperationException {
        private final AnnotatedPluginDocument document;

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
     * Creates a new Validation information instance which is used for analyzing the result of a Cloning Validation.
     * @param document a Document with {@link DocumentHistoryEntryField}s forming a Cloning Validation History.
     * @throws IOException
     * @throws DocumentOperationException thrown when the {@param document} cannot be processed.
     */
    public ValidationInformation(AnnotatedPluginDocument document) throws IOException, InvalidDocumentException {
        DocumentHistoryEntry entry = null;

        // The last matching history entry wins, so a later validation overrides an earlier one.
        for (DocumentHistoryEntry e : document.getDocumentHistory().getHistoryEntries()) {
            if (e.getFields().stream().anyMatch(f -> f.getFieldCode().equals("cloning_validation_validation_history"))) {
                entry = e;
            }
        }
        if (entry == null) {
            throw new InvalidDocumentException.NoValidationInformationException(document);
        }

        for (DocumentHistoryEntryField field : entry.getFields()) {
            switch (field.getFieldCode()) {
                case "cloning_validation_validation_history":
                    // Any status text other than the exact valid message, including an empty one,
                    // counts as invalid.
                    validated = field.getFieldValue().equals("Validation status set as Valid") ? State.VALID : State.INVALID;
                    break;
                case "cloning_validation_validating_clone":
                    primaryClone = field.getFieldValue();
                    break;
                case "cloning_validation_other_clones":
                    if(!field.getFieldValue().isEmpty())
                        otherValidClones = List.of(field.getFieldValue().split("Additional valid clones were ")[1].split(", "));
                    break;
                case "cloning_validation_invalid_clones":
                    if(!field.getFieldValue().isEmpty())
                        invalidClones = List.of(field.getFieldValue().split(", "));
                    break;
                default:
                    // Do nothing, as this field code does not inform us about the Validation History
                    break;
            }
        }

        // Missing notes leave constructId null, which is rejected below just like a note without a
        // sequenceId.
        DocumentNote note = document.getDocumentNotes(false).getNote("dotmaticsLuma");
        if (note != null) {
            constructId = (String) note.getFieldValue("sequenceId");
        }

        if (constructId == null) {
            throw new InvalidDocumentException.NoSequenceIdException(document);
        }

    }

    /**
     * @return true if there is a valid clone associated with the analyzed Construct, false otherwise.
     */
    public boolean isValid() {
        // Needs both a primary clone and a valid status; a valid status with no validating clone
        // still reports false.
        return primaryClone != null && validated == State.VALID;
    }

    /**
     * @return true if there are clones attached to the Construct that was originally analyzed, false otherwise.
     */
    public boolean hasClones() {
        // True even when every listed clone is invalid.
        return primaryClone != null || !otherValidClones.isEmpty() || !invalidClones.isEmpty();
    }

    /**
     * @return a List of {@link ValidatingClone}s, each holding a clone name and its state, representing all
     * the clones attached to the Construct that was originally analyzed.
     */
    public List<ValidatingClone> getAllClones() {
        // Order is primary clone first, then other valid clones, then invalid clones.
        Stream<ValidatingClone> stream;
        if (primaryClone == null) {
            stream = Stream.empty();
        } else {
            // The primary clone takes the recorded status, which may be null if no status field
            // was read.
            stream = Stream.of(new ValidatingClone(primaryClone, validated));
        }
        Stream<ValidatingClone> otherClones = Stream.concat(otherValidClones.stream().map(c -> new ValidatingClone(c, State.VALID)),
                invalidClones.stream().map(c -> new ValidatingClone(c, State.INVALID)));
        return Stream.concat(stream, otherClones)
                .collect(Collectors.toList());
    }

    /**
     * Inner class, so each instance keeps a reference to its ValidationInformation.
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
