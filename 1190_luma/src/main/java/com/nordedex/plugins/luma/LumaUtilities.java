package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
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
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

/** Various utility functions for the Luma plugin */
public class LumaUtilities {
    public static final String NOTE_TYPE_NAME = "dotmaticsLuma";
    public static final String SEQUENCE_ID_FIELD = "sequenceId";
    public static final String SET_NAME_FIELD = "setName";
    public static final String DESIGN_SET_ID_FIELD = "designSetId";
    public static final String REGISTRATION_ID_FIELD = "registrationId";
    public static final String MATERIAL_ID_FIELD = "materialId";
    public static final String PROTEIN_IDS_FIELD = "proteinIds";
    private static final Set<String> ANNOTATION_TYPES_TO_SKIP = Set.of("primer_bind", "DNA probe bind", "restriction site");
    public static final String SET_TYPE_FIELD = "setType";
    public static final String PRIMARY_REGION_QUALIFIER = ".hidden_lumaPrimaryRegion";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private static final String SEQUENCE_KEY = "sequence";
    private static final String ANNOTATIONS_KEY = "annotations";
    private static final String METADATA_KEY = "metadata";

    private LumaUtilities() {}

    /**
     * Shows a dialog with the provided message and title and returns whether the user clicked the "Proceed" button or not.
     *
     * @param message Message to show on the dialog.
     * @param title   Title of the dialog window.
     * @param icon    Icon to use for the dialog.
     * @return true if the user clicked "Proceed", false if the user clicked "Cancel" or closed the dialog.
     */
    public static boolean confirmProceed(String message, String title, Dialogs.DialogIcon icon) {
        Dialogs.DialogAction proceedAction = new Dialogs.DialogAction("Proceed") {
            @Override
            public boolean performed(GDialog dialog) {
                return true;
            }
        };
        // Only the "Proceed" action returns true; Cancel, closing the window or any other result
        // fails the equals check and gives false.
        return Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[]{proceedAction, Dialogs.CANCEL}, title, null, icon), message).equals(proceedAction);
    }

    /** @return the Luma note type, creating it if it doesn't exist */
    public static DocumentNoteType getLumaNoteType() {
        return getOrCreateLumaNoteType();
    }

    /** @return the Luma note type, creating it if it doesn't exist */
    private static synchronized DocumentNoteType getOrCreateLumaNoteType() {
        // Synchronized so two threads can't both see a missing or outdated type and each register
        // a new one.
        DocumentNoteType noteType = DocumentNoteUtilities.getNoteType(NOTE_TYPE_NAME);
        // An existing type is replaced whenever any expected field is missing or a label differs,
        // so adding a field here also needs a matching check in isOutdatedNoteType.
        if (isOutdatedNoteType(noteType)) {
            noteType = DocumentNoteUtilities.createNewNoteType("Luma Details",
                    NOTE_TYPE_NAME, "", List.of(
                            DocumentNoteField.createTextNoteField("Submission ID", "", SEQUENCE_ID_FIELD, Collections.emptyList(), false),
                            DocumentNoteField.createTextNoteField("Set Name", "", SET_NAME_FIELD, Collections.emptyList(), false),
                            DocumentNoteField.createTextNoteField("Design Set ID", "", DESIGN_SET_ID_FIELD, Collections.emptyList(), false),
                            DocumentNoteField.createTextNoteField("Registration ID", "", REGISTRATION_ID_FIELD, Collections.emptyList(), false),
                            DocumentNoteField.createTextNoteField("Material ID", "", MATERIAL_ID_FIELD, Collections.emptyList(), false),
                            DocumentNoteField.createTextNoteField("Antibody Protein ID", "", PROTEIN_IDS_FIELD, Collections.emptyList(), false)
                    ), true);
            DocumentNoteUtilities.setNoteType(noteType);
        }
        return noteType;
    }

    /**
     * Checks whether the note type is missing or doesn't have the latest fields and names.
     */
    private static boolean isOutdatedNoteType(DocumentNoteType noteType) {
        if (noteType == null) {
            return true;
        }

        // Checking the old "Construct Set Name" label forces a re-create on renaming alone, even
        // though every field code is present.
        return noteType.getField(SEQUENCE_ID_FIELD) == null ||
                noteType.getField(SET_NAME_FIELD) == null ||
                noteType.getField(SET_NAME_FIELD).getName().equals("Construct Set Name") || //Just a naming change but important we manage it.
                noteType.getField(DESIGN_SET_ID_FIELD) == null ||
                noteType.getField(REGISTRATION_ID_FIELD) == null ||
                noteType.getField(MATERIAL_ID_FIELD) == null ||
                !noteType.getName().equals("Luma Details") ||
                noteType.getField(PROTEIN_IDS_FIELD) == null;
    }

    /**
     * Converts a sequence document to a JSON string for use with the Sequence Sets service.
     */
    public static String toJson(SequenceDocument document) throws DocumentOperationException {
        try {
            // Annotations are changed on a copy so the caller's document keeps its primary region
            // qualifier.
            DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable(document);
            copy.setAnnotations(
                    copy.getSequenceAnnotations().stream()
                            .map(LumaUtilities::stripPrimaryRegionQualifier)
                            .toList()
            );

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // Both nucleotide and protein streams go into one JSON array; whichever alphabet
            // doesn't apply to the copy is expected to add nothing.
            Stream<?> sequenceStream = Stream.concat(
                    ConversionUtilities.toSequenceStream(copy, SequenceDocument.Alphabet.NUCLEOTIDE),
                    ConversionUtilities.toSequenceStream(copy, SequenceDocument.Alphabet.PROTEIN)
            );

            JacksonUtilities.MAPPER.writer().writeValue(outputStream, sequenceStream);
            return outputStream.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to get JSON: " + e.getMessage(), e);
        }
    }

    public static List<SequenceDocument> importSequenceJson(String json, LumaMetadata metadata) throws IOException, DocumentImportException {
        // A literal "null" body, in any case and with surrounding spaces, counts as empty, as do
        // null and blank strings.
        if (json == null || json.isBlank() || json.trim().equalsIgnoreCase("null")) {
            throw new DocumentImportException("The sequence JSON provided is empty.");
        }
        // Only a leading "{" with no whitespace before it is wrapped; an array or a padded object
        // is passed through unchanged.
        if (json.startsWith("{")) {
            // Wrap a single object in an array
            json = "[" + json + "]";
        }
        final String normalizedJson;
        try {
            // The order runs innermost first: nested sequence strings, then annotation arrays,
            // then metadata, each a full parse and reserialise of the text.
            normalizedJson = ensureMetadataObjects(ensureAnnotationArrays(emptyNestedSequences(json)));
        } catch (JsonProcessingException e) {
            throw new DocumentImportException("The sequence JSON is invalid", e);
        }
        // The importer reads from a file, so the normalised JSON goes to a temp file first.
        File file = FileUtilities.createTempFile("", ".json", true);
        FileUtilities.writeTextToFile(file, normalizedJson);

        List<SequenceDocument> documents = new ArrayList<>();

        new JsonSequenceAndAnnotationsImporter().importDocuments(file, new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                // Every imported document is copied into an editable one so metadata.applyTo can
                // change it.
                DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable((SequenceDocument) document);
                metadata.applyTo(copy);
                documents.add(copy);
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedDocument) {
                // Unlike the other overload, a failed copy here is logged and skipped, so the list
                // can hold fewer documents than the JSON had.
                try {
                    DefaultSequenceDocument document = SequenceUtilities.createSequenceCopyEditable((SequenceDocument) annotatedDocument.getDocument());
                    metadata.applyTo(document);
                    documents.add(document);
                } catch (DocumentOperationException e) {
                    Logs.warning("Error creating sequence copy: " + e.getMessage());
                }
                return null;
            }
        }, ProgressListener.EMPTY);

        return documents;
    }

    /** Adds an empty metadata object to each top level object that lacks one. */
    private static String ensureMetadataObjects(final String json) throws JsonProcessingException {
        JsonNode node = OBJECT_MAPPER.readTree(json);
        for (JsonNode nested : node) {
            if (nested instanceof ObjectNode on) {
                // A metadata key that is present but null is replaced by an empty object as well.
                if (!on.hasNonNull(METADATA_KEY)) {
                    on.putObject(METADATA_KEY);
                }
            }
        }
        return OBJECT_MAPPER.writeValueAsString(node);
    }

    /**
     * Sets an empty sequence string on nested sequence objects that have no sequence value.
     */
    private static String emptyNestedSequences(String json) throws JsonProcessingException {
        JsonNode node = OBJECT_MAPPER.readTree(json);
        for (JsonNode nested : node) {
            if (nested instanceof ObjectNode on) {
                // Only an object-valued "sequence" is touched; a plain string sequence at the top
                // level is left as it is.
                if (on.get(SEQUENCE_KEY) instanceof ObjectNode seqNode && !seqNode.hasNonNull(SEQUENCE_KEY)) {
                    seqNode.put(SEQUENCE_KEY, "");
                }
            }
        }
        return OBJECT_MAPPER.writeValueAsString(node);
    }

    /**
     * Adds an empty "annotations" array to each top level object that lacks one.
     */
    private static String ensureAnnotationArrays(String json) throws JsonProcessingException {
        JsonNode node = OBJECT_MAPPER.readTree(json);
        for (JsonNode nested : node) {
            if (nested instanceof ObjectNode on) {
                // An explicit null "annotations" value is also replaced by an empty array.
                if (!on.hasNonNull(ANNOTATIONS_KEY)) {
                    on.putArray(ANNOTATIONS_KEY);
                }
            }
        }
        return OBJECT_MAPPER.writeValueAsString(node);
    }

    /** @return true if an Annotated Plugin Document (or one of its children) contains metadata from the Luma service */
    static boolean hasLumaData(final AnnotatedPluginDocument document) throws DocumentOperationException {
        // Checks the document's own note first, then only the nucleotide sequences inside a
        // sequence list; protein members are never examined.
        if (document.getDocumentNotes(false).getNote(NOTE_TYPE_NAME) != null) {
            return true;
        }

        if (document.getDocument() instanceof SequenceListDocument listDoc) {
            for (NucleotideSequenceDocument seq : listDoc.getNucleotideSequences()) {
                if (!LumaMetadata.fromSequenceDocument(seq).getValues().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nonnull
    public static GeneticCode getGeneticCode(final AnnotatedPluginDocument document) {
        // Falls back to the universal code when the field has no matching value.
        return Optional.ofNullable(GeneticCode.valueOf((String)document.getFieldValue(DocumentField.GENETIC_CODE_FIELD)))
                .orElse(GeneticCode.UNIVERSAL);
    }

    @Nonnull
    public static GeneticCode getGeneticCode(final SequenceDocument document) {
        return Optional.ofNullable(GeneticCode.valueOf((String)document.getFieldValue(DocumentField.GENETIC_CODE_FIELD.getCode())))
                .orElse(GeneticCode.UNIVERSAL);
    }

    /**
     * Set qualifiers on the provided sequence that indicate the primary region of the sequence.
     * Does nothing if no region is selected or if a valid region name can't be found.
     *
     * @param document The document to set the primary region qualifier on
     * @param regionName The name of the region to set as primary
     * @param qualifierValue The value to set the primary region qualifier to
     */
    public static void setPrimaryRegionQualifier(final SequenceDocument document,
                                                 final String regionName,
                                                 final String qualifierValue) {

        if(regionName == null || regionName.isEmpty()) return;

        if (document instanceof EditableSequenceDocument doc) {
            // A trailing "-REGION" is dropped before comparing, so "VH-REGION" matches the region
            // name "VH"; only the first match is marked.
            Predicate<SequenceAnnotation> predicate = (a) -> a.getName().replaceFirst("-REGION$", "").equals(regionName);
            var annotations = doc.getSequenceAnnotations();
            annotations.stream()
                    .filter(predicate)
                    .findFirst()
                    .ifPresent(a -> a.setQualifier(PRIMARY_REGION_QUALIFIER, qualifierValue));
            // The list is written back so the qualifier change is saved on the document.
            doc.setAnnotations(annotations);
        } else {
            throw new IllegalStateException(("Document %s (class %s) wasn't editable - it's expected that documents " +
                    "received from the Sequence Sets service are editable.")
                    .formatted(document.getName(), document.getClass().getName()));
        }
    }

    /** @return a copy of the annotation with the primary region qualifier removed */
    private static SequenceAnnotation stripPrimaryRegionQualifier(SequenceAnnotation annotation) {
        SequenceAnnotation copy = new SequenceAnnotation(annotation);
        copy.removeQualifier(PRIMARY_REGION_QUALIFIER);
        return copy;
    }

    /** @return true, if we think the annotation should be displayed to the user, false otherwise */
    public static boolean isDisplayable(final SequenceAnnotation annotation) {
        return !annotation.isInvisible()
                && !ANNOTATION_TYPES_TO_SKIP.contains(annotation.getType())
                && !annotation.getName().isBlank();
    }

    /**
     * Wraps intervals if they overlap the ends of circular sequences.
     *
     * @param interval The interval to wrap
     * @param circularSequenceLength The length of the sequence the interval is on
     * @return The wrapped interval
     */
    public static SequenceAnnotationInterval wrapIntervalToLength(final SequenceAnnotationInterval interval, int circularSequenceLength) {
        int minimumIndex = interval.getMinimumIndex();
        // Shifts the interval so its minimum lands in 1..length. Example: length 100, minimum 105
        // gives floorMod(104,100)+1-105 = -100, moving it to 5; minimum 0 gives +100, moving it to
        // 100.
        return interval.offsetBy(Math.floorMod(minimumIndex - 1, circularSequenceLength) + 1 - minimumIndex);
    }
}
