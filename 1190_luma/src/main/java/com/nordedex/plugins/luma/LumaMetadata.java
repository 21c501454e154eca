package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata describing the origin of a sequence in Luma.
 *
 * <p>An immutable bag of string-valued fields stored on a document note under the
 * {@code dotmaticsLuma} document note type. Known fields are exposed through named accessors.
 *
 * <p>All {@code with*} methods return a new instance rather than mutating the receiver.
 * Persistence to a document is a separate, explicit step via {@link #saveToDocument}.
 */
public class LumaMetadata {

    /**
     * Holds only non-null values; withValue removes a key when given null. Insertion order is kept
     * only within a copy, since the with* and from* paths build from HashMaps.
     */
    private final Map<String, String> values;

    /**
     * Creates empty Luma metadata.
     */
    public LumaMetadata() {
        this(Map.of());
    }

    /**
     * Creates Luma metadata with the given fields.
     *
     * @param values Luma metadata field values
     */
    public LumaMetadata(Map<String, String> values) {
        // Defensive copy, so later changes to the caller's map do not leak in.
        this.values = new LinkedHashMap<>(values);
    }

    public Map<String, String> getValues() {
        // Returns a copy; changing it does not affect this instance.
        return new LinkedHashMap<>(values);
    }

    /**
     * Only these names are read from or cleared on notes and sequences. saveToDocument keeps only
     * these names from an existing note. A new field must be added here and to the note type.
     */
    private static final List<String> METADATA_FIELD_NAMES = List.of(
            "sequenceId", "setName", "designSetId", "registrationId", "materialId", "proteinIds"
    );

    /**
     * Separates the protein IDs stored in the single proteinIds field, see {@link #getProteinIds()}.
     */
    private static final String PROTEIN_ID_SEPARATOR = ",";

    /**
     * Reads the Luma metadata from a document, if present. Returns empty Luma metadata if the
     * document has no Luma note.
     *
     * @param annotatedDocument the document to read Luma metadata from
     * @return the Luma metadata from the document, or empty Luma metadata if the document has none
     */
    public static LumaMetadata fromAnnotatedDocument(AnnotatedPluginDocument annotatedDocument) {
        // Reads notes with false, while saveToDocument and removeFromDocument pass true.
        AnnotatedPluginDocument.DocumentNotes noteList = annotatedDocument.getDocumentNotes(false);
        DocumentNote note = noteList.getNote("dotmaticsLuma");
        if (note == null) {
            return new LumaMetadata();
        }
        Map<String, String> values = new HashMap<>();
        for (String name : METADATA_FIELD_NAMES) {
            Object value = note.getFieldValue(name);
            if (value != null) {
                values.put(name, value.toString());
            }
        }
        return new LumaMetadata(values);
    }

    /**
     * Reads the Luma metadata from a sequence, if present. Returns empty Luma metadata if the
     * sequence has no Luma fields.
     *
     * @param sequence the sequence to read Luma metadata from
     * @return the Luma metadata from the sequence, or empty Luma metadata if the sequence has none
     */
    public static LumaMetadata fromSequenceDocument(SequenceDocument sequence) {
        Map<String, String> values = new HashMap<>();
        for (String name : METADATA_FIELD_NAMES) {
            Object value = sequence.getFieldValue("dotmaticsLuma." + name);
            if (value != null) {
                values.put(name, value.toString());
            }
        }
        return new LumaMetadata(values);
    }

    /**
     * Lifts the Luma metadata off a sequence, then clears it from the sequence.
     *
     * @param sequence the sequence to lift Luma metadata off, cleared in place
     * @return the lifted Luma metadata (possibly empty)
     */
    public static LumaMetadata removeFromSequence(SequenceDocument sequence) {
        // Only AbstractPluginDocument exposes setFieldValue; any other sequence type throws after
        // nothing has been changed.
        if (sequence instanceof AbstractPluginDocument doc) {
            // The metadata must be read before the loop nulls the fields, or the result would be
            // empty.
            LumaMetadata metadata = fromSequenceDocument(sequence);
            DocumentNoteType noteType = LumaUtilities.getLumaNoteType();

            for (String name : METADATA_FIELD_NAMES) {
                // Clears every known field, not only those present, by writing null under the
                // prefixed key.
                DocumentField field = toDocumentField(name, noteType, noteType.getField(name));
                doc.setFieldValue(field, null);
            }
            return metadata;
        }
        throw new IllegalStateException("Cannot lift Luma metadata from sequence of type " +
                sequence.getClass().getName() + " — not an AbstractPluginDocument");
    }

    public String getSequenceId() {
        return values.get("sequenceId");
    }

    public String getSetName() {
        return values.get("setName");
    }

    public String getDesignSetId() {
        return values.get("designSetId");
    }

    public String getRegistrationId() {
        return values.get("registrationId");
    }

    public String getMaterialId() {
        return values.get("materialId");
    }

    /**
     * @return the IDs of any proteins linked to the sequence, split back out from the stored value.
     */
    public List<String> getProteinIds() {
        String stored = values.get("proteinIds");
        if (stored == null || stored.isEmpty()) {
            return List.of();
        }
        // Empty segments inside the stored value, as in "a,,b", are kept as empty strings, while
        // trailing empty segments are dropped by split.
        return List.of(stored.split(PROTEIN_ID_SEPARATOR));
    }

    public LumaMetadata withSequenceId(String sequenceId) {
        return withValue("sequenceId", sequenceId);
    }

    public LumaMetadata withSetName(String setName) {
        return withValue("setName", setName);
    }

    public LumaMetadata withDesignSetId(String designSetId) {
        return withValue("designSetId", designSetId);
    }

    public LumaMetadata withRegistrationId(String registrationId) {
        return withValue("registrationId", registrationId);
    }

    public LumaMetadata withMaterialId(String materialId) {
        return withValue("materialId", materialId);
    }

    /**
     * Sets the protein IDs, joined into a single string for storage. A {@code null} value removes
     * the field; the split happens again on the way back out in {@link #getProteinIds()}
     *
     * @param proteinIds the protein IDs, or {@code null} to clear
     */
    public LumaMetadata withProteinIds(List<String> proteinIds) {
        // An empty list stores "", which getProteinIds reads back as an empty list.
        return withValue("proteinIds", proteinIds == null ? null : String.join(PROTEIN_ID_SEPARATOR, proteinIds));
    }

    private LumaMetadata withValue(String field, String value) {
        Map<String, String> updated = new HashMap<>(values);
        if (value == null) {
            updated.remove(field);
        } else {
            updated.put(field, value);
        }
        return new LumaMetadata(updated);
    }

    /**
     * Removes the existing Luma note from the given document and writes these metadata in its
     * place, without merging.
     *
     * @param annotatedDocument the document to write Luma metadata to
     */
    public void removeFromDocument(AnnotatedPluginDocument annotatedDocument) {
        // The note is removed and saved first, so the saveToDocument that follows finds no
        // existing note and writes this instance's values without merging.
        AnnotatedPluginDocument.DocumentNotes documentNotes = annotatedDocument.getDocumentNotes(true);
        documentNotes.removeNote("dotmaticsLuma");
        documentNotes.saveNotes();
        saveToDocument(annotatedDocument);
    }

    /**
     * Merges and writes the Luma metadata to the given document, replacing any existing Luma note.
     *
     * <p>Known fields of the existing note are kept unless these metadata set a value for them,
     * in which case the value of {@code this} wins.
     *
     * @param annotatedDocument the document to write Luma metadata to
     */
    public void saveToDocument(AnnotatedPluginDocument annotatedDocument) {
        AnnotatedPluginDocument.DocumentNotes documentNotes = annotatedDocument.getDocumentNotes(true);
        DocumentNote existingNote = documentNotes.getNote("dotmaticsLuma");

        Map<String, String> mergedValues = new HashMap<>();

        if (existingNote != null) {
            for (String name : METADATA_FIELD_NAMES) {
                Object value = existingNote.getFieldValue(name);
                if (value != null) {
                    mergedValues.put(name, value.toString());
                }
            }
        }
        // Values of this instance override the existing note field by field. A field that is
        // absent here keeps its old value, so this method cannot clear a field.
        mergedValues.putAll(values);


        // A new note replaces the old one, so fields outside METADATA_FIELD_NAMES on the old note
        // are dropped.
        DocumentNote note = LumaUtilities.getLumaNoteType().createDocumentNote();
        for (Map.Entry<String, String> entry : mergedValues.entrySet()) {
            note.setFieldValue(entry.getKey(), entry.getValue());
        }
        documentNotes.setNote(note);
        documentNotes.saveNotes();
    }

    /**
     * Attaches these Luma metadata to a sequence document as document properties.
     *
     * <p>Inverse of {@link #fromSequenceDocument(SequenceDocument)}: each field is written as a
     * document property under the {@code dotmaticsLuma.} prefix.
     *
     * <p>Fields present in these metadata overwrite the matching properties; other properties are
     * untouched.
     *
     * @param sequence the sequence to attach the metadata to, updated in place
     */
    public void saveToSequence(SequenceDocument sequence) {
        // Writes only the fields present in this instance. Absent fields are not cleared, unlike
        // removeFromSequence.
        if (sequence instanceof AbstractPluginDocument doc) {
            DocumentNoteType noteType = LumaUtilities.getLumaNoteType();
            for (Map.Entry<String, String> entry : values.entrySet()) {
                String name = entry.getKey();
                DocumentField field = toDocumentField(name, noteType, noteType.getField(name));
                doc.setFieldValue(field, entry.getValue());
            }
            return;
        }
        throw new IllegalStateException("Cannot attach Luma metadata to sequence of type " +
                sequence.getClass().getName() + " — not an AbstractPluginDocument");
    }

    /**
     * The display name uses the note field's name when the note type defines one, otherwise the
     * raw key. It is followed by the note type name in parentheses.
     */
    private static DocumentField toDocumentField(String name, DocumentNoteType type, DocumentNoteField noteField) {
        return DocumentField.createStringField(
                (noteField != null ? noteField.getName() : name) + " (" + type.getName() + ")",
                "",
                "dotmaticsLuma." + name);
    }
}
