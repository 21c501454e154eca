/*
 * Static helpers for moving sequence documents to and from a JSON transfer format and for keeping
 * the plugin's custom note type registered. On export, convertSequenceDocumentToJson works on an
 * editable copy, removes the hidden primary-region qualifier that
 * identifyAndTagPrimaryAnnotationWithMaterialId adds, and writes nucleotide and then protein
 * entries as one JSON array. On import, convertSequenceJsonToSequenceDocuments fills in missing
 * fields with three Jackson tree passes, writes the result to a temporary file, runs the JSON
 * importer on it, and applies the caller's metadata to an editable copy of each imported sequence.
 * Note-type registration is synchronized, so the check and any re-registration run under one lock.
 */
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
import com.nordedex.jsonimportexport.transfer.JsonSequenceAndAnnotations;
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

public class LumaUtils {

    /**
     * Code under which the note type is looked up and registered; the field codes below are what
     * isNeededToCreateLumaNoteTypeAgain checks for inside that type.
     */
    public static final String LUMA_NOTE_TYPE_CODE = "dotmaticsLuma";
    /**
     * The code string differs from the "Submission ID" label; renaming it makes the field look
     * missing, so the whole note type is rebuilt on the next check.
     */
    public static final String SUBMISSION_ID = "sequenceId";
    public static final String SET_NAME_NOTE_CODE = "setName";
    public static final String DESIGN_SET_ID_NOTE_CODE = "designSetId";

    public static final String REGISTRATION_ID_NOTE_CODE = "registrationId";
    public static final String MATERIAL_ID_NOTE_CODE = "materialId";

    public static final String PROTEIN_IDS_NOTE_CODE = "proteinIds";

    /**
     * Annotation types that isValidRegionExtractionAnnotation rejects even when the annotation is
     * visible and named; matched by exact string equality on getType().
     */
    private static final Set<String> TYPES_INVALID_AS_REGION_ANCHOR =
            Set.of("primer_bind", "DNA probe bind", "restriction site");
    public static final String SET_TYPE_KEY = "setType";
    /**
     * Set on one annotation by identifyAndTagPrimaryAnnotationWithMaterialId, and removed from
     * copies of every annotation before JSON export so it never appears in the payload.
     */
    public static final String PRIMARY_REGION_QUALIFIER_KEY = ".hidden_lumaPrimaryRegion";

    private LumaUtils(){}

    /**
     * Returns true only when the dialog returns the proceedAction instance itself; Dialogs.CANCEL
     * or any other returned action gives false.
     */
    public static boolean showProceedOrCancelWarningDialog(String messageText, String title, Dialogs.DialogIcon icon) {
        Dialogs.DialogAction proceedAction = new Dialogs.DialogAction("Proceed") {
            @Override
            public boolean performed(GDialog dialog) {
                return true;
            }
        };
        Dialogs.DialogAction userAction = Dialogs.showDialog(new Dialogs.DialogOptions(
                new Dialogs.DialogAction[]{proceedAction, Dialogs.CANCEL}, title, null, icon), messageText);
        return userAction.equals(proceedAction);
    }

    /**
     * Registers the Luma note type if it is missing or out of date.
     *
     * @return the note type for Luma
     */
    public static DocumentNoteType ensureLumaNoteTypeRegistered() {
        // Delegates to the synchronized getter, so callers from several threads cannot each see a
        // stale type and register a replacement at the same time.
        return getLumaNoteType();
    }

    /**
     * When a rebuild is needed, all six fields are created again from scratch and the new type is
     * stored under the same code with setNoteType; otherwise the registered type is returned
     * unchanged.
     */
    private static synchronized DocumentNoteType getLumaNoteType() {
        final DocumentNoteType type = DocumentNoteUtilities.getNoteType(LUMA_NOTE_TYPE_CODE);

        if (isNeededToCreateLumaNoteTypeAgain(type)) {
            // Every field is a text field with an empty description and no extra values; the "Set
            // Name" label matters because the migration check compares against the old "Construct
            // Set Name" label.
            final DocumentNoteField submissionId = DocumentNoteField.createTextNoteField("Submission ID", "", SUBMISSION_ID, Collections.emptyList(), false);
            final DocumentNoteField setNameField = DocumentNoteField.createTextNoteField("Set Name", "", SET_NAME_NOTE_CODE, Collections.emptyList(), false);
            final DocumentNoteField designSetIdField = DocumentNoteField.createTextNoteField("Design Set ID", "", DESIGN_SET_ID_NOTE_CODE, Collections.emptyList(), false);
            final DocumentNoteField registrationIdField = DocumentNoteField.createTextNoteField("Registration ID", "", REGISTRATION_ID_NOTE_CODE, Collections.emptyList(), false);
            final DocumentNoteField materialIdField = DocumentNoteField.createTextNoteField("Material ID", "", MATERIAL_ID_NOTE_CODE, Collections.emptyList(), false);

            final DocumentNoteField proteinIdsField =
                    DocumentNoteField.createTextNoteField("Antibody Protein ID", "", PROTEIN_IDS_NOTE_CODE, Collections.emptyList(), false);

            List<DocumentNoteField> fields = List.of(submissionId, setNameField, designSetIdField, registrationIdField, materialIdField, proteinIdsField);

            // The type name must stay exactly "Luma Details", because
            // isNeededToCreateLumaNoteTypeAgain compares against this literal and any mismatch
            // would rebuild the type on every call.
            final DocumentNoteType documentNoteType = DocumentNoteUtilities.createNewNoteType("Luma Details", LUMA_NOTE_TYPE_CODE, "", fields, true);
            DocumentNoteUtilities.setNoteType(documentNoteType);
            return documentNoteType;
        }

        // Return the existing luma type
        return type;
    }

    /**
     * True when the type is absent, when any of the six field codes is missing, or when the type
     * or its set-name field still carries an older label. The order of the checks matters: the
     * null check on type comes first, and the null check on the set-name field runs before
     * getName() is called on it, so neither call can throw NullPointerException.
     */
    private static boolean isNeededToCreateLumaNoteTypeAgain(DocumentNoteType type) {
        return (type == null ||
                type.getField(SUBMISSION_ID) == null ||
                type.getField(SET_NAME_NOTE_CODE) == null  ||
                type.getField(SET_NAME_NOTE_CODE).getName().equals("Construct Set Name") || // Migrate existing notes to new name
                type.getField(DESIGN_SET_ID_NOTE_CODE) == null ||
                type.getField(REGISTRATION_ID_NOTE_CODE) == null ||
                type.getField(MATERIAL_ID_NOTE_CODE) == null ||
                !type.getName().equals("Luma Details") || // Migrate existing note to new name
                type.getField(PROTEIN_IDS_NOTE_CODE) == null
        );
    }

    /**
     * Exports from an editable copy, so the source document keeps its qualifiers; an IOException
     * raised while writing is rethrown as DocumentOperationException.
     */
    public static String convertSequenceDocumentToJson(SequenceDocument sourceDocument) throws DocumentOperationException {
        try {
            final DefaultSequenceDocument document = SequenceUtilities.createSequenceCopyEditable(sourceDocument);

            // strip out any primary region qualifier before export
            document.setAnnotations(document.getSequenceAnnotations().stream().map(LumaUtils::stripAnyPrimaryRegionQualifier).toList());

            final ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // The document is converted twice, once for each alphabet, and the two streams are
            // concatenated so that all nucleotide entries come before all protein entries in the
            // output.
            final Stream<JsonSequenceAndAnnotations> nucleotideSequences = ConversionUtilities.toSequenceStream(document, SequenceDocument.Alphabet.NUCLEOTIDE);
            final Stream<JsonSequenceAndAnnotations> proteinSequences = ConversionUtilities.toSequenceStream(document, SequenceDocument.Alphabet.PROTEIN);
            final Stream<JsonSequenceAndAnnotations> jsonSequenceAndAnnotationsStream = Stream.concat(nucleotideSequences, proteinSequences);

            JacksonUtilities.MAPPER.writer().writeValue(stream, jsonSequenceAndAnnotationsStream);

            // Decoded as UTF-8, the encoding Jackson uses by default when writing to an
            // OutputStream.
            return stream.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to get JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Rejects null, blank input and the literal text null (any case, surrounding whitespace
     * ignored). It returns editable copies in the order the importer hands them to the callback,
     * each with the metadata applied.
     */
    public static List<SequenceDocument> convertSequenceJsonToSequenceDocuments(String sequenceJson, final LumaDocumentMetadata metadata) throws IOException, DocumentImportException {
        if (sequenceJson == null || sequenceJson.isBlank() || sequenceJson.trim().equalsIgnoreCase("null")) {
            throw new DocumentImportException("The sequence JSON provided is empty.");
        }

        // The injection passes iterate the root's elements, and iterating a Jackson object node
        // yields its field values; wrapping a single object makes it one array element. The check
        // is on the untrimmed string, so a leading space before "{" skips the wrapping.
        if (sequenceJson.startsWith("{")) {
            // wrap a single sequence object in an array
            sequenceJson = "[" + sequenceJson + "]";
        }

        // Worked example: {"sequence":{"name":"x"}} is wrapped and then becomes
        // [{"sequence":{"name":"x","sequence":""},"annotations":[],"metadata":{}}]. Each pass
        // parses and re-serialises the text, so malformed JSON fails in the first pass and is
        // reported as DocumentImportException.
        try {
            sequenceJson = injectMissingEmptySequenceStrings(sequenceJson);
            sequenceJson = injectMissingEmptyAnnotationsArrays(sequenceJson);
            sequenceJson = injectMissingEmptyMetadata(sequenceJson);
        }
        catch (JsonProcessingException e) {
            throw new DocumentImportException("The sequence JSON is invalid", e);
        }
        // The importer reads from a file, so the normalised text goes into a temporary .json file
        // first.
        final File jsonFile = FileUtilities.createTempFile("", ".json", true);
        FileUtilities.writeTextToFile(jsonFile, sequenceJson);

        // Holds whatever the callback has added by the time importDocuments returns.
        final List<SequenceDocument> results = new ArrayList<>();
        JsonSequenceAndAnnotationsImporter importer = new JsonSequenceAndAnnotationsImporter();
        importer.importDocuments(jsonFile, new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument pluginDocument) {
                final DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable((SequenceDocument)pluginDocument);
                metadata.applyTo(copy);
                results.add(copy);
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedPluginDocument) {
                // If the copy cannot be made, the failure is logged and that sequence is skipped,
                // so the result list can be shorter than the number of imported documents.
                try {
                    final DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable( (SequenceDocument)annotatedPluginDocument.getDocument());
                    metadata.applyTo(copy);
                    results.add(copy);
                } catch (DocumentOperationException e) {
                    Logs.warning("Error creating sequence copy: " + e.getMessage());
                }
                return null;
            }
        }, ProgressListener.EMPTY);

        return results;
    }

    /**
     * Used only by the three injection passes; export uses JacksonUtilities.MAPPER instead.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * The name "sequence" is used both for the outer element's key and for the string key inside
     * that nested object.
     */
    private static final String SEQUENCE_FIELD_NAME = "sequence";
    private static final String ANNOTATIONS_FIELD_NAME = "annotations";
    private static final String METADATA_FIELD_NAME = "metadata";

    /**
     * Adds an empty object under "metadata" to each object element where that key is missing or
     * JSON null; elements that are not objects are left as they are.
     */
    private static String injectMissingEmptyMetadata(String rawSequenceJsonArray) throws JsonProcessingException {
        final JsonNode root = OBJECT_MAPPER.readTree(rawSequenceJsonArray);

        for (JsonNode element : root) {
            if (element instanceof ObjectNode outerObj) {
                if (!outerObj.hasNonNull(METADATA_FIELD_NAME)) {
                    outerObj.putObject(METADATA_FIELD_NAME);
                }
            }
        }

        return OBJECT_MAPPER.writeValueAsString(root);
    }

    /**
     * Looks inside an element's "sequence" value only when it is an object, and gives that object
     * an empty "sequence" string when the key is missing or null. An outer "sequence" that is
     * missing, a string or an array is left untouched.
     */
    private static String injectMissingEmptySequenceStrings(String rawSequenceJsonArray) throws JsonProcessingException {
        final JsonNode root = OBJECT_MAPPER.readTree(rawSequenceJsonArray);

        for (JsonNode element : root) {
            if ((element instanceof ObjectNode outerObj)) {
                JsonNode sequenceNode = outerObj.get(SEQUENCE_FIELD_NAME);
                if (sequenceNode instanceof ObjectNode innerObj) {
                    if (!innerObj.hasNonNull(SEQUENCE_FIELD_NAME)) {
                        innerObj.put(SEQUENCE_FIELD_NAME, "");
                    }
                }
            }
        }

        return OBJECT_MAPPER.writeValueAsString(root);
    }

    /**
     * Adds an empty array under "annotations" to each object element where that key is missing or
     * JSON null.
     */
    private static String injectMissingEmptyAnnotationsArrays(String rawSequenceJsonArray) throws JsonProcessingException {
        final JsonNode root = OBJECT_MAPPER.readTree(rawSequenceJsonArray);

        for (JsonNode element : root) {
            if ((element instanceof ObjectNode outerObj)) {
                if (!outerObj.hasNonNull(ANNOTATIONS_FIELD_NAME)) {
                    outerObj.putArray(ANNOTATIONS_FIELD_NAME);
                }
            }
        }

        return OBJECT_MAPPER.writeValueAsString(root);
    }

    /**
     * True when the annotated document has a note of the plugin's type. For a sequence list, it is
     * also true when any nucleotide sequence in the list has non-empty metadata fields; protein
     * sequences in a list are not examined.
     */
    static boolean hasLumaMetadata(AnnotatedPluginDocument doc) throws DocumentOperationException {
        if (doc.getDocumentNotes(false).getNote(LumaUtils.LUMA_NOTE_TYPE_CODE) != null) {
            return true;
        }
        if (doc.getDocument() instanceof  SequenceListDocument) {
            SequenceListDocument docList = (SequenceListDocument) doc.getDocument();
            for (NucleotideSequenceDocument seq : docList.getNucleotideSequences()) {
                if (!LumaDocumentMetadata.readFromSequenceInList(seq).getFields().isEmpty()) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * The field value is cast to String, so a value of another type throws ClassCastException.
     * When GeneticCode.valueOf yields null, the universal code is used.
     */
    @Nonnull
    public static GeneticCode defaultGeneticCode(AnnotatedPluginDocument sequenceDocument) {
        return Optional.ofNullable(
                GeneticCode.valueOf(
                        (String) sequenceDocument.getFieldValue(DocumentField.GENETIC_CODE_FIELD)))
                .orElse(GeneticCode.UNIVERSAL);
    }

    /**
     * Same fallback to the universal code as the overload above, but the value is read through the
     * field's code string.
     */
    @Nonnull
    public static GeneticCode defaultGeneticCode(SequenceDocument sequenceDocument) {
        return Optional.ofNullable(
                GeneticCode.valueOf(
                        (String) sequenceDocument.getFieldValue(DocumentField.GENETIC_CODE_FIELD.getCode())))
                .orElse(GeneticCode.UNIVERSAL);
    }

    /**
     * Tags the selected primary region within a sequence from the Sequence Sets service with the selected material id.
     * The first annotation matching the regionName provided gets a hidden qualifier holding the material id.
     *
     * @param sequenceDocument document to modify
     * @param regionName name of the region to search for. A "-REGION" suffix on annotation names is ignored in the search
     * @param materialId material id associated with the selector
     */
    public static void identifyAndTagPrimaryAnnotationWithMaterialId(SequenceDocument sequenceDocument, String regionName, String materialId) {
        // A null or empty region name makes the call a no-op, even for a non-editable document,
        // which would otherwise throw.
        if (regionName == null || regionName.isEmpty()) {
            return;
        }

        if (sequenceDocument instanceof EditableSequenceDocument) {
            final EditableSequenceDocument editableSequenceDocument = (EditableSequenceDocument) sequenceDocument;

            // match a region name, ignoring any `-REGION` suffix
            final Predicate<SequenceAnnotation> matchesWithoutRegionSuffix = anno ->
                    anno.getName().replaceFirst("-REGION$", "").equals(regionName);

            // Only the first matching annotation in list order is tagged. The same list is passed
            // back to setAnnotations so the document holds the tagged annotation; if nothing
            // matches, the list is still written back unchanged.
            List<SequenceAnnotation> sequenceAnnotations = editableSequenceDocument.getSequenceAnnotations();
            sequenceAnnotations.stream()
                    .filter(matchesWithoutRegionSuffix)
                    .findFirst()
                    .ifPresent(anno -> anno.setQualifier(PRIMARY_REGION_QUALIFIER_KEY, materialId));
            editableSequenceDocument.setAnnotations(sequenceAnnotations);
        } else {
            // Reports the document name and runtime class to explain why the tag could not be set.
            throw new IllegalStateException(("Document %s (class %s) wasn't editable - it's expected that documents received from the " +
                    "Sequence Sets service are editable.").formatted(sequenceDocument.getName(), sequenceDocument.getClass().getName()));
        }
    }

    // returns a copy of the annotation without the primary region qualifier
    private static SequenceAnnotation stripAnyPrimaryRegionQualifier(SequenceAnnotation anno) {
        final SequenceAnnotation copy = new SequenceAnnotation(anno);
        copy.removeQualifier(PRIMARY_REGION_QUALIFIER_KEY);
        return copy;
    }

    /**
     * Valid only when the annotation is visible, its type is not one of the excluded types, and
     * its name is not empty or whitespace-only.
     */
    public static boolean isValidRegionExtractionAnnotation(SequenceAnnotation a) {
        return !(a.isInvisible() || TYPES_INVALID_AS_REGION_ANCHOR.contains(a.getType())
                || a.getName().isBlank());
    }

    public static SequenceAnnotationInterval normalizeAgainstCircularSequence(SequenceAnnotationInterval interval, int sequenceLength) {
        /*
        A span crossing the origin of a circular sequence may be given with a start position
        outside the sequence. Wrap the 1-based start position into the range 1..sequenceLength
        and shift the whole interval by the same amount.
        */
        final int startAdjustedToStartOfSequenceAs1BasedInclusive = interval.getMinimumIndex() - 1;
        // Math.floorMod keeps negative starts in range, unlike %. Example with length 100: an
        // interval 195..205 gives floorMod(194, 100) + 1 = 95 and is shifted by -100 to 95..105,
        // and a start of 0 gives floorMod(-1, 100) + 1 = 100 with a shift of +100. A length of
        // zero throws ArithmeticException.
        final int start = Math.floorMod(startAdjustedToStartOfSequenceAs1BasedInclusive, sequenceLength) + 1;
        return interval.offsetBy(start - interval.getMinimumIndex());
    }
}
