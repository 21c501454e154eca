/*
 * Turns a cloned construct into a flat list of upload records, which Jackson serialises to JSON.
 * forConstruct is the entry point. It reads the sequence's cloning fragments and creates the
 * construct record first. It then adds the backbone, inserts, primers, parts and
 * predicted-translation records, appending each to the caller's list. Records are linked only by
 * ids stored in a parent's data object (backboneId, insertIds, primerIds, partIds,
 * predictedProductIds, predictedTranslationId), and children copy setId, setName, date and user
 * from their parent, so a parent must be filled in before its children are built. Problems that
 * allow the upload to go ahead are added to a warnings list, while missing essentials throw
 * DocumentOperationException. forValidation and buildPredictedTranslations build standalone
 * records that the caller places itself.
 */
package com.nordedex.plugins.luma.models;

import com.nordedex.geneious.privateApi.cloning.CloningFragments;
import com.nordedex.geneious.privateApi.cloning.FragmentType;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.luma.LumaPlugin;
import com.nordedex.plugins.luma.LumaNoteUtilities;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.MaybeBoolean;

/**
 * One upload record; the type decides which of the other fields and data keys are filled.
 */
public class UploadData {
    /**
     * Random UUID from the constructor, used by other records to refer to this one.
     */
    public String id;
    public UploadDataType type;
    /**
     * Serialised as a string in the given pattern rather than as epoch milliseconds.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    public Date date;
    public String user;
    /**
     * Already JSON text, so Jackson writes it unquoted into the output.
     */
    @JsonRawValue
    public String sequenceJson;
    public String sequence;
    public String name;
    public Boolean deleted = false;
    public String urn;
    public String setId;
    public String setName;
    /**
     * Shared only to create empty object and array nodes.
     */
    @JsonIgnore
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Free-form metadata whose keys depend on the record type; every instance starts with a
     * "version" entry.
     */
    public ObjectNode data = objectMapper.createObjectNode();

    public enum UploadDataType {
        Constructs,
        Inserts,
        Backbones,
        Primers,
        Predicted_Products,
        Predicted_Translations,
        Clones,
        Parts
    }

    /**
     * Each record gets a fresh id and the version of the first active plugin whose class
     * LumaPlugin is assignable to. If no such plugin is active, this throws IllegalStateException,
     * so no record can be built without the plugin loaded.
     */
    public UploadData() {
        this.id = UUID.randomUUID().toString();
        this.data.put("version", PluginUtilities.getActiveGeneiousPlugins().stream()
            .filter(plugin -> plugin.getClass().isAssignableFrom(LumaPlugin.class))
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("Luma plugin not loaded"))
            .getVersion());
    }

    /**
     * Records a clone validation result against the construct's luma sequence id. The name is the
     * first validating clone, or empty when there is none.
     */
    public static UploadData forValidation(ValidationInformation validationInformation, Date recordChangedDate) {
        UploadData uploadData = new UploadData();
        uploadData.type = UploadDataType.Clones;
        uploadData.date = recordChangedDate;
        uploadData.user = DocumentHistory.getUserName();
        uploadData.name = validationInformation.validatingClone == null
            ? "" :
            validationInformation.validatingClone;;
        uploadData.data.put("constructId", validationInformation.sequenceId);
        // Any listed clone counts as a pass. An empty list, which readValidatingClones returns for
        // a document never validated, gives "fail".
        uploadData.data.put("state",
                !validationInformation.cloningValidationClones.isEmpty() ? "pass" : "fail"
        );
        return uploadData;
    }

    /**
     * Order matters: the construct (with its own parts) is added first, then the backbone, then
     * each insert. When inserts are missing the method throws after the construct, its parts and
     * the backbone are already in the list. Example: one backbone and two inserts with two primers
     * each, no parts, gives seven records: construct, backbone, insert 1, its two primers, insert
     * 2, its two primers. The construct's insertIds then holds 2 ids and its primerIds holds 4.
     */
    public static UploadData forConstruct(List<UploadData> uploadData, List<String> warningsBox, AnnotatedPluginDocument annotatedDocument, String setId, String setName, Date recordChangedDate) throws DocumentOperationException {
        assert uploadData != null && annotatedDocument != null && setName != null;
        // The cast assumes a sequence document; any other kind fails with ClassCastException.
        SequenceDocument sequenceDocument = (SequenceDocument) annotatedDocument.getDocumentOrCrash();
        CloningFragments cloningFragments = CloningFragments.getCloningFragments(sequenceDocument);

        if(cloningFragments == null || cloningFragments.getCloningMethod() == null) {
            throw new DocumentOperationException("The sequence " + sequenceDocument.getName() + " is not produced by a supported cloning method.");
        }
        UploadData uploadDataConstruct = buildConstructUpload(uploadData, sequenceDocument, annotatedDocument, setId, setName, recordChangedDate, cloningFragments, warningsBox);
        // Only the first Backbone fragment in fragment order is uploaded. A missing backbone is
        // just a warning.
        List<CloningFragments.CloningFragment> backboneList = filterFragmentsByType(cloningFragments.getFragments(), FragmentType.Backbone);
        if(backboneList == null || backboneList.isEmpty()){
            warningsBox.add("The sequence " + uploadDataConstruct.name + " does not contain Backbone.");
        }
        else {
            addBackboneUpload(uploadData, uploadDataConstruct, backboneList.get(0));
        }
        List<CloningFragments.CloningFragment> insertsList = filterFragmentsByType(cloningFragments.getFragments(), FragmentType.Insert);
        if (insertsList == null || insertsList.isEmpty())
            throw new DocumentOperationException("The sequence " + uploadDataConstruct.name + " does not contain any inserts.");

        for (CloningFragments.CloningFragment insert : insertsList) {
            addInsertUpload(uploadData, uploadDataConstruct, insert, warningsBox);
        }
        return uploadDataConstruct;
    }

    /**
     * Every requireNotBlank check runs before the record is added to the list, so a failure here
     * leaves the caller's list unchanged.
     */
    private static UploadData buildConstructUpload(List<UploadData> uploadData,
                                                   SequenceDocument sequenceDocument,
                                                   AnnotatedPluginDocument annotatedDocument,
                                                   String setId,
                                                   String setName,
                                                   Date recordChangedDate,
                                                   CloningFragments cloningFragments,
                                                   java.util.List<String> warningsBox) throws DocumentOperationException {
        UploadData uploadDataConstruct = new UploadData();
        uploadDataConstruct.name = sequenceDocument.getName();
        uploadDataConstruct.urn = annotatedDocument.getURN().toString();
        requireNotBlank(uploadDataConstruct.urn, "The urn of sequence "+ uploadDataConstruct.name +" is empty ");
        uploadDataConstruct.setId = setId;
        uploadDataConstruct.setName = setName;
        uploadDataConstruct.date = recordChangedDate;
        uploadDataConstruct.user = DocumentHistory.getUserName();
        requireNotBlank(uploadDataConstruct.user, "The user of sequence "+ uploadDataConstruct.name +" is empty ");
        uploadDataConstruct.type = UploadDataType.Constructs;
        uploadDataConstruct.sequence = sequenceDocument.getSequenceString();
        requireNotBlank(uploadDataConstruct.sequence, "The sequence "+ uploadDataConstruct.name +" is empty ");
        uploadDataConstruct.sequenceJson = LumaNoteUtilities.annotatedDocumentToJson(annotatedDocument);
        requireNotBlank(uploadDataConstruct.sequenceJson, "The Json of sequence "+ uploadDataConstruct.name +" is empty ");
        uploadDataConstruct.data.put("method", cloningFragments.getCloningMethod().getHumanReadableName());
        // Created empty so the key exists as an array even when buildPredictedTranslations is
        // never called for this construct.
        uploadDataConstruct.data.putIfAbsent("predictedProductIds", objectMapper.createArrayNode());
        // A design set id on the construct itself wins; the fragment tree is searched only when it
        // is absent.
        String constructDesignSetId = LumaNoteUtilities.getDesignSetId(annotatedDocument);
        if (constructDesignSetId != null) {
            uploadDataConstruct.data.put("designSetId", constructDesignSetId);
        } else {
            // One set is shared across all top-level fragments, so two different ids from separate
            // fragments are also caught.
            try {
                Set<String> designSetIds = new HashSet<>();
                List<CloningFragments.CloningFragment> fragments = cloningFragments.getFragments();
                if(fragments != null) {
                    for (CloningFragments.CloningFragment fragment : fragments) {
                        collectDesignSetIds(fragment, designSetIds);
                    }
                }
                if (!designSetIds.isEmpty()) {
                    // The set holds at most one id here, because a second distinct id throws
                    // before this point.
                    uploadDataConstruct.data.put("designSetId", designSetIds.iterator().next());
                } else {
                    // Put explicitly, so the key is present as JSON null rather than missing.
                    uploadDataConstruct.data.put("designSetId", (String) null);
                }
            }catch (ShouldWarnUserMoreThanOneFragmentHasDifferentDesignSetId ignored) {
                warningsBox.add("More than one fragment has different Design Set ID in sequence " + uploadDataConstruct.name);
            }
        }

        // Added before its parts, so parts follow the construct in the list.
        uploadData.add(uploadDataConstruct);
        addPartUploads(uploadData, uploadDataConstruct, sequenceDocument);
        return uploadDataConstruct;
    }

    /**
     * Returns a Predicted_Products record that is not added to any list; only its id is added to
     * the construct's predictedProductIds. Sequences with a missing start codon or a bad stop
     * codon are reported through the two lists passed in, not by throwing.
     */
    public static UploadData buildPredictedTranslations(
            UploadData uploadDataConstruct,
            AnnotatedPluginDocument translationAnnotatedDocument,
            List<SequenceDocument> incorrectStopCodons,
            List<SequenceDocument> missingStartCodons,
            SequenceAnnotationInterval translatedRegion,
            GeneticCode geneticCode) throws DocumentOperationException {

        SequenceDocument protein = (SequenceDocument) translationAnnotatedDocument.getDocument();
        // Extends the region by one codon in its direction to take in a trailing stop. Example: a
        // forward region 10..309 becomes 10..312, and a left-directed one lowers the end by 3.
        SequenceAnnotationInterval translatedRegionWithStopCodon =
                new SequenceAnnotationInterval(
                        translatedRegion.getFrom(),
                        translatedRegion.getTo() + (translatedRegion.getDirection().isDirectedLeft() ? -3 : 3)
                );

        SequenceDocument translatedRegionAlpha = SequenceExtractionUtilities.extract(
                protein,
                new SequenceExtractionUtilities.ExtractionOptions(translatedRegionWithStopCodon)
        );

        String fullTranslatedSequence = translatedRegionAlpha.getSequenceString();
        // The extracted text must be at least 6 bases long, or these substring calls throw
        // StringIndexOutOfBoundsException.
        String firstCodon = fullTranslatedSequence.substring(0, 3);
        String secondTolastCodon = fullTranslatedSequence.substring(
                fullTranslatedSequence.length() - 6,
                fullTranslatedSequence.length() - 3
        );
        String lastCodon = fullTranslatedSequence.substring(fullTranslatedSequence.length() - 3);

        if (geneticCode.isStartCodonString(firstCodon) != MaybeBoolean.True) {
            missingStartCodons.add(protein);
        }

        // The region may or may not already end in its stop, so a stop in either the region's own
        // last codon or the added codon after it is accepted.
        boolean hasStopCodon = geneticCode.isStopCodonString(secondTolastCodon)
                == MaybeBoolean.True
                || geneticCode.isStopCodonString(lastCodon) == MaybeBoolean.True;

        // Translates the unextended region; a "*" in the result means a stop codon occurs inside
        // the product.
        SequenceDocument extractedProtein = SequenceExtractionUtilities.extract(
                protein,
                new SequenceExtractionUtilities.ExtractionOptions(translatedRegion)
                        .setTranslation(geneticCode, 0, true, true)
        );
        if (!hasStopCodon || extractedProtein.getSequenceString().contains("*")) {
            incorrectStopCodons.add(protein);
        }
        UploadData uploadTranslationData = new UploadData();
        uploadTranslationData.name = extractedProtein.getName();
        uploadTranslationData.type = UploadDataType.Predicted_Products;
        uploadTranslationData.setId = uploadDataConstruct.setId;
        uploadTranslationData.setName = uploadDataConstruct.setName;
        uploadTranslationData.date = uploadDataConstruct.date;
        uploadTranslationData.user = uploadDataConstruct.user;
        uploadTranslationData.sequence = extractedProtein.getSequenceString();
        uploadTranslationData.sequenceJson = LumaNoteUtilities.documentToJson(extractedProtein);
        appendToArray(uploadDataConstruct.data, "predictedProductIds", uploadTranslationData.id);
        // Copied through getStringValueFromData, so a JSON null design set id stays null.
        uploadTranslationData.data.put("designSetId", getStringValueFromData(uploadDataConstruct, "designSetId"));
        return uploadTranslationData;
    }

    /**
     * Returns null for a missing key and for a JSON null. A NullNode's asText is "null", so that
     * text is mapped back to null, which also turns a stored string "null" into null.
     */
    public static String getStringValueFromData(UploadData up, String key) {
        JsonNode value = up.data.get(key);
        if(value != null) {
            if (value.asText().equals("null")) {
                return null;
            }
            return value.asText();
        }
        return null;

    }

    /**
     * Keeps an existing entry. The cast assumes the key holds an array, so a non-array value there
     * throws ClassCastException.
     */
    private void appendArrayValue(String key, String value) {
        data.putIfAbsent(key, objectMapper.createArrayNode());
        ((ArrayNode)data.get(key)).add(value);
    }

    private static void appendToArray(ObjectNode data, String key, String value) {
        ensureArray(data, key);
        ((ArrayNode)data.get(key)).add(value);
    }

    /**
     * Adds values in list order. An empty list creates nothing, so callers needing the key to
     * exist call ensureArray first.
     */
    private static void appendAllToArray(ObjectNode data, String key, List<String> values) {
        values.forEach(v -> appendToArray(data, key, v));
    }

    private static void ensureArray(ObjectNode data, String key) {
        data.putIfAbsent(key, objectMapper.createArrayNode());
    }

    /**
     * The record is added to the list before it is filled in; the list holds the reference, so
     * later field writes still show. Unlike inserts, the plain source sequence is used, without
     * extensions.
     */
    private static void addBackboneUpload(List<UploadData> uploadData, UploadData construct, CloningFragments.CloningFragment backbone) throws DocumentOperationException {
        UploadData backboneData = new UploadData();
        uploadData.add(backboneData);

        SequenceDocument backboneSequence = backbone.getSourceSequence();
        backboneData.setId = construct.setId;
        backboneData.setName = construct.setName;
        backboneData.date = construct.date;
        backboneData.user = construct.user;
        backboneData.type = UploadDataType.Backbones;
        backboneData.sequenceJson = LumaNoteUtilities.documentToJson(backboneSequence);
        backboneData.sequence = backboneSequence.getSequenceString();
        backboneData.name = backboneSequence.getName();

        // A single id, not an array: a construct links to at most one backbone.
        construct.data.put("backboneId", backboneData.id);

        addPartUploads(uploadData, backboneData, backboneSequence);
    }

    /**
     * List order for each insert is the insert, then its primers, then its parts.
     */
    private static void addInsertUpload(List<UploadData> uploadData, UploadData construct, CloningFragments.CloningFragment insert, List<String> warningBox) throws DocumentOperationException {
        UploadData insertData = new UploadData();
        uploadData.add(insertData);

        SequenceDocument insertSequence = insert.getSourceSequenceWithExtensions();
        insertData.setId = construct.setId;
        insertData.setName = construct.setName;
        insertData.date = construct.date;
        insertData.user = construct.user;
        insertData.type = UploadDataType.Inserts;
        insertData.sequenceJson = LumaNoteUtilities.documentToJson(insertSequence);
        insertData.sequence = insertSequence.getSequenceString();
        insertData.name = insertSequence.getName();
        insertData.data.put("method", insert.getProductionMethod());
        insertData.data.put("enzymes", insert.getEnzymes());
        // regionId is the one sequence id found in the insert's fragment tree, or null if there is
        // none. On conflict the key is left unset and a warning is added.
        try {
            String id = findFragmentSequenceId(insert);
            insertData.data.put("regionId", id);
        }catch (ShouldWarnUserMoreThanOneFragmentHasSequenceId ignored){
            warningBox.add("More than one fragment has sequenceId in sequence " + construct.name);
        }
        // Ensures inserts without primers still carry an empty primerIds array. The construct's
        // primerIds exists only if some insert added ids to it.
        ensureArray(insertData.data, "primerIds");
        appendToArray(construct.data, "insertIds", insertData.id);

        // The construct is passed as the insert argument, so primers copy the construct's set,
        // date and user.
        List<UploadData> primerUploadData = addPrimerUploads(uploadData, construct, insert);
        appendAllToArray(insertData.data, "primerIds", primerUploadData.stream().map(u -> u.id).collect(Collectors.toList()));
        // The same primer ids go on both the insert and the construct.
        appendAllToArray(construct.data, "primerIds", primerUploadData.stream().map(u -> u.id).collect(Collectors.toList()));
        addPartUploads(uploadData, insertData, insertSequence);
    }

    /**
     * Returns an empty immutable list, leaving uploadData unchanged, when the fragment has no
     * primers; otherwise all primer records are appended together.
     */
    private static List<UploadData> addPrimerUploads(List<UploadData> uploadData, UploadData insert, CloningFragments.CloningFragment cloningFragment) throws DocumentOperationException {
        java.util.List<SequenceDocument> primers = cloningFragment.getPrimers();
        if(primers == null || primers.isEmpty()) {
            return Collections.emptyList();
        }
        List<UploadData> primerUploads = new ArrayList<>();
        for (SequenceDocument primer : primers) {
            UploadData primerData = new UploadData();
            primerUploads.add(primerData);

            primerData.setId = insert.setId;
            primerData.setName = insert.setName;
            primerData.date = insert.date;
            primerData.user = insert.user;
            primerData.type = UploadDataType.Primers;
            primerData.sequenceJson = LumaNoteUtilities.documentToJson(primer);
            primerData.sequence = primer.getSequenceString();
            primerData.name = primer.getName();
        }
        uploadData.addAll(primerUploads);
        return primerUploads;
    }

    /**
     * Makes one Parts record for each annotation that PartsConversion has options for; other
     * annotations are skipped. Each part id goes into the parent's partIds. A part marked for
     * translation also gets a Predicted_Translations record, linked from the part by
     * predictedTranslationId and listed right after it.
     */
    private static void addPartUploads(List<UploadData> extractableUploads, UploadData parent, SequenceDocument parentDoc) throws DocumentOperationException {
        List<SequenceAnnotation> annotations = parentDoc.getSequenceAnnotations();
        for (SequenceAnnotation annotation : annotations) {
            PartsConversion conversionOptions = PartsConversion.getConversionOptions(annotation);
            if (conversionOptions == null) {
                continue;
            }
            // The false here gives the nucleotide part; the translation branch below passes true.
            DefaultSequenceDocument extractedPartDocument = PartsConversion.extractPartsSequence(parentDoc, annotation, false);
            SequenceAnnotation extractedPartAnnotation = PartsConversion.getAnnotationFromSequence(extractedPartDocument, annotation.getName(), annotation.getType());
            String type = annotation.getType();
            String subType = conversionOptions.getSubType(annotation);
            // Only when the mapping comes from the column is the type replaced by the mapped one.
            // Both branches swap the kind qualifier for a subtype qualifier.
            if (conversionOptions.isMatchesMapFromGeneiousColumn()) {
                type = conversionOptions.getType();
                extractedPartAnnotation.setType(type);
                PartsConversion.removeKindQualifier(extractedPartAnnotation);
                PartsConversion.addSubtypeQualifier(extractedPartAnnotation, subType);
            } else {
                PartsConversion.removeKindQualifier(extractedPartAnnotation);
                PartsConversion.addSubtypeQualifier(extractedPartAnnotation, subType);
            }
            UploadData partData = new UploadData();
            partData.setId = parent.setId;
            partData.setName = parent.setName;
            partData.date = parent.date;
            partData.user = parent.user;
            partData.type = UploadDataType.Parts;
            partData.sequenceJson = LumaNoteUtilities.documentToJson(extractedPartDocument);
            partData.sequence = extractedPartDocument.getSequenceString();
            partData.name = extractedPartAnnotation.getName();
            partData.data.put("partType", type);
            partData.data.put("partSubtype", subType);
            parent.appendArrayValue("partIds", partData.id);
            extractableUploads.add(partData);

            if(conversionOptions.isTranslate()) {
                DefaultSequenceDocument predictedTranslation = PartsConversion.extractPartsSequence(parentDoc, annotation, true);
                UploadData predictedTranslationData = new UploadData();
                predictedTranslationData.name = extractedPartAnnotation.getName();
                predictedTranslationData.type = UploadDataType.Predicted_Translations;
                predictedTranslationData.setId = parent.setId;
                predictedTranslationData.setName = parent.setName;
                predictedTranslationData.date = parent.date;
                predictedTranslationData.user = parent.user;
                predictedTranslationData.sequence = predictedTranslation.getSequenceString();
                predictedTranslationData.sequenceJson = LumaNoteUtilities.documentToJson(predictedTranslation);
                partData.data.put("predictedTranslationId", predictedTranslationData.id);
                extractableUploads.add(predictedTranslationData);
            }
        }
    }

    /**
     * Searches the fragment and, breadth-first, the cloning fragments of each source sequence for
     * a luma sequence id. It throws the marker exception on the second id found anywhere, even one
     * equal to the first. Example: an insert carrying "A" whose source fragment also carries "A"
     * throws, not returns "A". Errors from getCloningFragments propagate here.
     */
    private static String findFragmentSequenceId(CloningFragments.CloningFragment cloningFragment) throws DocumentOperationException, ShouldWarnUserMoreThanOneFragmentHasSequenceId {
            if (cloningFragment == null) {
                return null;
            }
            String sequenceId = null;
            Queue<CloningFragments.CloningFragment> queue = new LinkedList<>();
            queue.add(cloningFragment);
            while (!queue.isEmpty()) {
                CloningFragments.CloningFragment currentFragment = queue.poll();
                String currentSequenceId = findSequenceId(currentFragment.getSourceSequence());
                if (currentSequenceId != null) {
                    if (sequenceId != null) {
                        throw new ShouldWarnUserMoreThanOneFragmentHasSequenceId();
                    }
                    sequenceId = currentSequenceId;
                }
                CloningFragments currentFragments = CloningFragments.getCloningFragments(currentFragment.getSourceSequence());
                if (currentFragments != null && currentFragments.getFragments() != null) {
                    queue.addAll(currentFragments.getFragments());
                }
            }
            return sequenceId;
        }

    /**
     * Adds each design set id found in the fragment tree to the shared set, breadth-first. Because
     * it is a set, repeats of one id are fine, and only a second distinct id throws. Example: "D1"
     * then "D1" leaves size 1; "D1" then "D2" throws.
     */
    private static void collectDesignSetIds(CloningFragments.CloningFragment cloningFragment, Set<String> fragmentsDesignIds) throws DocumentOperationException, ShouldWarnUserMoreThanOneFragmentHasDifferentDesignSetId {
        if (cloningFragment == null) {
            return;
        }
        // Catches a conflict already recorded by an earlier call that shares this set.
        if (fragmentsDesignIds.size() > 1) {
            throw new ShouldWarnUserMoreThanOneFragmentHasDifferentDesignSetId();
        }
        Queue<CloningFragments.CloningFragment> queue = new LinkedList<>();
        queue.add(cloningFragment);
        while (!queue.isEmpty()) {
            CloningFragments.CloningFragment currentFragment = queue.poll();
            String currentDesignSetId = findDesignSetId(currentFragment.getSourceSequence());
            if (currentDesignSetId != null) {
                fragmentsDesignIds.add(currentDesignSetId);
                if (fragmentsDesignIds.size() > 1) {
                    throw new ShouldWarnUserMoreThanOneFragmentHasDifferentDesignSetId();
                }
            }
            CloningFragments currentFragments;
            // A fragment whose cloning history cannot be read is treated as a leaf, and the search
            // continues with the rest of the queue.
            try{
                currentFragments = CloningFragments.getCloningFragments(currentFragment.getSourceSequence());
            }catch (DocumentOperationException ignored){
                continue;
            }
            if (currentFragments != null && currentFragments.getFragments() != null) {
                queue.addAll(currentFragments.getFragments());
            }
        }
    }

    /**
     * Looks first at the sequence's own prefixed field, ignoring blank values. It then falls back
     * to the sequenceId field of the note on the annotated document that contains the sequence.
     * Null at any step gives null.
     */
    private static String findSequenceId(SequenceDocument sequence) {
        if (sequence == null) {
            return null;
        }
        String sequenceIdNote = (String) sequence.getFieldValue("dotmaticsLuma.sequenceId");
        if (sequenceIdNote != null && !sequenceIdNote.isBlank()) {
            return sequenceIdNote;
        }
        AnnotatedPluginDocument originalDocument = DocumentUtilities.getAnnotatedPluginDocumentThatContains(sequence);
        if (originalDocument == null) {
            return null;
        }
        AnnotatedPluginDocument.DocumentNotes notes = originalDocument.getDocumentNotes(false);
        if (notes == null) {
            return null;
        }
        DocumentNote note = notes.getNote("dotmaticsLuma");
        if (note == null) {
            return null;
        }
        return (String) note.getFieldValue("sequenceId");
    }

    /**
     * Same lookup order as findSequenceId, but the fallback goes through LumaNoteUtilities on the
     * containing document.
     */
    private static String findDesignSetId(SequenceDocument sequence) {
        if (sequence == null) {
            return null;
        }
        String designSetIdNote = (String) sequence.getFieldValue("dotmaticsLuma.designSetId");
        if (designSetIdNote != null && !designSetIdNote.isBlank()) {
            return designSetIdNote;
        }
        AnnotatedPluginDocument originalDocument = DocumentUtilities.getAnnotatedPluginDocumentThatContains(sequence);
        if (originalDocument == null) {
            return null;
        }
        return LumaNoteUtilities.getDesignSetId(originalDocument);
    }

    /**
     * Keeps fragment order and returns an empty list, not null, when nothing matches.
     */
    private static List<CloningFragments.CloningFragment> filterFragmentsByType(List<CloningFragments.CloningFragment> cloningFragments, FragmentType type) {
        return cloningFragments
                .stream().filter(cloningFragment -> cloningFragment.getFragmentType() == type)
                .collect(Collectors.toList());
    }

    /**
     * Checked markers used only to turn conflicts into warnings; their callers catch them and
     * carry on.
     */
    private static class ShouldWarnUserMoreThanOneFragmentHasSequenceId extends Exception {
    }

    private static class ShouldWarnUserMoreThanOneFragmentHasDifferentDesignSetId extends Exception {
    }

    /**
     * Rejects null, empty and whitespace-only values.
     */
    private static void requireNotBlank(String value, String errorMsg) throws DocumentOperationException {
        if (value == null || value.isBlank()) {
            throw new DocumentOperationException(errorMsg);
        }
    }

}
