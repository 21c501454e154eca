/*
 * Links sequence documents to Luma records through a custom document note, and converts sequences
 * to and from Luma JSON. MetadataBuilder collects field values, merges them over any note already
 * on a document and writes a new note, creating or rebuilding the shared note type first under a
 * lock. parseSequences normalises incoming JSON, imports it through a temporary file, tags each
 * imported document with one shared builder's fields and returns editable copies. toJson goes the
 * other way, writing a document's nucleotide and then protein sequences into one JSON value.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.jsonimportexport.ConversionUtilities;
import com.nordedex.plugins.jsonimportexport.JacksonUtilities;
import com.nordedex.plugins.jsonimportexport.JsonSequenceAndAnnotationsImporter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import jebl.util.ProgressListener;

public class LumaDocuments {

    /**
     * Code of the note type; every read and write of Luma metadata looks the note up by this code.
     */
    public static final String noteTypeName = "dotmaticsLuma";
    /**
     * Each key below is both a field code in the note type and a key in MetadataBuilder.fields,
     * and isOutdatedNoteType checks for them, so renaming one makes getNoteType rebuild the type.
     */
    public static final String sequenceIdKey = "sequenceId";
    public static final String setNameKey = "setName";
    public static final String designSetIdKey = "designSetId";
    public static final String registrationIdKey = "registrationId";
    public static final String materialIdKey = "materialId";
    public static final String proteinIdsKey = "proteinIds";

    private LumaDocuments() {}

    /**
     * Fluent builder for one note's worth of fields. The target document may be given up front or
     * set later, and setDocument lets one builder be reused across many documents, as
     * parseSequences does.
     */
    public static class MetadataBuilder {

        AnnotatedPluginDocument document;
        /**
         * Values set on this builder, keyed by the field keys above; when merged they override
         * values already on the document.
         */
        Map<String, String> fields = new HashMap<>();

        private MetadataBuilder(AnnotatedPluginDocument document) {
            this.document = document;
        }

        private MetadataBuilder() {
        }

        /**
         * Reads one field of an existing note as a String and puts it into target under the same
         * key, whether or not the note holds a value for it.
         */
        private void copyField(Map<String, String> target, DocumentNote source, String key) {
            target.put(key, (String) source.getFieldValue(key));
        }

        public static MetadataBuilder forDocument(AnnotatedPluginDocument document) {
            return new MetadataBuilder(document);
        }

        public static MetadataBuilder create() {
            return new MetadataBuilder();
        }

        public MetadataBuilder setDocument(AnnotatedPluginDocument document) {
            this.document = document;
            return this;
        }

        public MetadataBuilder setRegistrationId(String registrationId) {
            fields.put(registrationIdKey, registrationId);
            return this;
        }

        public MetadataBuilder setMaterialId(String materialId) {
            fields.put(LumaDocuments.materialIdKey, materialId);
            return this;
        }

        public MetadataBuilder setSequenceId(String sequenceId) {
            fields.put(sequenceIdKey, sequenceId);
            return this;
        }

        public MetadataBuilder setDesignSetId(String designSetId) {
            fields.put(designSetIdKey, designSetId);
            return this;
        }

        /**
         * A null list is stored as the empty string; otherwise the ids are joined with commas, so
         * ["P1", "P2"] becomes "P1,P2".
         */
        public MetadataBuilder setProteinIds(List<String> proteinIds) {
            fields.put(proteinIdsKey, proteinIds == null ? "" : String.join(",", proteinIds));
            return this;
        }

        /**
         * Sets the construct set name.
         *
         * @param setName corresponds to the "Construct Set Name" property in the Luma Details.
         * @return The {@link MetadataBuilder} itself.
         */
        public MetadataBuilder setSetName(String setName) {
            fields.put(setNameKey, setName);
            return this;
        }

        /**
         * Removes the existing Luma note from the document, then attaches a new one with this builder's fields.
         */
        public void replaceNotes() {
            // Checked here as well as in mergeAndAttach so a missing document fails before the
            // existing note is removed.
            if (document == null) {
                throw new IllegalStateException("Document must be present to attach metadata.");
            }
            AnnotatedPluginDocument.DocumentNotes documentNotes = document.getDocumentNotes(true);
            // Removing and saving before the merge means mergeAndAttach finds no note, so only
            // this builder's fields end up on the document.
            documentNotes.removeNote(noteTypeName);
            documentNotes.saveNotes();
            mergeAndAttach();
        }

        /**
         * Merges this builder's fields over the current note and writes the result: keys set on
         * the builder override, and the other carried-over keys are kept.
         */
        public void attach() {
            mergeAndAttach();
        }

        private void mergeAndAttach() {
            if (document == null) {
                throw new IllegalStateException("Document must be present to attach metadata.");
            }
            DocumentNote note = document.getDocumentNotes(true).getNote(noteTypeName);
            Map<String, String> fieldsToAdd = new HashMap<>();
            // Only five keys are carried over from the old note; proteinIds is not among them, so
            // the rewritten note has protein ids only when this builder set them.
            if (note != null) {
                copyField(fieldsToAdd, note, setNameKey);
                copyField(fieldsToAdd, note, sequenceIdKey);
                copyField(fieldsToAdd, note, designSetIdKey);
                copyField(fieldsToAdd, note, registrationIdKey);
                copyField(fieldsToAdd, note, materialIdKey);
            }
            // Applied after the copy so builder values replace old ones; an old setName "A" with
            // the builder's setName "B" yields "B".
            fieldsToAdd.putAll(fields);
            writeNote(document, fieldsToAdd);
        }

        /**
         * Builds a brand-new note of the current note type from the merged map, stores it with
         * setNote and saves the notes.
         */
        private static void writeNote(AnnotatedPluginDocument document, Map<String, String> fieldsToAdd) {
            AnnotatedPluginDocument.DocumentNotes documentNotes = document.getDocumentNotes(true);
            // getNoteType runs on every write, so each note is built against a type that passed
            // the isOutdatedNoteType check.
            DocumentNote note = getNoteType().createDocumentNote();
            for (Map.Entry<String, String> entry : fieldsToAdd.entrySet()) {
                note.setFieldValue(entry.getKey(), entry.getValue());
            }
            documentNotes.setNote(note);
            documentNotes.saveNotes();
        }

        /**
         * Synchronized because page results can be parsed on several pool threads at once; without
         * the lock two threads could both see an outdated type and each register a new one.
         */
        private static synchronized DocumentNoteType getNoteType() {
            DocumentNoteType existing = DocumentNoteUtilities.getNoteType(noteTypeName);
            if (isOutdatedNoteType(existing)) {
                // The rebuilt type has six text fields whose display labels differ from their
                // codes; for example sequenceIdKey is shown as "Submission ID".
                existing = DocumentNoteUtilities.createNewNoteType(
                        "Luma Details",
                        noteTypeName,
                        "",
                        List.of(
                                DocumentNoteField.createTextNoteField("Submission ID", "", sequenceIdKey, Collections.emptyList(), false),
                                DocumentNoteField.createTextNoteField("Construct Set Name", "", setNameKey, Collections.emptyList(), false),
                                DocumentNoteField.createTextNoteField("Design Set ID", "", designSetIdKey, Collections.emptyList(), false),
                                DocumentNoteField.createTextNoteField("Registration ID", "", registrationIdKey, Collections.emptyList(), false),
                                DocumentNoteField.createTextNoteField("Material ID", "", materialIdKey, Collections.emptyList(), false),
                                DocumentNoteField.createTextNoteField("Antibody Protein ID", "", proteinIdsKey, Collections.emptyList(), false)
                        ),
                        true
                );
                // Registers the new type so later lookups by noteTypeName return it.
                DocumentNoteUtilities.setNoteType(existing);
            }
            return existing;
        }

        /**
         * True when no type is registered, when any of the six field codes is absent, or when the
         * type's name differs from the literal compared below; any true result makes getNoteType
         * build a fresh type.
         */
        private static boolean isOutdatedNoteType(DocumentNoteType type) {
            if (type == null) {
                return true;
            }
            return type.getField(sequenceIdKey) == null
                    || type.getField(setNameKey) == null
                    || type.getField(designSetIdKey) == null
                    || type.getField(registrationIdKey) == null
                    || type.getField(materialIdKey) == null
                    || !type.getName().equals("Submission ID")
                    || type.getField(proteinIdsKey) == null
                    ;
        }

    }

    /**
     * Returns null when the document has no Luma note, otherwise the design set id field read from
     * it.
     */
    public static String getDesignSetId(AnnotatedPluginDocument document) {
        DocumentNote luma = document.getDocumentNotes(true).getNote(noteTypeName);
        if (luma == null) {
            return null;
        }
        return (String) luma.getFieldValue(designSetIdKey);
    }

    /**
     * Same lookup as getDesignSetId, reading the sequence id field instead.
     */
    public static String getSequenceId(AnnotatedPluginDocument document) {
        DocumentNote luma = document.getDocumentNotes(true).getNote(noteTypeName);
        if (luma == null) {
            return null;
        }
        return (String) luma.getFieldValue(sequenceIdKey);
    }


    /* JSON */

    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Member names used by the normalisation passes: the nested sequence object and the per-entry
     * annotations array.
     */
    private static final String sequenceKey = "sequence";
    private static final String annotationsKey = "annotations";

    /**
     * Nucleotide sequences come first, then protein sequences, both produced by
     * ConversionUtilities; the shared Jackson mapper writes them in one pass into memory, and the
     * bytes are then decoded as UTF-8.
     */
    public static String toJson(PluginDocument document) throws DocumentOperationException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Stream<Object> stream = Stream.concat(
                    ConversionUtilities.toSequenceStream(document, SequenceDocument.Alphabet.NUCLEOTIDE),
                    ConversionUtilities.toSequenceStream(document, SequenceDocument.Alphabet.PROTEIN)
            );
            JacksonUtilities.MAPPER.writer().writeValue(out, stream);
            return out.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Any I/O failure while writing is rethrown as a DocumentOperationException that keeps
            // the original message and cause.
            throw new DocumentOperationException("Failed to get JSON: " + e.getMessage(), e);
        }
    }

    public static String getJson(AnnotatedPluginDocument document) throws DocumentOperationException {
        return toJson(document.getDocument());
    }

    /**
     * Null, blank or the literal "null" yields an empty list. Any other failure is logged together
     * with the JSON and rethrown as IllegalStateException. The same builder is attached to every
     * imported document, so all of them get identical metadata.
     */
    public static List<SequenceDocument> parseSequences(
            String json,
            MetadataBuilder projectMetadata
    ) {
        try {
            if (json == null || json.isBlank() || json.trim().equalsIgnoreCase("null")) {
                return Collections.emptyList();
            }
            // A single object is wrapped into a one-element array so the passes below can iterate
            // entries: {"sequence":{...}} becomes [{"sequence":{...}}]. The test is on the
            // untrimmed string, so only input whose first character is { is wrapped.
            if (json.startsWith("{")) {
                json = "[" + json + "]";
            }
            // Missing sequence strings and annotation arrays are filled in before import, so each
            // object entry carries both members.
            json = fillEmptySequences(json);
            json = fillEmptyAnnotations(json);
            // The importer reads from a file, so the normalised JSON is written to a temporary
            // .json file first.
            File tmp = FileUtilities.createTempFile("", ".json", true);
            FileUtilities.writeTextToFile(tmp, json);
            List<SequenceDocument> documents = new ArrayList<>();
            JsonSequenceAndAnnotationsImporter importer = new JsonSequenceAndAnnotationsImporter();
            // Both callback overloads do the same work: attach the metadata, then collect an
            // editable copy. Each returns null to the importer.
            importer.importDocuments(tmp, new DocumentFileImporter.ImportCallback() {
                @Override
                public AnnotatedPluginDocument addDocument(PluginDocument document) {
                    AnnotatedPluginDocument wrapped = DocumentUtilities.createAnnotatedPluginDocument(document);
                    // setDocument mutates the shared builder, so attach writes the note onto the
                    // document just wrapped.
                    projectMetadata.setDocument(wrapped).attach();
                    try {
                        // A failed copy is logged and that document is left out of the result
                        // while the import carries on.
                        documents.add(SequenceUtilities.createSequenceCopyEditable((SequenceDocument) wrapped.getDocument()));
                    } catch (DocumentOperationException e) {
                        Logs.warning("Error creating sequence copy: " + e.getMessage());
                    }
                    return null;
                }

                @Override
                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                    projectMetadata.setDocument(document).attach();
                    try {
                        documents.add(SequenceUtilities.createSequenceCopyEditable((SequenceDocument)document.getDocument()));
                    } catch (DocumentOperationException e) {
                        Logs.warning("Error creating sequence copy: " + e.getMessage());
                    }
                    return null;
                }
            }, ProgressListener.EMPTY);
            return documents;
        } catch (Exception e) {
            // The full JSON is included so the failing input can be inspected in the log.
            Logs.warning("Error converting sequence json to document: " + e.getMessage() + ", the sequence json is:" + json);
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * For each object entry whose "sequence" member is an object without a non-null "sequence"
     * string, adds an empty one: {"sequence":{"name":"x"}} becomes
     * {"sequence":{"name":"x","sequence":""}}. Entries whose member is missing or not an object
     * are left alone.
     */
    private static String fillEmptySequences(String json)
            throws JsonProcessingException
    {
        JsonNode root = mapper.readTree(json);
        for (JsonNode node : root) {
            if (node instanceof ObjectNode obj) {
                JsonNode sequence = obj.get(sequenceKey);
                if (sequence instanceof ObjectNode && !sequence.hasNonNull("sequence")) {
                    ((ObjectNode) sequence).put("sequence", "");
                }
            }
        }
        return mapper.writeValueAsString(root);
    }

    /**
     * Gives every object entry that lacks a non-null "annotations" member an empty array, so
     * {"sequence":{...}} gains "annotations":[], and an explicit null is replaced too.
     */
    private static String fillEmptyAnnotations(String json)
            throws JsonProcessingException
    {
        JsonNode root = mapper.readTree(json);
        for (JsonNode node : root) {
            if (node instanceof ObjectNode obj && !obj.hasNonNull(annotationsKey)) {
                obj.putArray(annotationsKey);
            }
        }
        return mapper.writeValueAsString(root);
    }
}
