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
 * Holds the Luma metadata fields for a single document/sequence.
 *
 * <p>This class encapsulates the reading and writing of all Luma-specific metadata. The fields are stored:
 *
 * <ul>
 * <li>In the {@code dotmaticsLuma} document note attached to an AnnotatedPluginDocument
 *     (used for {@link AnnotatedPluginDocument}-level metadata)
 * <li>As regular document fields prefixed with {@code dotmaticsLuma.} on a {@link SequenceDocument}
 *     (used for per-sequence metadata on design set members)
 * </ul>
 *
 * <p>6 fields in total. All fields accept {@code null} (unset).
 *
 * <h3>Code example</h3>
 *
 * <pre>
 * // Read from a document
 * LumaDocumentMetadata meta = LumaDocumentMetadata.readFromApd(document);
 *
 * // Copy-on-write update
 * LumaDocumentMetadata updated = meta.withSubmissionId("Protein-0042");
 *
 * // Write back
 * updated.clearAndApplyTo(document);
 * </pre>
 */
public class LumaDocumentMetadata {

    /** The immutable field values. */
    private final Map<String, String> fields;

    /** Creates empty metadata (all fields {@code null}). */
    public LumaDocumentMetadata() {
        this(Map.of());
    }

    /** Creates metadata from an arbitrary field map (all fields optional). */
    public LumaDocumentMetadata(Map<String, String> toCopy) {
        // Defensive copy; the map passed in may be mutable or a Map.of instance. Null values would
        // be kept here, and accessors return them as unset.
        fields = new LinkedHashMap<>(toCopy);
    }

    /** Returns a copy of the field map. */
    public Map<String, String> getFields() {
        return new LinkedHashMap<>(fields);
    }

    /** Codes of all Luma metadata fields. */
    private static final List<String> ALL_FIELD_CODES = List.of(
        "sequenceId",
        "setName",
        "designSetId",
        "registrationId",
        "materialId",
        "proteinIds");

    private static final String PROTEIN_IDS_DELIMITER = ",";

    // ====== Factories & reading ======

    /**
     * Reads Luma metadata from an {@link AnnotatedPluginDocument}'s document note.
     *
     * @param apd the document to read from
     * @return a new {@link LumaDocumentMetadata} with the stored values (or empty if no Luma note exists)
     */
    public static LumaDocumentMetadata readFromApd(AnnotatedPluginDocument apd) {
        // Passing false avoids creating notes, which readFromApd only needs for reading.
        DocumentNote note = apd.getDocumentNotes(false).getNote("dotmaticsLuma");
        if (note == null) {
            return new LumaDocumentMetadata();
        }
        Map<String, String> f = new HashMap<>();
        for (String code : ALL_FIELD_CODES) {
            Object val = note.getFieldValue(code);
            if (val != null) {
                // toString flattens any stored type, so non-string note values come back as their
                // string form.
                f.put(code, val.toString());
            }
        }
        return new LumaDocumentMetadata(f);
    }

    /**
     * Reads Luma metadata from a sequence within a design-set document (i.e. cached fields on the
     * SequenceDocument itself, rather than a document note).
     *
     * @param doc the sequence document
     * @return a new {@link LumaDocumentMetadata} with the stored values (or empty if no Luma fields exist)
     */
    public static LumaDocumentMetadata readFromSequenceInList(SequenceDocument doc) {
        Map<String, String> f = new HashMap<>();
        for (String code : ALL_FIELD_CODES) {
            Object val = doc.getFieldValue("dotmaticsLuma." + code);
            if (val != null) {
                f.put(code, val.toString());
            }
        }
        return new LumaDocumentMetadata(f);
    }

    /**
     * Reads the Luma fields from a sequence and then clears them from the sequence.
     *
     * @param sequenceFromDesignSet the sequence to take the metadata from
     * @return the metadata that was stored on the sequence
     * @throws IllegalStateException if the sequence is not an {@link AbstractPluginDocument}
     */
    public static LumaDocumentMetadata liftFromSequence(SequenceDocument sequenceFromDesignSet) {
        // setFieldValue exists only on AbstractPluginDocument, so other SequenceDocument types are
        // rejected rather than left partly cleared.
        if (sequenceFromDesignSet instanceof AbstractPluginDocument abstractPluginDocument) {
            LumaDocumentMetadata metadata = LumaDocumentMetadata.readFromSequenceInList(sequenceFromDesignSet);
            // Strip just the Luma fields, not the entire Luma design set note
            DocumentNoteType noteType = LumaUtils.ensureLumaNoteTypeRegistered();
            for (String shortCode : ALL_FIELD_CODES) {
                DocumentNoteField existingDesignSetIdField = noteType.getField(shortCode);
                // The definition must match the one used by applyTo(SequenceDocument), the same
                // "dotmaticsLuma." code, or the null write would not clear the cached field.
                DocumentField fieldDef = createMatchingDocumentFieldDefinition(shortCode, noteType, existingDesignSetIdField);
                abstractPluginDocument.setFieldValue(fieldDef, null);
            }

            return metadata;
        } else {
            throw new IllegalStateException(
                "Cannot lift Luma metadata from sequence of type " + sequenceFromDesignSet.getClass().getName()
                                 + " — not an AbstractPluginDocument");
        }
    }

    // ====== Field accessors ======

    public String submissionId() {
        // The stored field code is "sequenceId" even though the accessor is named submissionId;
        // the stored notes use this code.
        return fields.get("sequenceId");
    }

    public String setName() {
        return fields.get("setName");
    }

    public String designSetId() {
        return fields.get("designSetId");
    }

    public String registrationId() {
        return fields.get("registrationId");
    }

    public String materialId() {
        return fields.get("materialId");
    }

    /**
     * Returns a read-only copy of the protein IDs, parsed from the comma-separated storage value.
     * Returns an empty list if the field is {@code null} or empty.
     */
    public List<String> proteinIds() {
        String raw = fields.get("proteinIds");
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }
        // Splitting "P1,P2" gives [P1, P2]. An id that itself contains a comma would be split
        // apart, and a trailing comma is dropped by String.split.
        return List.of(raw.split(PROTEIN_IDS_DELIMITER));
    }

    // ====== Copy-on-write mutators ======

    public LumaDocumentMetadata withSubmissionId(String v) {
        return with("sequenceId", v);
    }

    public LumaDocumentMetadata withSetName(String v) {
        return with("setName", v);
    }

    public LumaDocumentMetadata withDesignSetId(String v) {
        return with("designSetId", v);
    }

    public LumaDocumentMetadata withRegistrationId(String v) {
        return with("registrationId", v);
    }

    public LumaDocumentMetadata withMaterialId(String v) {
        return with("materialId", v);
    }

    public LumaDocumentMetadata withProteinIds(List<String> v) {
        // A null list removes the field, while an empty list stores "", which proteinIds() also
        // reads back as empty.
        String joined = v == null ? null : String.join(PROTEIN_IDS_DELIMITER, v);
        return with("proteinIds", joined);
    }

    private LumaDocumentMetadata with(String code, String value) {
        // The result is a new instance and this one is left untouched; a null value removes the
        // key so it reads as unset.
        Map<String, String> updated = new HashMap<>(fields);
        if (value == null) {
            updated.remove(code);
        } else {
            updated.put(code, value);
        }
        return new LumaDocumentMetadata(updated);
    }

    // ====== Writing ======

    /**
     * Removes any existing Luma document note from an {@link AnnotatedPluginDocument} and writes this
     * metadata as a new one.
     *
     * @param apd the document to attach metadata to
     */
    public void clearAndApplyTo(AnnotatedPluginDocument apd) {
        AnnotatedPluginDocument.DocumentNotes notes = apd.getDocumentNotes(true);
        // The old note is removed and saved first so that applyTo finds no stored note and merges
        // nothing; otherwise fields absent here would survive.
        notes.removeNote("dotmaticsLuma");
        notes.saveNotes();
        applyTo(apd);
    }

    /**
     * Writes Luma metadata to an {@link AnnotatedPluginDocument}'s document note. Values already stored
     * in the note are kept unless this metadata sets the same field.
     *
     * @param apd the document to attach metadata to
     */
    public void applyTo(AnnotatedPluginDocument apd) {
        AnnotatedPluginDocument.DocumentNotes notes = apd.getDocumentNotes(true);
        DocumentNote storedNote = notes.getNote("dotmaticsLuma");

        Map<String, String> combinedValues = new HashMap<>();
        if (storedNote != null) {
            for (String code : ALL_FIELD_CODES) {
                Object val = storedNote.getFieldValue(code);
                if (val != null) {
                    combinedValues.put(code, val.toString());
                }
            }
        }
        // This metadata overrides stored values field by field, but a field unset here cannot
        // remove a stored one; clearAndApplyTo is needed for that.
        combinedValues.putAll(fields);

        // Registering the note type first ensures the note can be created and its fields set.
        DocumentNote note = LumaUtils.ensureLumaNoteTypeRegistered().createDocumentNote();
        for (Map.Entry<String, String> entry : combinedValues.entrySet()) {
            note.setFieldValue(entry.getKey(), entry.getValue());
        }
        notes.setNote(note);
        notes.saveNotes();
    }

    /**
     * Writes Luma metadata as fields on a {@link SequenceDocument} (within a design-set document).
     * The set fields are written as cached document fields prefixed with {@code dotmaticsLuma.}.
     *
     * <p>Requires the document to be an {@link AbstractPluginDocument}.
     *
     * @param doc the sequence document to attach metadata to
     * @throws IllegalStateException if {@code doc} is not an {@link AbstractPluginDocument}
     */
    public void applyTo(SequenceDocument doc) {
        if (doc instanceof AbstractPluginDocument abstractPluginDocument) {
            DocumentNoteType noteType = LumaUtils.ensureLumaNoteTypeRegistered();
            // Only fields present are written, so absent fields keep whatever value the sequence
            // already had.
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                String code = entry.getKey();
                DocumentField fieldDef =
                        createMatchingDocumentFieldDefinition(code, noteType, noteType.getField(code));
                abstractPluginDocument.setFieldValue(fieldDef, entry.getValue());
            }
        } else {
            throw new IllegalStateException(
                    "Cannot attach Luma metadata to sequence of type " + doc.getClass().getName()
                            + " — not an AbstractPluginDocument");
        }
    }

    private static DocumentField createMatchingDocumentFieldDefinition(String shortCode,
                                                                       DocumentNoteType noteType,
                                                                       DocumentNoteField existingDocumentNoteField) {
        // The display name combines the note field's label, or the raw code if the note type lacks
        // it, with the note type name, e.g. "Set Name (Luma)"; the code always carries the
        // "dotmaticsLuma." prefix that readFromSequenceInList expects.
        return DocumentField.createStringField(
                (existingDocumentNoteField != null ? existingDocumentNoteField.getName() : shortCode)
                        + " (" + noteType.getName() + ")",
                "",
                "dotmaticsLuma." + shortCode);
    }
}
