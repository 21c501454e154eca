/*
 * Adapts one field of a document note type to the FieldValueExtractor interface. Values are read
 * from and written to the document's note with the type code given at construction. Writes reuse
 * the document's existing note of that type or create a fresh one, and they push it back onto the
 * document and save only when the field value actually changed. Validation runs every constraint
 * of the note field, and adapters compare by field code alone.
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
 * Wraps a {@link DocumentNoteField} so that it can be used as a {@link FieldValueExtractor}.
 */
final class DocumentNoteFieldAdapter implements FieldValueExtractor {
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
        // Reading passes false to getDocumentNotes, and a document without this note type yields
        // null rather than creating anything.
        DocumentNote note = document.getDocumentNotes(false).getNote(noteTypeCode);
        if(Objects.isNull(note)) return null;
        return note.getFieldValue(getCode());
    }

    @Override
    public void setValue(AnnotatedPluginDocument document, @Nullable Object value) {
        saveValue(findOrCreateNote(getNoteTypeCode(), document), document, value);
    }

    /**
     * Collects the text of every constraint the value breaks; an empty list means the value is
     * valid.
     */
    @Override
    public List<String> validate(Object value) {
        List<String> messages = new ArrayList<>();
        for (Constraint constraint : noteField.getConstraints()) {
            if(!constraint.conformsToConstraint(value)) {
                messages.add(constraint.toString());
            }
        }
        return messages;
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

    /**
     * A newly created note is not attached to the document here; saveValue attaches it only if
     * setting the field changes it.
     */
    @Nonnull
    private DocumentNote findOrCreateNote(String noteTypeCode, AnnotatedPluginDocument document) {
        // Try to re-use existing note
        DocumentNote note = document.getDocumentNotes(true).getNote(noteTypeCode);
        // Create the note if it doesn't exist.
        if(note == null) {
            note = createNote(noteTypeCode);
        }
        return note;

    }

    private DocumentNote createNote(String noteTypeCode) {
        final DocumentNoteType noteType = DocumentNoteUtilities.getNoteType(noteTypeCode);
        // An unknown note type code fails with IllegalStateException instead of producing a note.
        if(noteType == null) {
           throw new IllegalStateException("\"" + noteTypeCode + "\" is not a valid note type code!");
        }
        return noteType.createDocumentNote();
    }

    private void saveValue(@Nonnull DocumentNote note, AnnotatedPluginDocument document, Object value) {
        // setFieldValue reports whether the note changed; when it did not, nothing is written back
        // or saved.
        boolean noteDataChanged = note.setFieldValue(getCode(), value);
        if(noteDataChanged) {
            AnnotatedPluginDocument.DocumentNotes noteContainer = document.getDocumentNotes(true);
            noteContainer.setNote(note);
            noteContainer.saveNotes(true);
        }
    }

    public String getNoteTypeCode() {
        return noteTypeCode;
    }

    /**
     * Only the field code is compared, not the note type code, so the same field code under two
     * note types counts as equal; hashCode follows the same rule.
     */
    @Override
    public boolean equals(@Nonnull Object o) {
        if(!(o instanceof DocumentNoteFieldAdapter)) {
            return false;
        }
        DocumentNoteFieldAdapter fieldAdapter = (DocumentNoteFieldAdapter)o;
        return fieldAdapter.getCode().equals(this.getCode());
    }

    @Override
    public int hashCode() {
        return getCode().hashCode() * 17;
    }
}
