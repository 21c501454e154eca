package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Creates notes from name/value pairs (e.g. metadata read from a file) and attaches notes to documents.
 */
public class NoteUtilities {

    private NoteUtilities() {
    }

    /**
     * Attaches the notes to the document and saves them.
     */
    public static void addNotesToDocument(AnnotatedPluginDocument document, List<DocumentNote> notes) {
        if (notes.isEmpty()) {
            return;
        }
        AnnotatedPluginDocument.DocumentNotes documentNotes = document.getDocumentNotes(true);
        for (DocumentNote note : notes) {
            documentNotes.setNote(note);
        }
        documentNotes.saveNotes();
    }

    /**
     * Creates a note of the type with the given name, holding each value in a text field named by
     * its key. The note type is created if it doesn't exist yet, and given any fields it lacks.
     *
     * @throws DocumentOperationException if the name has no letters or digits to make a code from
     */
    public static DocumentNote getNote(String name, Map<String, String> values) throws DocumentOperationException {
        String typeCode = toCode(name);
        if (typeCode.isEmpty()) {
            throw new DocumentOperationException("A note type needs a name with letters or digits: \"" + name + "\"");
        }
        DocumentNoteType type = DocumentNoteUtilities.getNoteType(typeCode);
        if (type == null) {
            List<DocumentNoteField> fields = new ArrayList<DocumentNoteField>();
            for (String key : values.keySet()) {
                fields.add(createField(key));
            }
            type = DocumentNoteUtilities.createNewNoteType(typeCode, name, name, fields, true);
        } else {
            boolean changed = false;
            for (String key : values.keySet()) {
                if (type.getField(toCode(key)) == null) {
                    type.setField(createField(key));
                    changed = true;
                }
            }
            if (changed) {
                DocumentNoteUtilities.setNoteType(type);
            }
        }
        DocumentNote note = type.createDocumentNote();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            note.setFieldValue(toCode(entry.getKey()), entry.getValue());
        }
        return note;
    }

    private static DocumentNoteField createField(String name) {
        return DocumentNoteField.createTextNoteField(toCode(name), name, "", Collections.emptyList(), true);
    }

    /**
     * @return the name as a code: its letters and digits in lower camel case, e.g. "Sample ID (2)" gives "sampleID2"
     */
    private static String toCode(String name) {
        StringBuilder code = new StringBuilder();
        boolean newWord = false;
        for (char c : name.toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                if (code.length() == 0) {
                    code.append(Character.isDigit(c) ? "n" + c : String.valueOf(Character.toLowerCase(c)));
                } else {
                    code.append(newWord ? Character.toUpperCase(c) : c);
                }
                newWord = false;
            } else {
                newWord = true;
            }
        }
        return code.toString();
    }
}
