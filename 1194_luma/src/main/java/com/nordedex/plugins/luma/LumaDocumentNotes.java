/*
 * Records Luma identifiers on a document in one custom note, and writes a document's sequences out
 * as JSON. Both public setters go through writeNoteField, which builds a field map that leaves out
 * null values. saveNotes then puts a newly created note of this type, holding only those fields,
 * on the document and saves it. The note type is looked up by NOTE_TYPE_NAME and, if absent,
 * created and registered inside a synchronized method.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.jsonimportexport.ConversionUtilities;
import com.nordedex.plugins.jsonimportexport.JacksonUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class LumaDocumentNotes {
    /**
     * Key under which the note type is registered and looked up.
     */
    public static final String NOTE_TYPE_NAME = "dotmaticsLuma";
    public static final String SET_ID_FIELD = "setId";
    public static final String SEQUENCE_ID_FIELD = "sequenceId";
    public static final String SET_NAME_FIELD = "setName";

    private LumaDocumentNotes() {}

    /**
     * Stores the id under SET_ID_FIELD together with the set name. Either value may be null and is
     * then left out of the note.
     */
    public static void setSetIdNote(
            AnnotatedPluginDocument annotatedPluginDocument,
            String setId,
            String setName) {
        writeNoteField(annotatedPluginDocument, setId, setName, SET_ID_FIELD);
    }

    public static void setSequenceIdNote(
            AnnotatedPluginDocument annotatedPluginDocument,
            String sequenceId,
            String setName) {
        writeNoteField(annotatedPluginDocument, sequenceId, setName, SEQUENCE_ID_FIELD);
    }

    private static void writeNoteField(
            AnnotatedPluginDocument annotatedPluginDocument,
            String id,
            String setName,
            String fieldKey) {
        // Null values are skipped so that an absent id or name leaves the field unset rather than
        // holding an empty value.
        Map<String, String> valuesMap = new HashMap<>();
        if (id != null) {
            valuesMap.put(fieldKey, id);
        }
        if (setName != null) {
            valuesMap.put(SET_NAME_FIELD, setName);
        }
        saveNotes(annotatedPluginDocument, valuesMap);
    }

    private static void saveNotes(AnnotatedPluginDocument annotatedPluginDocument, Map<String, String> values) {
        AnnotatedPluginDocument.DocumentNotes notes = annotatedPluginDocument.getDocumentNotes(true);
        // A new note is built on each call, so it holds only the fields in values and none carried
        // over from an earlier write.
        DocumentNote note = getNoteType().createDocumentNote();
        for (Map.Entry<String, String> value : values.entrySet()) {
            note.setFieldValue(value.getKey(), value.getValue());
        }
        notes.setNote(note);
        // Persists the notes after the note is set; without this call the change is not saved.
        notes.saveNotes();
    }

    /**
     * Synchronized, so the lookup and the creation run under one lock and two threads cannot both
     * find the type missing and register it.
     */
    private static synchronized DocumentNoteType getNoteType() {
        DocumentNoteType type = DocumentNoteUtilities.getNoteType(NOTE_TYPE_NAME);
        if (type == null) {
            List<DocumentNoteField> fields = List.of(
                    DocumentNoteField.createTextNoteField(
                            "Sequence ID",
                            "",
                            SEQUENCE_ID_FIELD,
                            Collections.emptyList(),
                            false
                    ),
                    DocumentNoteField.createTextNoteField(
                            "Set Name",
                            "",
                            SET_NAME_FIELD,
                            Collections.emptyList(),
                            false
                    )
            );
            // Registers the type through setNoteType, so later calls find it by name instead of
            // building it again.
            type = DocumentNoteUtilities.createNewNoteType("Luma Details", NOTE_TYPE_NAME, "", fields, true);
            DocumentNoteUtilities.setNoteType(type);
        }
        return type;
    }

    public static String toJson(PluginDocument document) throws DocumentOperationException {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Nucleotide sequences come first and protein sequences after them, and the combined
            // stream is written as one value with the shared Jackson mapper.
            Stream<?> sequences = Stream.concat(
                    ConversionUtilities.toSequenceStream(document, SequenceDocument.Alphabet.NUCLEOTIDE),
                    ConversionUtilities.toSequenceStream(document, SequenceDocument.Alphabet.PROTEIN));
            JacksonUtilities.MAPPER.writer().writeValue(stream, sequences);
            // The buffer holds the mapper's output bytes and is decoded as UTF-8 to give the
            // returned string.
            return stream.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to get JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Unwraps the annotated document and delegates to toJson.
     */
    public static String toJsonFromAnnotated(AnnotatedPluginDocument annotatedPluginDocument) throws DocumentOperationException {
        return toJson(annotatedPluginDocument.getDocument());
    }

}
