/*
 * Stores and reads a per-document note of Luma identifiers, and converts sequences to and from
 * JSON. Each setter rebuilds the whole note. It copies the fields it does not set from the current
 * note, and saveNote then writes a freshly created note, so a field that is not carried over ends
 * up blank. getOrCreateNoteType registers the note type whenever isNoteTypeMissing rejects the
 * registered one. importSequences writes the JSON to a temp file and runs the JSON importer, whose
 * callback attaches the note to each sequence before an editable copy is collected.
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
import com.fasterxml.jackson.databind.ObjectWriter;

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

public class LumaNoteUtilities {
    /**
     * The note type is registered and looked up under this code, and the other constants are the
     * field codes inside it.
     */
    public static final String NOTE_TYPE_NAME = "dotmaticsLuma";
    public static final String SEQUENCE_ID_FIELD = "sequenceId";
    public static final String SET_NAME_FIELD = "setName";
    public static final String DESIGN_SET_ID_FIELD = "designSetId";

    public static final String REGISTRATION_ID_FIELD = "registrationId";
    public static final String MATERIAL_ID_FIELD = "materialId";

    private LumaNoteUtilities() { }

    /**
     * Sets the two registration fields and carries the set name, sequence ID and design set ID
     * over from the current note. When no note exists, the new note holds only these two fields.
     */
    public static void setRegistrationDetails(
            AnnotatedPluginDocument document, String registrationId, String materialId
    ) {
        Map<String, String> fields = new HashMap<>();
        AnnotatedPluginDocument.DocumentNotes docNotes = document.getDocumentNotes(true);
        DocumentNote docNote = docNotes.getNote(NOTE_TYPE_NAME);
        fields.put("registrationId", registrationId);
        fields.put("materialId", materialId);
        if (docNote != null) {
            // Carried values may be null when the old note never had them, and they are written
            // back as null.
            fields.put(SET_NAME_FIELD, (String) docNote.getFieldValue(SET_NAME_FIELD));
            fields.put(SEQUENCE_ID_FIELD, (String) docNote.getFieldValue(SEQUENCE_ID_FIELD));
            fields.put(DESIGN_SET_ID_FIELD, (String) docNote.getFieldValue(DESIGN_SET_ID_FIELD));
        }
        saveNote(document, fields);
    }

    /**
     * Sets the sequence-side IDs while keeping the set name and both registration IDs. Without the
     * copy below, saving sequence details would wipe any registration already attached.
     */
    public static void setSequenceDetails(
            AnnotatedPluginDocument document, String sequenceId, String designSetId
    ) {
        Map<String, String> fields = new HashMap<>();
        AnnotatedPluginDocument.DocumentNotes docNotes = document.getDocumentNotes(true);
        DocumentNote docNote = docNotes.getNote(NOTE_TYPE_NAME);
        fields.put(SEQUENCE_ID_FIELD, sequenceId);
        fields.put(DESIGN_SET_ID_FIELD, designSetId);
        if (docNote != null) {
            fields.put(SET_NAME_FIELD, (String) docNote.getFieldValue(SET_NAME_FIELD));
            fields.put(REGISTRATION_ID_FIELD, (String) docNote.getFieldValue(REGISTRATION_ID_FIELD));
            fields.put(MATERIAL_ID_FIELD, (String) docNote.getFieldValue(MATERIAL_ID_FIELD));
        }
        saveNote(document, fields);
    }

    /**
     * Sets all three sequence-side fields at once and keeps only the registration and material IDs
     * from the current note.
     */
    public static void setSequenceAndSetDetails(
            AnnotatedPluginDocument document, String sequenceId, String setName, String designSetId
    ) {
        Map<String, String> fields = new HashMap<>();
        AnnotatedPluginDocument.DocumentNotes docNotes = document.getDocumentNotes(true);
        DocumentNote docNote = docNotes.getNote(NOTE_TYPE_NAME);
        fields.put(SEQUENCE_ID_FIELD, sequenceId);
        fields.put(SET_NAME_FIELD, setName);
        fields.put(DESIGN_SET_ID_FIELD, designSetId);
        if (docNote != null) {
            fields.put(REGISTRATION_ID_FIELD, (String) docNote.getFieldValue(REGISTRATION_ID_FIELD));
            fields.put(MATERIAL_ID_FIELD, (String) docNote.getFieldValue(MATERIAL_ID_FIELD));
        }
        saveNote(document, fields);
    }

    /**
     * Builds a brand-new note from the type instead of editing the current one, so the callers'
     * copying of fields is the only thing that preserves them. The saveNotes call persists the
     * change; setNote alone only stages it on the notes object.
     */
    private static void saveNote(AnnotatedPluginDocument document, Map<String, String> fields) {
        AnnotatedPluginDocument.DocumentNotes docNotes = document.getDocumentNotes(true);
        DocumentNote docNote = getOrCreateNoteType().createDocumentNote();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            docNote.setFieldValue(e.getKey(), e.getValue());
        }
        docNotes.setNote(docNote);
        docNotes.saveNotes();
    }

    /**
     * Synchronized so that two threads cannot both see the type as missing and each create and
     * register it.
     */
    private static synchronized DocumentNoteType getOrCreateNoteType() {
        DocumentNoteType t = DocumentNoteUtilities.getNoteType(NOTE_TYPE_NAME);
        if (isNoteTypeMissing(t)) {
            // Registers five text fields whose display labels differ from their codes; for
            // example, SEQUENCE_ID_FIELD is shown as "Submission ID".
            t = DocumentNoteUtilities.createNewNoteType("Luma Details", NOTE_TYPE_NAME, "",
                    List.of(
                            DocumentNoteField.createTextNoteField(
                                    "Submission ID", "", SEQUENCE_ID_FIELD, Collections.emptyList(), false
                            ),
                            DocumentNoteField.createTextNoteField(
                                    "Construct Set Name", "", SET_NAME_FIELD, Collections.emptyList(), false
                            ),
                            DocumentNoteField.createTextNoteField(
                                    "Design Set ID", "", DESIGN_SET_ID_FIELD, Collections.emptyList(), false
                            ),
                            DocumentNoteField.createTextNoteField(
                                    "Registration ID", "", REGISTRATION_ID_FIELD, Collections.emptyList(), false
                            ),
                            DocumentNoteField.createTextNoteField(
                                    "Material ID", "", MATERIAL_ID_FIELD, Collections.emptyList(), false
                            )
                    ),
                    true
            );
            DocumentNoteUtilities.setNoteType(t);
        }
        return t;
    }

    private static boolean isNoteTypeMissing(DocumentNoteType t) {
        if (t == null) {
            return true;
        }
        // A registered type that lacks any one of the five field codes counts as missing, so it is
        // replaced by a type holding the full set.
        if (t.getField(SEQUENCE_ID_FIELD) == null ||
                t.getField(SET_NAME_FIELD) == null ||
                t.getField(DESIGN_SET_ID_FIELD) == null ||
                t.getField(REGISTRATION_ID_FIELD) == null ||
                t.getField(MATERIAL_ID_FIELD) == null) {
            return true;
        }
        return !t.getName().equals("Submission ID");
    }

    /**
     * Returns null when the document has no Luma note, so callers must handle null as well as an
     * empty value.
     */
    public static String getDesignSetId(AnnotatedPluginDocument document) {
        DocumentNote docNote = document.getDocumentNotes(true).getNote(NOTE_TYPE_NAME);
        if (docNote == null) {
            return null;
        }
        return (String) docNote.getFieldValue(DESIGN_SET_ID_FIELD);
    }

    /**
     * UpdateMetadataOperation relies on this value to decide which documents to look up in
     * Registration.
     */
    public static String getSequenceId(AnnotatedPluginDocument document) {
        DocumentNote docNote = document.getDocumentNotes(true).getNote(NOTE_TYPE_NAME);
        if (docNote == null) {
            return null;
        }
        return (String) docNote.getFieldValue(SEQUENCE_ID_FIELD);
    }

    /**
     * Extracts the document's nucleotide sequences and protein sequences as two streams and
     * serialises them with the shared Jackson mapper into a byte buffer, which is decoded as
     * UTF-8. Any IOException from writing is rethrown as a DocumentOperationException.
     */
    public static String documentToJson(PluginDocument document) throws DocumentOperationException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Stream<SequenceDocument> nucleotideSequenceStream = ConversionUtilities.toSequenceStream(
                    document, SequenceDocument.Alphabet.NUCLEOTIDE
            );
            Stream<SequenceDocument> aminoAcidSequenceStream = ConversionUtilities.toSequenceStream(
                    document, SequenceDocument.Alphabet.PROTEIN
            );
            // Concatenation order fixes the output order: all nucleotide sequences come before any
            // protein sequence.
            Stream<SequenceDocument> streamAll = Stream.concat(nucleotideSequenceStream, aminoAcidSequenceStream);
            ObjectWriter writer = JacksonUtilities.MAPPER.writer();
            writer.writeValue(bos, streamAll);
            return bos.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new DocumentOperationException(
                    "Failed to get JSON: " + e.getMessage(), e
            );
        }
    }

    public static String annotatedDocumentToJson(
            AnnotatedPluginDocument document
    )
            throws DocumentOperationException
    {
        return documentToJson(document.getDocument());
    }

    /**
     * Returns an empty list for null, blank, or the word null in any case with surrounding
     * whitespace, for example "  NULL ". Otherwise each imported sequence gets its note stamped
     * with sequenceId and designSetId before an editable copy is added to the result.
     */
    public static List<SequenceDocument> importSequences(
            String sequencesJson, String sequenceId, String setName, String designSetId
    ) {
        try {
            if (
                    sequencesJson == null ||
                            sequencesJson.isBlank() ||
                            sequencesJson.trim().equalsIgnoreCase("null")
            ) {
                return Collections.emptyList();
            }
            // A single JSON object is wrapped into a one-element array, so "{...}" becomes
            // "[{...}]". Only the first character is checked, so input with leading whitespace is
            // passed through unwrapped.
            if (sequencesJson.startsWith("{")) {
                sequencesJson = "[" + sequencesJson + "]";
            }
            // The importer reads from a File, so the JSON string is staged in a temp file first.
            File jsonFile = FileUtilities.createTempFile("", ".json", true);
            FileUtilities.writeTextToFile(jsonFile, sequencesJson);
            // Filled from inside the callback. Both addDocument overloads do the same work and
            // differ only in whether the document still needs wrapping.
            List<SequenceDocument> sequences = new ArrayList<>();
            JsonSequenceAndAnnotationsImporter importer = new JsonSequenceAndAnnotationsImporter();
            importer.importDocuments(
                    jsonFile,
                    new DocumentFileImporter.ImportCallback() {
                        @Override
                        public AnnotatedPluginDocument addDocument(PluginDocument document) {
                            // A bare PluginDocument has no notes, so it is wrapped in an
                            // AnnotatedPluginDocument before the note can be set.
                            AnnotatedPluginDocument annotatedDocument =
                                    DocumentUtilities.createAnnotatedPluginDocument(document);
                            setSequenceDetails(annotatedDocument, sequenceId, designSetId);
                            try {
                                sequences.add(
                                        SequenceUtilities.createSequenceCopyEditable(
                                                (SequenceDocument) annotatedDocument.getDocument()
                                        )
                                );
                            } catch (DocumentOperationException e) {
                                // A sequence that cannot be copied is logged and skipped, and the
                                // rest of the import continues.
                                Logs.warning("Error creating sequence copy: " + e.getMessage());
                            }
                            return null;
                        }

                        @Override
                        public AnnotatedPluginDocument addDocument(
                                AnnotatedPluginDocument annotatedDocument
                        ) {
                            setSequenceDetails(annotatedDocument, sequenceId, designSetId);
                            try {
                                sequences.add(
                                        SequenceUtilities.createSequenceCopyEditable(
                                                (SequenceDocument) annotatedDocument.getDocument()
                                        )
                                );
                            } catch (DocumentOperationException e) {
                                Logs.warning("Error creating sequence copy: " + e.getMessage());
                            }
                            return null;
                        }
                    },
                    ProgressListener.EMPTY
            );
            return sequences;
        } catch (Exception e) {
            // Any failure is logged together with the full JSON input and rethrown unchecked as an
            // IllegalStateException.
            Logs.warning(
                    "Error converting sequence json to document: " + e.getMessage() + ", the sequence json is:" +
                            sequencesJson
            );
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
