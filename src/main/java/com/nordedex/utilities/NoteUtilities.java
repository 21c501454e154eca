package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

/**
 * Helpers for attaching notes to documents.
 */
public final class NoteUtilities {

    private NoteUtilities() {
    }

    /**
     * Sets each note on the document (replacing a note of the same type) and saves the notes.
     */
    public static void addNotesToDocument(AnnotatedPluginDocument document, List<DocumentNote> notes) {
        AnnotatedPluginDocument.DocumentNotes documentNotes = document.getDocumentNotes(true);
        for (DocumentNote note : notes) {
            documentNotes.setNote(note);
        }
        documentNotes.saveNotes();
    }

    /**
     * @return the registered note type with this code, or (when there is none) a new one with the name and
     *         fields, registered here
     * @throws DocumentOperationException if the note type cannot be made
     */
    public static DocumentNoteType getNoteType(String name, String code, List<DocumentNoteField> fields) throws DocumentOperationException {
        DocumentNoteType type = DocumentNoteUtilities.getNoteType(code);
        if (type != null) {
            return type;
        }
        try {
            type = DocumentNoteUtilities.createNewNoteType(name, code, name, fields, true);
        } catch (IllegalArgumentException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
        DocumentNoteUtilities.setNoteType(type);
        return type;
    }

    /**
     * @return a note of the type named {@code name} (registered on first use) with one text field holding {@code value}
     */
    public static DocumentNote getOneFieldNote(String name, String value) throws DocumentOperationException {
        return getNote(name, java.util.Collections.singletonMap(name, value));
    }

    /**
     * @return a note of the type named {@code name} (registered on first use) with one text field per entry of
     *         {@code values}, each holding its value
     */
    public static DocumentNote getNote(String name, java.util.Map<String, String> values) throws DocumentOperationException {
        List<DocumentNoteField> fields = new java.util.ArrayList<DocumentNoteField>();
        for (String fieldName : values.keySet()) {
            fields.add(DocumentNoteField.createTextNoteField(fieldName, fieldName, toCode(fieldName), java.util.Collections.emptyList(), true));
        }
        DocumentNoteType type = getNoteType(name, toCode(name), fields);
        for (DocumentNoteField field : fields) {
            if (type.getField(field.getCode()) == null) {
                type.setField(field);
                DocumentNoteUtilities.setNoteType(type);
            }
        }
        DocumentNote note = type.createDocumentNote();
        for (java.util.Map.Entry<String, String> entry : values.entrySet()) {
            note.setFieldValue(toCode(entry.getKey()), entry.getValue());
        }
        return note;
    }

    private static String toCode(String name) {
        return "vnti" + name.replaceAll("[^A-Za-z0-9]", "");
    }
}
