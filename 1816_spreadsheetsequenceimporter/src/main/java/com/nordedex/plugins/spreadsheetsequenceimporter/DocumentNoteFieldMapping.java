/*
 * Adapts one field of a document note type to the MetadataField interface, so a spreadsheet value
 * can be read from or written into a named note on a document. A read looks up the note and gives
 * null if it is absent. A write takes the existing note or creates a new one of that type, sets
 * the field, and saves the notes only when the note accepts the value. Validation runs the note
 * field's constraints, and equality uses the field code alone.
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
* Mapping for a field of a document note type.
*
*/
class DocumentNoteFieldMapping implements MetadataField {

    private DocumentNoteField noteField;
    private String noteType;

    DocumentNoteFieldMapping(String noteType, DocumentNoteField field) {
        this.noteField = field;
        this.noteType = noteType;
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
    public Object getValue(AnnotatedPluginDocument annotatedPluginDocument) {
        String type = getNoteType();
        // Reads use getDocumentNotes(false), while writes use true; a missing note of this type
        // reads as null.
        DocumentNote note = annotatedPluginDocument.getDocumentNotes(false).getNote(type);
        if(Objects.isNull(note)) {
            return null;
        }
        return note.getFieldValue(getCode());
    }

    @Override
    public void setValue(AnnotatedPluginDocument annotatedPluginDocument, @Nullable Object value) {
        DocumentNote note = getOrCreateNote(getNoteType(), annotatedPluginDocument);
        storeValue(note, annotatedPluginDocument, value);
    }

    @Override
    public List<String> validate(Object value) {
        List<String> errorList = new ArrayList<>();
        // Each failed constraint adds its toString as one message, so an empty list means the
        // value met every constraint. For example, a value failing two constraints gives two
        // messages.
        for (Constraint constraint : noteField.getConstraints()) {
            if(!constraint.conformsToConstraint(value)) {
                errorList.add(constraint.toString());
            }
        }
        return errorList;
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
    private DocumentNote getOrCreateNote(String type, AnnotatedPluginDocument annotatedPluginDocument) {
        final AnnotatedPluginDocument.DocumentNotes notes = annotatedPluginDocument.getDocumentNotes(true);
        DocumentNote note = notes.getNote(type);
        if(Objects.isNull(note)) {
            note = createNoteForType(type);
        }
        return note;
    }

    private DocumentNote createNoteForType(String type) {
        final DocumentNoteType documentNoteType = DocumentNoteUtilities.getNoteType(type);
        // An unknown type code fails with IllegalStateException instead of returning null.
        if(Objects.isNull(documentNoteType)) {
            throw new IllegalStateException("\"" + type  + "\" is not a valid note type code!");
        }
        return documentNoteType.createDocumentNote();
    }

    private void storeValue(@Nonnull DocumentNote note, AnnotatedPluginDocument annotatedPluginDocument, Object value) {
        // When setFieldValue returns false, the document notes are left untouched and the value is
        // dropped.
        boolean fieldIsValid = note.setFieldValue(getCode(), value);
        if(fieldIsValid) {
            AnnotatedPluginDocument.DocumentNotes documentNotes = annotatedPluginDocument.getDocumentNotes(true);
            documentNotes.setNote(note);
            // The note is set and the notes are saved in the same step, so every accepted value
            // triggers a save.
            documentNotes.saveNotes(true);
        }
    }

    public String getNoteType() { return  noteType; }

    /**
     * The note type is not compared, so fields with the same code in two note types count as
     * equal; hashCode follows the same rule.
     */
    @Override
    public boolean equals(@Nonnull Object o) {
        if(!(o instanceof DocumentNoteFieldMapping)) {
            return false;
        }
        return ((DocumentNoteFieldMapping)o).getCode().equals(getCode());
    }

    @Override
    public int hashCode() {
        int result = getCode().hashCode();
        result *= 17;
        return result;
    }
}
