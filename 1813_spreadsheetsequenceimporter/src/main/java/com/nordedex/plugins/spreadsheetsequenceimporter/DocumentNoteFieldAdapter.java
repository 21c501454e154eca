/*
 * Adapts a field inside a document note type to the MetadataField interface, keeping the note type
 * code beside the field so values land on the right note. Reading looks up the note of that type
 * and returns null when the document has none. Writing reuses the existing note or creates one
 * from the note type registry, sets the field and saves notes back only when the set call returns
 * true. Validation runs every constraint of the note field, and equality and hashing use the field
 * code only.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides a new {@link MetadataField} implementation specific to a {@link DocumentNoteField} implementation.
 *
 */
final class DocumentNoteFieldAdapter implements MetadataField {

    private final DocumentNoteField noteField;
    private final String noteTypeCode;

    DocumentNoteFieldAdapter(String noteTypeCode, DocumentNoteField noteField) {
        this.noteField = noteField;
        this.noteTypeCode = noteTypeCode;
    }

    @Override
    public String getCode() {
        return noteField.getCode();
    }

    @Override
    public String getName() {
        return noteField.getName();
    }

    @Override
    public DocumentField getDocumentField() {
        return noteField.getDocumentFieldCopy();
    }

    @Override
    public Object getValue(AnnotatedPluginDocument document) {
        String noteTypeCode = getNoteTypeCode();
        DocumentNote testNote = document.getDocumentNotes(false).getNote(noteTypeCode);
        // A document without a note of this type has no value for the field, so null is returned
        // and no note is created on a read.
        if (Objects.isNull(testNote)) {
            return null;
        }
        return testNote.getFieldValue(getCode());
    }

    @Override
    public void setValue(AnnotatedPluginDocument document, @Nullable Object value) {
        DocumentNote note = getOrCreateNote(getNoteTypeCode(), document);
        storeValue(note, document, value);
    }

    @Override
    public List<String> validate(Object value) {
        List<String> nonConformities = new ArrayList<>();
        // Each failed constraint adds its own text, so several messages can come back together and
        // an empty list means every constraint was met.
        for (Constraint constraint : noteField.getConstraints()) {
            if (!constraint.conformsToConstraint(value)) {
                nonConformities. add(constraint.toString());
            }
        }
        return nonConformities;
    }

    @Override
    public boolean isEnumerated() {
        return noteField.isEnumeratedField();
    }

    @Override
    public String[] getEnumerationValues() {
        return noteField.getEnumerationValues();
    }

    @Override
    public Class<?> getValueType() {
        return noteField.getValueType();
    }

    @Nonnull
    private DocumentNote getOrCreateNote(String testTypeCode, AnnotatedPluginDocument document) {
        // An existing note of the type is reused so other fields already on it keep their values;
        // a new note is made only when none exists.
        DocumentNote testNote = document.getDocumentNotes(true).getNote(testTypeCode);
        DocumentNote note = testNote == null ? createNote(testTypeCode) : testNote;
        return note;
    }

    private DocumentNote createNote(String testTypeCode) {
        DocumentNoteType noteType = DocumentNoteUtilities.getNoteType(testTypeCode);
        if (noteType == null) {
            // An unknown note type code cannot produce a note, so setValue fails here instead of
            // silently writing nothing.
            throw new IllegalStateException("\"" + testTypeCode + "\" is not a valid note type code!");
        }
        return noteType.createDocumentNote();
    }

    private void storeValue(@Nonnull DocumentNote note, AnnotatedPluginDocument document, Object value) {
        // The note is put back on the document and saved only when setFieldValue returns true;
        // otherwise nothing is written and a newly created note is dropped.
        if (note.setFieldValue(getCode(), value)) {
            AnnotatedPluginDocument.DocumentNotes notes = document.getDocumentNotes(true);
            notes.setNote(note);
            notes.saveNotes(true);
        }
    }

    public String getNoteTypeCode() {
        return noteTypeCode;
    }

    @Override
    public boolean equals(@Nonnull Object obj) {
        if(!(obj instanceof DocumentNoteFieldAdapter)) {
            return false;
        }
        // Only the field code is compared, not the note type code, so the same field code under
        // two note types gives equal adapters.
        return ((DocumentNoteFieldAdapter)obj).getCode().equals(getCode());
    }

    @Override
    public int hashCode() {
        return getCode().hashCode() * 17;
    }
}
