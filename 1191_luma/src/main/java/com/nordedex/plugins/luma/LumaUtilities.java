/*
 * Static helpers that connect sequence documents with the Luma service. They register a custom
 * note type that holds Luma identifiers, serialize sequence documents to JSON without the hidden
 * primary-region qualifier, and turn JSON returned by the service into editable sequence
 * documents. parseSequences normalizes the incoming JSON in two passes before it goes through a
 * temporary file to the JSON importer: null sequence strings become empty, and missing annotation
 * arrays become empty arrays. The uploader passed in stamps notes on each imported document.
 * setPrimaryRegion writes the same qualifier key that toJson later strips, so the two act as a
 * pair.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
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
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

public class LumaUtilities {

    /**
     * Code under which the note type is registered and looked up; hasLumaNotes also matches field
     * codes that contain this code followed by a dot.
     */
    public static final String NOTE_TYPE_CODE = "dotmaticsLuma";


    /**
     * Field codes of the note type; needsNoteTypeUpdate treats the registered type as outdated
     * when any of the six codes used in getOrCreateNoteType is absent.
     */
    public static final String SEQUENCE_ID_FIELD = "sequenceId";
    public static final String SET_NAME_FIELD = "setName";
    public static final String DESIGN_SET_ID_FIELD = "designSetId";
    public static final String REGISTRATION_ID_FIELD = "registrationId";
    public static final String MATERIAL_ID_FIELD = "materialId";
    public static final String PROTEIN_IDS_FIELD = "proteinIds";
    public static final String SET_TYPE_FIELD = "setType";
    /**
     * The value of this qualifier is a materialID.
     */
    public static final String PRIMARY_REGION_QUALIFIER = ".hidden_lumaPrimaryRegion";

    /**
     * Mapper used by the two JSON normalization passes; toJson writes through
     * JacksonUtilities.MAPPER instead.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private LumaUtilities() {
    }

    /**
     * Returns the registered note type, first registering a new one when none exists or the
     * existing one fails needsNoteTypeUpdate.
     */
    public static DocumentNoteType getNoteType() {
        return getOrCreateNoteType();
    }

    /**
     * Synchronized so the lookup, the check and the registration run as one step, and concurrent
     * first callers don't each build and register a type.
     */
    private synchronized static DocumentNoteType getOrCreateNoteType() {
        DocumentNoteType noteType = DocumentNoteUtilities.getNoteType(NOTE_TYPE_CODE);
        if (needsNoteTypeUpdate(noteType)) {
            // Builds the six text fields with no constraint values; the new type replaces any
            // outdated one once setNoteType registers it below.
            noteType = DocumentNoteUtilities.createNewNoteType("Luma Details", NOTE_TYPE_CODE, "",
                    List.of(
                            DocumentNoteField.createTextNoteField("Submission ID", "", SEQUENCE_ID_FIELD, Collections.emptyList(), false),
                            DocumentNoteField.createTextNoteField("Construct Set Name", "", SET_NAME_FIELD, Collections.emptyList(), false),
                            DocumentNoteField.createTextNoteField("Design Set ID", "", DESIGN_SET_ID_FIELD, Collections.emptyList(), false),
                            DocumentNoteField.createTextNoteField("Registration ID", "", REGISTRATION_ID_FIELD, Collections.emptyList(), false),
                            DocumentNoteField.createTextNoteField("Material ID", "", MATERIAL_ID_FIELD, Collections.emptyList(), false),
                            DocumentNoteField.createTextNoteField("Antibody Protein ID", "", PROTEIN_IDS_FIELD, Collections.emptyList(), false)
                    ), true);
            // Registering here means the next lookup finds a type that passes needsNoteTypeUpdate,
            // so the type is rebuilt only when it is missing or stale.
            DocumentNoteUtilities.setNoteType(noteType);
        }
        return noteType;
    }

    /**
     * Returns true when nothing is registered under the code, when the name is not exactly "Luma
     * Details", or when any of the six field codes is missing; for example, a registered type that
     * lacks the protein-ids field gets replaced by a fresh one.
     */
    private static boolean needsNoteTypeUpdate(DocumentNoteType noteType) {
        if (noteType == null) {
            return true;
        }
        // Checks a set of fields and the name to tell whether the registered note type is the current version
        return noteType.getField(SEQUENCE_ID_FIELD) == null
                || noteType.getField(SET_NAME_FIELD) == null
                || noteType.getField(DESIGN_SET_ID_FIELD) == null
                || noteType.getField(REGISTRATION_ID_FIELD) == null
                || noteType.getField(MATERIAL_ID_FIELD) == null
                || !noteType.getName().equals("Luma Details")
                || noteType.getField(PROTEIN_IDS_FIELD) == null;
    }

    /**
     * Keys in the service JSON: each array element may hold a "sequence" object whose own
     * "sequence" key is the string the importer reads, and an "annotations" key.
     */
    private static final String SEQUENCE_KEY = "sequence";
    private static final String ANNOTATIONS_KEY = "annotations";

    /**
     * Serializes the nucleotide and protein sequences of the document as JSON. This function also strips the "primary
     * region" qualifier from the annotations.
     *
     * @throws DocumentOperationException If the document could not be converted to JSON.
     */
    public static String toJson(SequenceDocument document) throws DocumentOperationException {
        try {
            // Qualifiers are stripped on the editable document returned here: each annotation is
            // rebuilt by stripPrimaryRegion, so the primary-region qualifier is left out of the
            // output.
            DefaultSequenceDocument documentCopy = SequenceUtilities.createSequenceCopyEditable(document);
            documentCopy.setAnnotations(documentCopy.getSequenceAnnotations().stream().map(LumaUtilities::stripPrimaryRegion).toList());

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Nucleotide entries come first, then protein entries, and both are serialized by a
            // single writeValue call on the concatenated stream.
            Stream sequenceStream = Stream.concat(ConversionUtilities.toSequenceStream(documentCopy, SequenceDocument.Alphabet.NUCLEOTIDE), ConversionUtilities.toSequenceStream(documentCopy, SequenceDocument.Alphabet.PROTEIN));
            JacksonUtilities.MAPPER.writer().writeValue(output, sequenceStream);
            // Decoded as UTF-8, the encoding Jackson writes to a byte stream by default.
            return output.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            // IO errors from writing are rethrown as a DocumentOperationException that keeps the
            // original message and cause.
            throw new DocumentOperationException("Failed to get JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Null input, blank input and the literal "null" (in any case, with surrounding spaces
     * allowed) all give an empty list. Any other failure is logged together with the JSON and
     * rethrown as IllegalStateException.
     */
    public static List<SequenceDocument> parseSequences(String json, LumaUploader uploader) {
        try {
            if (json == null || json.isBlank() || json.trim().equalsIgnoreCase("null")) {
                return Collections.emptyList();
            }
            // Only a string whose first character is '{' is wrapped, e.g. {"sequence":{...}}
            // becomes [{"sequence":{...}}], so the passes below iterate array elements.
            if (json.startsWith("{")) {
                json = "[" + json + "]";
            }
            // Replace null sequences with empty strings before importing
            json = blankNullSequences(json);
            // Replace missing or null annotations with empty arrays
            json = ensureAnnotationsArrays(json);
            // The importer reads from a file, so the normalized JSON is written to a temporary
            // .json file first.
            File file = FileUtilities.createTempFile("", ".json", true);
            FileUtilities.writeTextToFile(file, json);
            // Filled by the import callbacks below and returned as the method result.
            List<SequenceDocument> documents = new ArrayList<>();
            new JsonSequenceAndAnnotationsImporter().importDocuments(file, new DocumentFileImporter.ImportCallback() {
                @Override
                public AnnotatedPluginDocument addDocument(PluginDocument document) {
                    // Wraps the plain document so the uploader can attach notes before the
                    // editable copy that the caller receives is taken.
                    final AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(document);
                    uploader.applyNotes(annotatedPluginDocument);
                    try {
                        // A failed copy is only logged: that document is left out and the import
                        // continues with the rest.
                        documents.add(SequenceUtilities.createSequenceCopyEditable((SequenceDocument) annotatedPluginDocument.getDocument()));
                    } catch (DocumentOperationException e) {
                        Logs.warning("Error creating sequence copy: " + e.getMessage());
                    }
                    // Null is handed back to the importer; the caller works from the collected
                    // list, not from these return values.
                    return null;
                }

                @Override
                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedPluginDocument) {

                    // Same handling as the other overload, for documents the importer passes over
                    // already annotated.
                    uploader.applyNotes(annotatedPluginDocument);
                    try {
                        documents.add(SequenceUtilities.createSequenceCopyEditable((SequenceDocument) annotatedPluginDocument.getDocument()));
                    } catch (DocumentOperationException e) {
                        Logs.warning("Error creating sequence copy: " + e.getMessage());
                    }
                    return null;
                }
            }, ProgressListener.EMPTY);
            return documents;
        } catch (Exception ex) {
            // The full JSON is logged to trace which payload failed; the rethrown exception keeps
            // the cause.
            Logs.warning("Error converting sequence json to document: " + ex.getMessage() + ", the sequence json is:" + json);
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    /**
     * First normalization pass. For each element whose "sequence" value is an object, a missing or
     * JSON-null inner "sequence" key is set to "", e.g. {"sequence":{"sequence":null}} becomes
     * {"sequence":{"sequence":""}}. Elements that aren't objects, or whose "sequence" isn't an
     * object, are left unchanged.
     */
    private static String blankNullSequences(String json) throws JsonProcessingException {
        JsonNode node = objectMapper.readTree(json);
        for (JsonNode n : node) {
            if (n instanceof ObjectNode convertedObjectNode) {
                if (convertedObjectNode.get(SEQUENCE_KEY) instanceof ObjectNode sequenceObjectNode) {
                    if (!sequenceObjectNode.hasNonNull(SEQUENCE_KEY)) {
                        sequenceObjectNode.put(SEQUENCE_KEY, "");
                    }
                }
            }
        }
        // Re-serializes the whole tree, so the importer receives the modified nodes.
        return objectMapper.writeValueAsString(node);
    }


    /**
     * Second pass: an object element with no "annotations" key, or with that key set to null, gets
     * an empty array, e.g. {"sequence":{...}} becomes {"sequence":{...},"annotations":[]}; an
     * existing non-null value is kept as it is.
     */
    private static String ensureAnnotationsArrays(String json) throws JsonProcessingException {
        JsonNode node = objectMapper.readTree(json);
        for (JsonNode n : node) {
            if (n instanceof ObjectNode convertedObjectNode) {
                if (!convertedObjectNode.hasNonNull(ANNOTATIONS_KEY)) {
                    convertedObjectNode.putArray(ANNOTATIONS_KEY);
                }
            }
        }
        return objectMapper.writeValueAsString(node);
    }


    /**
     * First looks for a note of this type on the document itself. For sequence lists it then
     * checks each nucleotide sequence for a displayable field whose code contains the note code
     * followed by a dot. Only nucleotide members of a list are examined.
     */
    static boolean hasLumaNotes(AnnotatedPluginDocument doc) throws DocumentOperationException {
        if (doc.getDocumentNotes(false).getNote(NOTE_TYPE_CODE) != null) return true;
        if (doc.getDocument() instanceof SequenceListDocument) {
            for (NucleotideSequenceDocument d : ((SequenceListDocument) doc.getDocument()).getNucleotideSequences()) {
                if(d.getDisplayableFields().stream().anyMatch(f -> f.getCode().contains(NOTE_TYPE_CODE + "."))) return true;
            }
        }
        return false;
    }

    /**
     * @param document the document to find a {@link jebl.evolution.sequences.GeneticCode} for
     * @return the genetic code that the document is encoded in, or {@link GeneticCode#UNIVERSAL} if there is no genetic
     * code for the document
     */
    @Nonnull
    public static GeneticCode getGeneticCode(AnnotatedPluginDocument document) {
        // Reads the genetic-code name stored on the document and looks it up; when the lookup
        // gives null, the universal code is returned.
        return Optional
                .ofNullable(GeneticCode.valueOf((String) document.getFieldValue(DocumentField.GENETIC_CODE_FIELD)))
                .orElse(GeneticCode.UNIVERSAL);
    }

    /**
     * @param document the document to find a {@link jebl.evolution.sequences.GeneticCode} for
     * @return the genetic code that the document is encoded in, or {@link GeneticCode#UNIVERSAL} if there is no genetic
     * code for the document
     */
    @Nonnull
    public static GeneticCode getGeneticCode(SequenceDocument document) {
        // Same lookup, except the sequence document is queried with the field's code string rather
        // than the field object.
        return Optional
                .ofNullable(GeneticCode.valueOf((String) document.getFieldValue(DocumentField.GENETIC_CODE_FIELD.getCode())))
                .orElse(GeneticCode.UNIVERSAL);
    }

    /**
     * Applies a "primary region" qualifier (used by the Sequence Sets service) to the annotation on {@code document}
     * matching {@code regionName}.
     *
     * @param document   The document to apply the primary region annotation to.
     * @param regionName The region name of the annotation (possibly with a "-REGION" suffix).
     * @param materialId The material ID of the region.
     */
    public static void setPrimaryRegion(SequenceDocument document, String regionName, String materialId) {
        // A null or empty region name leaves the document unchanged.
        if (regionName == null || regionName.isEmpty()) {
            return;
        }
        // Qualifiers are written back through setAnnotations, which needs an editable document, so
        // any other kind is rejected with its name and class in the message.
        if (!(document instanceof EditableSequenceDocument)) {
            throw new IllegalStateException("Document %s (class %s) wasn't editable - it's expected that documents received from the Sequence Sets service are editable.".formatted(document.getName(), document.getClass().getName()));
        }
        // Annotation names are compared after one trailing "-REGION" is dropped, e.g. "VH-REGION"
        // and "VH" both match regionName "VH"; regionName itself is compared as given.
        Predicate<SequenceAnnotation> isMatchingAnnotation = anno -> anno.getName().replaceFirst("-REGION$", "").equals(regionName);
        EditableSequenceDocument doc = (EditableSequenceDocument) document;
        List<SequenceAnnotation> annotations = doc.getSequenceAnnotations();
        // Only the first matching annotation gets the qualifier; when none match, no qualifier is
        // set.
        annotations.stream()
                .filter(isMatchingAnnotation)
                .findFirst()
                .ifPresent(anno -> anno.setQualifier(PRIMARY_REGION_QUALIFIER, materialId));
        // Setting the list back stores the changed annotation on the document.
        doc.setAnnotations(annotations);
    }

    /**
     * Builds a new annotation from the given one and removes the qualifier from the new one, which
     * toJson then uses.
     */
    private static SequenceAnnotation stripPrimaryRegion(SequenceAnnotation anno) {
        final SequenceAnnotation strippedAnno = new SequenceAnnotation(anno);
        strippedAnno.removeQualifier(PRIMARY_REGION_QUALIFIER);
        return strippedAnno;
    }
}
