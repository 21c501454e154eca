/*
 * Turns documents, cloning fragments and validation results into a flat list of records that
 * Jackson can serialise, one record per construct, backbone, insert, primer, part, antibody
 * region, predicted translation or product, genetic code table or note field. The public static
 * entry points create a root record and append it, with every record that depends on it, to a list
 * the caller owns. Records refer to each other only by generated ids kept in the `data` object
 * node, under keys such as backboneId, insertIds, partIds, regionIds, primerIds and geneticCode.
 * Set, user and date come either from a SubmissionMetadata or from a parent record. Every
 * constructor stamps the active LumaPlugin version, so records can only be built while that plugin
 * is loaded.
 */
package com.nordedex.plugins.luma.models;

import com.nordedex.geneious.privateApi.cloning.CloningFragments;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.luma.AntibodyRegionsExtraction;
import com.nordedex.plugins.luma.LumaDocumentMetadata;
import com.nordedex.plugins.luma.LumaPlugin;
import com.nordedex.plugins.luma.LumaUtils;
import com.nordedex.plugins.luma.SetType;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.evolution.sequences.GeneticCode;

/**
 * Temporary Java representation of entities being exported.
 */
public class ExportData {
    /**
     * Key for the region's parent material id in `data`; forEditedRegion writes it only when the
     * extracted region supplies a non-null value.
     */
    private static final String PARENT_MATERIAL_ID_KEY = "parentMaterialId";

    private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Names the `data` key where buildGeneticCodeTable stores the formatted translation table;
     * that method writes the same text as a literal.
     */
    public static final String GENETIC_CODE_TABLE_KEY = "table";

    /**
     * Value of the `type` field, which tells the reader of a record how to interpret `data`;
     * Jackson writes the constant's name as it stands, underscores included.
     */
    public enum ExportDataType {
        Constructs,
        Inserts,
        Backbones,
        Primers,
        Predicted_Products,
        Predicted_Product_Nucleotide_Sequences,
        Predicted_Translations,
        Clones, Parts,
        GeneticCodes,
        Other_Sequences,
        Regions, Metadata;
    }

    /**
     * Serialised with every record; no method here sets it to anything but false.
     */
    public Boolean deleted = false;

    /**
     * Random UUID for every record except a construct whose SubmissionMetadata supplies an id.
     * Link keys such as partIds, regionIds and geneticCode hold these values, so they must stay
     * unique within one export list.
     */
    public String id;

    /**
     * Only buildConstruct fills this; every other record type serialises it as null.
     */
    public String urn;

    public ExportDataType type;

    public String userName;

    public String userEmail;

    public String userID;

    public String name;

    public String setId;

    public String setName;

    /**
     * Written into the output verbatim as JSON, not as a quoted string, so it must already be
     * valid JSON text; every assignment here comes from LumaUtils.convertSequenceDocumentToJson.
     */
    @JsonRawValue
    public String sequenceJson;

    /**
     * Plain residue string of the same sequence as `sequenceJson`.
     */
    public String sequence;

    /**
     * One mapper for the whole class; it creates the `data` nodes and arrays and serialises
     * non-string note values in toJsonValue.
     */
    @JsonIgnore
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Per-record free-form attributes; each instance gets its own node, which the constructor
     * seeds with a "version" entry before any type-specific keys or link arrays are added.
     */
    public ObjectNode data = mapper.createObjectNode();

    /**
     * Serialised as a string in DATE_FORMAT_PATTERN rather than as a numeric timestamp.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = DATE_FORMAT_PATTERN)
    public Date date;

    /**
     * Gives the record a fresh random UUID; buildConstruct uses the other constructor when the
     * submission already carries an id.
     */
    private ExportData() {
        this(UUID.randomUUID().toString());
    }

    /**
     * Copies set, user and date from the submission and returns the same instance, so it can be
     * chained onto a constructor call.
     */
    private ExportData withMetadata(SubmissionMetadata metadata) {
        this.date = metadata.date;
        this.userName = metadata.userName;
        this.userEmail = metadata.email;
        this.userID = metadata.userId;
        this.setId = metadata.setId;
        this.setName = metadata.setName;
        return this;
    }

    /**
     * Copies the same six fields from an existing record, so child records (parts, primers,
     * inserts, backbones, products) land in the parent's set under the parent's user and date.
     */
    private ExportData withFieldsFromParent(ExportData parent) {
        this.setId = parent.setId;
        this.setName = parent.setName;
        this.date = parent.date;
        this.userName = parent.userName;
        this.userEmail = parent.userEmail;
        this.userID = parent.userID;
        return this;
    }

    /**
     * Searches the active plugins for the first one whose class LumaPlugin can be assigned to and
     * stores its version in `data`. With none found it throws IllegalStateException, so no record
     * of any kind can be created outside a loaded plugin.
     */
    private ExportData(String id) {
        this.id = id;
        this.data.put("version", PluginUtilities.getActiveGeneiousPlugins().stream().filter(g -> g.getClass().isAssignableFrom(LumaPlugin.class)).findFirst().orElseThrow(() -> new IllegalStateException("Luma plugin not loaded")).getVersion());
    }

    /**
     * Exports a sequence that is not a construct or backbone, plus one metadata record per note
     * field. `designType` is stored as the record's otherType and also passed as the material type
     * name of each metadata record.
     */
    public static ExportData forOtherSequences(List<ExportData> existing, AnnotatedPluginDocument annotatedPluginDocument, String designType, SubmissionMetadata metaData) throws DocumentOperationException {
        ExportData otherSequence = new ExportData().withMetadata(metaData);

        // The wrapped document must be a SequenceDocument; any other document type fails here with
        // a ClassCastException.
        SequenceDocument sequenceDocument = (SequenceDocument) annotatedPluginDocument.getDocument();
        otherSequence.name = annotatedPluginDocument.getName();
        otherSequence.sequenceJson = LumaUtils.convertSequenceDocumentToJson(sequenceDocument);
        otherSequence.sequence = sequenceDocument.getSequenceString();
        otherSequence.type = ExportDataType.Other_Sequences;
        // Nucleotide documents are labelled "Nucleotide"; every other sequence document is
        // labelled "AminoAcid".
        otherSequence.data.put("sequenceType", (sequenceDocument instanceof NucleotideSequenceDocument) ? "Nucleotide" : "AminoAcid");
        otherSequence.data.put("otherType", designType);
        // Appended before its metadata, so in the list the sequence record comes before the
        // metadata records that point to it by entity_id.
        existing.add(otherSequence);

        buildMetadata(existing, otherSequence.id, annotatedPluginDocument.getDocumentNotes(false).getAllNotes(), metaData, designType);

        return otherSequence;
    }

    /**
     * Enter a new export data from an in app Validation Document. This should always be a Clone
     * This assumes Validation information is well formed. IE no duplicate validating Clone names etc.
     *
     * @param validationInformation the validation information holding the clones
     * @param metaData              the submission metadata applied to each clone record
     * @return list of the validating clones exported.
     */
    public static List<ExportData> forValidation(ValidationInformation validationInformation, SubmissionMetadata metaData) {
        // Builds a fresh list instead of appending to a caller's list, so the caller decides where
        // these clone records go.
        List<ExportData> toExport = new ArrayList<>();

        for (ValidationInformation.ValidatingClone clone : validationInformation.getAllClones()) {
            ExportData export = new ExportData().withMetadata(metaData);

            // Clone records carry no sequence. They point to their construct only through
            // constructId in `data`.
            export.type = ExportDataType.Clones;
            export.name = clone.name;
            export.data.put("constructId", validationInformation.constructId);
            // Only the VALID state becomes "pass"; every other state, whatever its name, is
            // exported as "fail".
            export.data.put("state", clone.state == ValidationInformation.State.VALID ? "pass" : "fail");
            toExport.add(export);
        }

        return toExport;
    }

    /**
     * Exports a new backbone, parts that are contained within the backbone are also exported.
     *
     * @param existing                the list of data to append to
     * @param annotatedPluginDocument the backbone document
     * @return the backbone record
     */
    public static ExportData forBackbone(List<ExportData> existing, AnnotatedPluginDocument annotatedPluginDocument, SubmissionMetadata metaData, ExportData geneticCodeTable, GeneticCode code) throws DocumentOperationException {
        // Checked only when assertions are enabled; otherwise a null argument fails later with a
        // NullPointerException.
        assert (existing != null && annotatedPluginDocument != null);

        SequenceDocument sequenceDocument = (SequenceDocument) (annotatedPluginDocument.getDocument());

        ExportData backbone = new ExportData().withMetadata(metaData);
        // Added to the list before its fields are filled. The list holds the same object, so the
        // later assignments still show up, and the backbone precedes its metadata, parts and
        // regions in the list.
        existing.add(backbone);

        //Add basic required fields
        backbone.type = ExportDataType.Backbones;
        backbone.sequenceJson = LumaUtils.convertSequenceDocumentToJson(sequenceDocument);
        backbone.sequence = sequenceDocument.getSequenceString();
        backbone.name = sequenceDocument.getName();


        //Add all the metadata
        buildMetadata(existing, backbone.id, annotatedPluginDocument.getDocumentNotes(false).getAllNotes(), metaData, "Backbone");

        //Add parts
        buildParts(existing, backbone, sequenceDocument, geneticCodeTable, code);

        //Add regions
        List<RegionAndId> regions = extractAndBuildRegionsFor(existing, annotatedPluginDocument, sequenceDocument, metaData);
        // A null interval list means the whole document, so every region extracted from this
        // backbone is linked into its regionIds.
        linkContainedRegions(regions, null, backbone);
        return backbone;
    }

    /**
     * Exports a construct together with its metadata, parts, regions, backbone, inserts and primers.
     *
     * @param existing                  the list of data to append to
     * @param warningStrings            warnings for the user are appended here
     * @param annotatedPluginDocument   the construct document
     * @param sequenceDocument          the construct sequence
     * @param cloningMethod             the cloning method used to make the construct
     * @param extractedCloningFragments fragments searched for a design set id
     * @param insertFragments           fragments exported as inserts
     * @param backboneFragments         fragments exported as the backbone, may be null or empty
     * @return the construct record
     */
    public static ExportData forConstruct(List<ExportData> existing, List<String> warningStrings, AnnotatedPluginDocument annotatedPluginDocument, SequenceDocument sequenceDocument, String cloningMethod, List<CloningFragments.CloningFragment> extractedCloningFragments, List<CloningFragments.CloningFragment> insertFragments, List<CloningFragments.CloningFragment> backboneFragments, SubmissionMetadata metadata, ExportData geneticCodeTable, GeneticCode code) throws DocumentOperationException {
        // Only checked when assertions are enabled; a null setName is otherwise not rejected here.
        assert (existing != null && annotatedPluginDocument != null && metadata.setName != null);

        // Validates and appends the construct, then its note metadata and its parts, before any
        // region, backbone or insert record exists.
        ExportData construct = buildConstruct(metadata, existing, sequenceDocument, annotatedPluginDocument, geneticCodeTable, code, cloningMethod, extractedCloningFragments, warningStrings);

        // Add all the regions
        List<RegionAndId> regions = extractAndBuildRegionsFor(existing, annotatedPluginDocument, sequenceDocument, metadata);
        // Passing null intervals links every region to the construct, since the construct spans
        // the whole sequence.
        linkContainedRegions(regions, null, construct);

        // Add backbone
        if (backboneFragments != null && !backboneFragments.isEmpty()) {
            buildBackbone(existing, construct, regions, backboneFragments, geneticCodeTable, code);
        }

        //Add inserts
        for (CloningFragments.CloningFragment insertFragment : insertFragments) {
            buildInsert(existing, construct, regions, geneticCodeTable, code, insertFragment);
        }

        return construct;

    }

    /**
     * Exports a single edited antibody region as a self-contained batch: the region, its
     * translation and genetic code table when it is nucleotide, and metadata from the owning
     * document's notes. The region record's id is returned as the submission id.
     */
    public static EditedRegionData forEditedRegion(
            final SequenceDocument sequenceDocument,
            final SequenceAnnotation regionAnnotation,
            final GeneticCode defaultGeneticCode,
            final SubmissionMetadata toSend
    ) throws DocumentOperationException {
        AntibodyRegionsExtraction.AntibodyDocumentRegion region = AntibodyRegionsExtraction.buildAntibodyRegion(sequenceDocument, regionAnnotation, defaultGeneticCode);
        final AnnotatedPluginDocument parentDocument = DocumentUtilities.getAnnotatedPluginDocumentThatContains(sequenceDocument);
        final List<DocumentNote> notes;
        // A sequence not held by an annotated document has no note list of its own. Notes are
        // rebuilt from the field values of an editable copy of the sequence instead.
        if (parentDocument == null) {
            notes = SequenceExtractionUtilities.getNotesFromFieldValues(SequenceUtilities.createSequenceCopyEditable(sequenceDocument));
        } else {
            notes = parentDocument.getDocumentNotes(false).getAllNotes();
        }

        List<ExportData> newExportData = new ArrayList<>();

        // For a nucleotide region this also appends a genetic code table and a predicted
        // translation, both before the region itself.
        ExportData regionData = buildRegion(newExportData, sequenceDocument.getName(), region, toSend);
        String parentMaterialId = region.parentMaterialId();
        if (parentMaterialId != null) {
            regionData.data.put(PARENT_MATERIAL_ID_KEY, parentMaterialId);
        }
        // All metadata records point to the region record, not to the translation or genetic code
        // records.
        final String submissionId = regionData.id;
        //Add metadata
        buildMetadata(newExportData, submissionId, notes, toSend, "Region");
        // Every record of an edited region belongs to the all-entities set
        newExportData.forEach(exportData -> exportData.data.put("setType", SetType.ALL_ENTITIES_SET.lumaType));
        // The setType tag is applied after every record is built, so it also covers the genetic
        // code table, the translation and the metadata records.
        return new EditedRegionData(submissionId, newExportData);
    }

    /**
     * Extracts antibody regions using the document's default genetic code and builds a record for
     * each. Each record id is paired with its source region so linkContainedRegions can later test
     * the region's annotation intervals against a container.
     */
    private static List<RegionAndId> extractAndBuildRegionsFor(List<ExportData> existing, AnnotatedPluginDocument annotatedPluginDocument, SequenceDocument sequenceDocument, SubmissionMetadata metadata) throws DocumentOperationException {
        GeneticCode defaultGeneticCode = LumaUtils.defaultGeneticCode(annotatedPluginDocument);
        List<AntibodyRegionsExtraction.AntibodyDocumentRegion> regions = AntibodyRegionsExtraction.buildAntibodyRegions(sequenceDocument, defaultGeneticCode, false);
        List<RegionAndId> builtRegions = new ArrayList<>();
        for (AntibodyRegionsExtraction.AntibodyDocumentRegion region : regions) {
            // Every region record takes the source document's name, not a region-specific name;
            // the region itself is identified by regionName in `data`.
            ExportData regionExportData = buildRegion(existing, annotatedPluginDocument.getName(), region, metadata);
            builtRegions.add(new RegionAndId(region, regionExportData.id));
        }
        return builtRegions;
    }

    /**
     * Builds one region record and, for nucleotide regions, a new genetic code table and predicted
     * translation linked to it. Set, user name and date are copied one by one rather than through
     * withMetadata, so userEmail and userID stay null on region and translation records.
     */
    private static ExportData buildRegion(
            List<ExportData> existing,
            String sourceDocumentName,
            AntibodyRegionsExtraction.AntibodyDocumentRegion antibodyRegion,
            SubmissionMetadata lumaMetaData
    ) throws DocumentOperationException {
        SequenceDocument extractedAnnotationDocument = antibodyRegion.extractedDocument();
        ExportData region = new ExportData();
        region.type = ExportDataType.Regions;
        region.name = sourceDocumentName;
        region.sequenceJson = LumaUtils.convertSequenceDocumentToJson(extractedAnnotationDocument);
        region.sequence = extractedAnnotationDocument.getSequenceString();
        region.date = lumaMetaData.date;
        region.userName = lumaMetaData.userName;
        region.setId = lumaMetaData.setId;
        region.setName = lumaMetaData.setName;
        region.data.put("regionName", antibodyRegion.regionName());
        region.data.put("chainType", antibodyRegion.chainType());
        region.data.put("chainName", antibodyRegion.chainName());
        region.data.put("sequenceType", antibodyRegion.sequenceType() == SequenceDocument.Alphabet.NUCLEOTIDE ? "Nucleotide" : "AminoAcid");
        region.data.put("projectId", antibodyRegion.projectId());
        region.data.put("targetId", antibodyRegion.targetId());
        // Declared final and assigned on both branches, so the predictedTranslationId key is
        // always written: an id for nucleotide regions, JSON null for amino acid ones.
        final String predictedTranslationId;
        if (antibodyRegion.sequenceType() == SequenceDocument.Alphabet.NUCLEOTIDE) {
            // Creates a separate table record for every nucleotide region, even when several
            // regions share the same code.
            ExportData geneticCodeTableFromAnnotation = buildGeneticCodeTable(existing, lumaMetaData, antibodyRegion.geneticCode());

            ExportData predictedTranslation = new ExportData();
            predictedTranslation.name = region.name;
            predictedTranslation.type = ExportDataType.Predicted_Translations;
            predictedTranslation.date = region.date;
            predictedTranslation.userName = region.userName;
            predictedTranslation.setId = region.setId;
            predictedTranslation.setName = region.setName;
            predictedTranslation.sequence = antibodyRegion.translation().getSequenceString();
            predictedTranslation.sequenceJson = LumaUtils.convertSequenceDocumentToJson(antibodyRegion.translation());
            // The translation points to its table by record id. The region points to the
            // translation through predictedTranslationId below.
            predictedTranslation.data.put("geneticCode", geneticCodeTableFromAnnotation.id);

            existing.add(predictedTranslation);
            predictedTranslationId = predictedTranslation.id;
        } else {
            predictedTranslationId = null;
        }
        region.data.put("predictedTranslationId", predictedTranslationId);

        // Appended last, so for a nucleotide region the list order is table, translation, region.
        existing.add(region);
        return region;
    }

    /**
     * Creates the records for a genetic code table, this will be used by {@link #buildRegion}
     * and {@link #buildParts}
     * Export Data of type {@link ExportDataType#GeneticCodes} for an AnnotatedPluginDocument.
     *
     * @param existing The list of data to append to.
     * @param metadata Information about the metadata this Entity is being appended to.
     * @param code     A genetic code Object for a Geneious Annotated Plugin Document
     * @return the ExportData that has been created
     */
    public static ExportData buildGeneticCodeTable(List<ExportData> existing, SubmissionMetadata metadata,
                                                   GeneticCode code) {
        // Stores the code's name, its NCBI translation table number and the formatted translation
        // under "name", "number" and "table". Each call appends a new record; nothing here looks
        // for an earlier record of the same code.
        ExportData data = new ExportData().withMetadata(metadata);
        data.data.put("name", code.getName());
        data.data.put("number", code.getNcbiTranslationTableNumber());
        data.data.put("table", code.getFormattedTranslation());
        data.type = ExportDataType.GeneticCodes;

        existing.add(data);

        return data;
    }

    /**
     * Creates a metadata record for an field in an record.
     *
     * @param entityId         The existing entity id this metadata should link to
     * @param group            the Group this metadata belongs to
     * @param key              the key or name of the metadata
     * @param valueAsJson      the value of the metadata
     * @param valueType        the name of the value's type, see {@link #lumaValueTypeName}
     * @param materialTypeName the name of the material type of the entity this data refers to
     * @param metadata         - metadata can be in a different set to the entity
     */
    private static ExportData forMetadata(String entityId, String group, String key, String valueAsJson, String valueType, String materialTypeName, SubmissionMetadata metadata) {
        // Only creates the record; buildMetadata does the appending. The entity_id link is the
        // only tie between this record and the entity it describes.
        ExportData metadataEntry = new ExportData().withMetadata(metadata);
        metadataEntry.type = ExportDataType.Metadata;
        metadataEntry.data.put("entity_id", entityId);
        metadataEntry.data.put("group", group);
        metadataEntry.data.put("key", key);
        // Stored as a JSON string node whatever the original type. A field value of 42 becomes the
        // text "42", with "Integer" in `type`, so readers must convert it back using `type`.
        metadataEntry.data.put("value", valueAsJson);
        metadataEntry.data.put("type", valueType);
        metadataEntry.data.put("materialTypeName", materialTypeName);
        return metadataEntry;
    }

    /**
     * Adds a metadata record for every field of the given notes, skipping Luma's own notes.
     *
     * @param existing The list of data to append to.
     * @param entityId The existing entity ID this metadata relates to
     * @param notes    The notes that have been stored in an Annotated Plugin Document
     * @param metadata Information about the submission
     */
    private static void buildMetadata(List<ExportData> existing, String entityId, List<DocumentNote> notes, SubmissionMetadata metadata, String materialTypeName) {
        // Writes one metadata record per field of each note: group is the note type code and key
        // is the field code. Notes with the excluded type code are skipped entirely, fields and
        // all.
        for (DocumentNote note : notes) {
            if ("dotmaticsLuma".equals(note.getNoteTypeCode())) {
                continue;
            }
            for (DocumentNoteField field : note.getFields()) {
                // Fields with no stored value give null, which toJsonValue turns into the text
                // "null".
                Object value = note.getFieldValue(field.getCode());
                existing.add(forMetadata(entityId, note.getNoteTypeCode(), field.getCode(), toJsonValue(value), lumaValueTypeName(field.getValueType()), materialTypeName, metadata));
            }
        }
    }

    /**
     * Plain strings are returned unquoted, dates as UTC text in DATE_FORMAT_PATTERN, and anything
     * else as Jackson's JSON text. So "abc" stays abc, while the integer 7 becomes 7, true becomes
     * true and null becomes null.
     */
    private static String toJsonValue(Object value) {
        if (value instanceof String stringValue) {
            return stringValue;
        } else if (value instanceof Date dateValue) {
            // A fresh formatter per call keeps the non-thread-safe SimpleDateFormat out of shared
            // state. UTC is required because the pattern prints a literal Z.
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dateFormat.format(dateValue);
        } else {
            try {
                return mapper.writeValueAsString(value);
            } catch (JsonProcessingException e) {
                // Falls back to toString for values Jackson cannot serialise; this branch is never
                // reached for null, which Jackson writes as "null".
                return value.toString();
            }
        }
    }

    /**
     * Tests assignability, so subclasses map with their base type; a java.sql.Timestamp field
     * reports "Date". A null class and any type not listed map to "String".
     */
    private static String lumaValueTypeName(Class<?> valueType) {
        if (valueType == null) return "String";
        if (Integer.class.isAssignableFrom(valueType)) return "Integer";
        if (Long.class.isAssignableFrom(valueType)) return "Long";
        if (Double.class.isAssignableFrom(valueType)) return "Double";
        if (Float.class.isAssignableFrom(valueType)) return "Float";
        if (Boolean.class.isAssignableFrom(valueType)) return "Boolean";
        if (Date.class.isAssignableFrom(valueType)) return "Date";
        return "String";
    }

    private static ExportData buildConstruct(SubmissionMetadata metaData, List<ExportData> existing, SequenceDocument sequenceDocument, AnnotatedPluginDocument annotatedPluginDocument, ExportData geneticCodeTable, GeneticCode code, String cloningMethod, List<CloningFragments.CloningFragment> fragments, List<String> warningStrings) throws DocumentOperationException {
        // A submission id, when present, becomes the construct's record id, so the caller knows it
        // before the export is built; otherwise a random UUID is used.
        ExportData construct = (metaData.id != null ? new ExportData(metaData.id) : new ExportData()).withMetadata(metaData);

        construct.name = sequenceDocument.getName();
        construct.urn = annotatedPluginDocument.getURN().toString();
        // Each validation throws DocumentOperationException before the construct is appended, so a
        // failed construct leaves the caller's list unchanged.
        validateBlankString(construct.urn, "The urn of sequence " + construct.name + " is empty ");

        // The user name checked here comes from the submission through withMetadata.
        validateBlankString(construct.userName, "The user of sequence " + construct.name + " is empty ");

        construct.type = ExportDataType.Constructs;

        construct.sequence = sequenceDocument.getSequenceString();
        validateBlankString(construct.sequence, "The sequence " + construct.name + " is empty ");

        construct.sequenceJson = LumaUtils.convertSequenceDocumentToJson(sequenceDocument);
        validateBlankString(construct.sequenceJson, "The Json of sequence " + construct.name + " is empty ");

        construct.data.put("method", cloningMethod);

        // Ensures the key exists as an empty array even when no product is ever appended;
        // appendProductRecords adds ids to it later.
        construct.data.putIfAbsent("predictedProductIds", mapper.createArrayNode());

        // An id stored on the construct document itself wins. Only when it is absent are the
        // cloning fragments and all their descendants searched.
        String designSetId = LumaDocumentMetadata.readFromApd(annotatedPluginDocument).designSetId();
        if (designSetId != null) {
            construct.data.put("designSetId", designSetId);
        } else {
            try {
                final Set<String> designSetIds = getDesignSetIds(fragments);
                // No id in any fragment gives an explicit JSON null; exactly one distinct id is
                // copied; two or more distinct ids raise the exception below.
                if (designSetIds.isEmpty()) {
                    construct.data.put("designSetId", (String) null);
                } else {
                    construct.data.put("designSetId", designSetIds.iterator().next());
                }
            } catch (ShouldWarnUserMoreThanOneFragmentHasDifferentDesignSetId ignored) {
                // On conflicting ids a warning is recorded and no designSetId key is written, so
                // later getStringValueFromData reads return null, as they do for an explicit null.
                warningStrings.add("More than one fragment has different Design Set ID in sequence " + construct.name);
            }
        }

        // Appended only after validation and the design set lookup; its metadata and parts follow
        // it in the list.
        existing.add(construct);

        buildMetadata(existing, construct.id, annotatedPluginDocument.getDocumentNotes(false).getAllNotes(), metaData, "Construct");

        buildParts(existing, construct, sequenceDocument, geneticCodeTable, code);

        return construct;
    }

    /**
     * A null fragment list yields an empty set. One set is shared across all top-level fragments,
     * so two different ids coming from two different fragments also trigger the warning.
     */
    private static Set<String> getDesignSetIds(List<CloningFragments.CloningFragment> cloningFragments) throws ShouldWarnUserMoreThanOneFragmentHasDifferentDesignSetId, DocumentOperationException {
        final HashSet<String> designSetIds = new HashSet<>();
        if (cloningFragments != null) {
            for (CloningFragments.CloningFragment fragment : cloningFragments) {
                getDesignSetIdRecursively(fragment, designSetIds);
            }
        }
        return designSetIds;
    }

    /**
     * Adds a predicted product record and its nucleotide sequence record, and links both ids to the construct.
     *
     * @param existing            the list of data to append to
     * @param construct           the construct the product belongs to
     * @param translation         the translated product sequence
     * @param originalNucleotides - The nucleotide sequence that was being used for translations
     */
    public static void appendProductRecords(List<ExportData> existing, ExportData construct, SequenceDocument translation, SequenceDocument originalNucleotides, ExportData geneticCodeTable) throws DocumentOperationException {
        // Creates a predicted product and the nucleotide sequence it was translated from, each
        // linked to the other and to the construct. The construct's designSetId is copied onto
        // both, and the product points to the given genetic code table. The construct should come
        // from buildConstruct so its `data` already holds the expected keys.
        ExportData predictedProduct = new ExportData().withFieldsFromParent(construct);
        predictedProduct.name = translation.getName();
        predictedProduct.type = ExportDataType.Predicted_Products;
        predictedProduct.date = construct.date;
        predictedProduct.userName = construct.userName;
        predictedProduct.userEmail = construct.userEmail;
        predictedProduct.userID = construct.userID;
        predictedProduct.sequence = translation.getSequenceString();
        predictedProduct.sequenceJson = LumaUtils.convertSequenceDocumentToJson(translation);

        // Appends to the array buildConstruct created, creating it first if the construct was
        // built elsewhere.
        updateArrayNode(construct.data, "predictedProductIds", predictedProduct.id);
        // A missing or null designSetId on the construct is written as JSON null here.
        predictedProduct.data.put("designSetId", getStringValueFromData(construct, "designSetId"));
        predictedProduct.data.put("geneticCode", geneticCodeTable.id);

        existing.add(predictedProduct);

        // Not chained through withFieldsFromParent; the same six fields are copied by hand below.
        ExportData nucleotideSequence = new ExportData();
        nucleotideSequence.name = predictedProduct.name;
        nucleotideSequence.type = ExportDataType.Predicted_Product_Nucleotide_Sequences;
        nucleotideSequence.setId = construct.setId;
        nucleotideSequence.setName = construct.setName;
        nucleotideSequence.date = construct.date;
        nucleotideSequence.userName = construct.userName;
        nucleotideSequence.userEmail = construct.userEmail;
        nucleotideSequence.userID = construct.userID;
        nucleotideSequence.sequence = originalNucleotides.getSequenceString();
        nucleotideSequence.sequenceJson = LumaUtils.convertSequenceDocumentToJson(originalNucleotides);
        // Back-link from the nucleotide record to its product, while the construct collects these
        // ids under predictedProductNucleotideSequenceIds.
        nucleotideSequence.data.put("predictedProductId", predictedProduct.id);
        nucleotideSequence.data.put("designSetId", getStringValueFromData(construct,"designSetId"));

        updateArrayNode(construct.data, "predictedProductNucleotideSequenceIds", nucleotideSequence.id);

        existing.add(nucleotideSequence);
    }

    /**
     * A missing key or a JSON null both give null, because a NullNode's text is "null". A stored
     * string whose text is exactly "null" is also returned as null, and non-text nodes return
     * their text form, so 5 gives "5".
     */
    public static String getStringValueFromData(ExportData exportData, String key) {
        JsonNode value = exportData.data.get(key);
        if (value != null) {
            if (value.asText().equals("null")) return null;
            return value.asText();
        }
        return null;
    }

    /**
     * Creates the array on first use and appends to it. A non-array value already stored under the
     * key would make the cast fail.
     */
    private void addValueToArrayAttribute(String arrayAttributeName, String value) {
        data.putIfAbsent(arrayAttributeName, mapper.createArrayNode());
        ((ArrayNode) data.get(arrayAttributeName)).add(value);
    }

    /**
     * Ensures the array exists, then appends one value, keeping earlier entries and duplicates.
     */
    private static void updateArrayNode(ObjectNode node, String key, String value) {
        updateArrayNode(node, key);
        ((ArrayNode) node.get(key)).add(value);
    }

    /**
     * Appends each value in list order. An empty list appends nothing and also creates no key,
     * which is why buildInsert creates primerIds separately while a backbone with no primers has
     * no primerIds key.
     */
    private static void updateArrayNode(ObjectNode node, String key, List<String> values) {
        values.forEach(v -> updateArrayNode(node, key, v));
    }

    /**
     * putIfAbsent keeps any array already present, so repeated calls never clear earlier ids.
     */
    private static void updateArrayNode(ObjectNode node, String key) {
        node.putIfAbsent(key, mapper.createArrayNode());
    }

    /**
     * Appends the Ids of regions in the given document to the document's regionIds array node if they are within the document's bounds.
     * If the document is fully contained in the sequence, then all regions will be included.
     *
     * @param regions           the list of regions to link
     * @param containerIntervals the interval the parent is within, or null if the whole sequence is included
     * @param parent            the parent data entity to link the regions to
     */
    private static void linkContainedRegions(
            List<RegionAndId> regions,
            @Nullable List<SequenceAnnotationInterval> containerIntervals,
            ExportData parent) {
        // An empty, non-null interval list means the parent covers nothing, so no region can
        // qualify; null, by contrast, means the parent covers the whole sequence.
        if (containerIntervals != null && containerIntervals.isEmpty()) {
            return;
        }
        for (RegionAndId builtRegion : regions) {
            // Each interval of the region must fit, inclusive at both ends, inside a single
            // container interval. For region 10..50 with containers 1..30 and 31..100, no single
            // container covers it, so it is not linked even though the two containers together do.
            boolean fullyContained = containerIntervals == null || builtRegion.region().extractedAnnotation().getIntervals().stream().allMatch(regionInterval -> containerIntervals.stream().anyMatch(containerInterval -> regionInterval.getMinimumIndex() >= containerInterval.getMinimumIndex() && regionInterval.getMaximumIndex() <= containerInterval.getMaximumIndex()));
            if (fullyContained) {
                parent.addValueToArrayAttribute("regionIds", builtRegion.id());
            }
        }
    }


    /**
     * Builds the backbone from the first fragment's source sequence and takes primers from that
     * fragment only. Enzymes are gathered from all backbone fragments, and region containment uses
     * every fragment's annotation intervals.
     */
    private static void buildBackbone(List<ExportData> data, ExportData construct, List<RegionAndId> regions, List<CloningFragments.CloningFragment> backboneFragments, ExportData geneticCodeTable, GeneticCode code) throws DocumentOperationException {
        ExportData backbone = new ExportData();
        // The list keeps this same object, so setting its fields afterwards still shows in the
        // list; primers, parts and regions follow it.
        data.add(backbone);
        CloningFragments.CloningFragment first = backboneFragments.get(0);
        SequenceDocument sequenceDocument = first.getSourceSequence();

        // withFieldsFromParent returns the same instance, so reassigning the variable keeps the
        // reference already in the list.
        backbone = backbone.withFieldsFromParent(construct);

        //Add basic required fields
        backbone.type = ExportDataType.Backbones;
        backbone.sequenceJson = LumaUtils.convertSequenceDocumentToJson(sequenceDocument);
        backbone.sequence = sequenceDocument.getSequenceString();
        backbone.name = sequenceDocument.getName();

        List<ExportData> primers = buildPrimers(data, construct, first);
        // Primer ids go to both the backbone and the construct; with no primers neither array is
        // created or changed.
        updateArrayNode(backbone.data, "primerIds", primers.stream().map(p -> p.id).collect(Collectors.toList()));
        updateArrayNode(construct.data, "primerIds", primers.stream().map(p -> p.id).collect(Collectors.toList()));

        // Each fragment's enzyme text is split on ", ", duplicates are removed and the names are
        // joined with ",". "EcoRI, BamHI" and "BamHI" give the two names once each, in unspecified
        // set order; no enzymes give "".
        final String enzymes = String.join(",", backboneFragments.stream()
                .filter(f -> f.getEnzymes() != null)
                .flatMap(fragment -> Arrays.stream(fragment.getEnzymes().split(", ")))
                .collect(Collectors.toSet()));
        backbone.data.put("enzymes", enzymes);

        // The construct's only link to its backbone is this id.
        construct.data.put("backboneId", backbone.id);

        //Add parts
        buildParts(data, backbone, sequenceDocument, geneticCodeTable, code);

        // Fragments with no annotation add no intervals; if none have one, the empty list causes
        // linkContainedRegions to link nothing.
        List<SequenceAnnotationInterval> backboneIntervals = backboneFragments.stream()
                .map(CloningFragments.CloningFragment::getFragmentAnnotation)
                .filter(Objects::nonNull)
                .flatMap(fragmentAnnotation -> fragmentAnnotation.getIntervals().stream())
                .toList();
        linkContainedRegions(regions, backboneIntervals, backbone);
    }

    /**
     * Builds one insert from a single fragment, using its source sequence with extensions for the
     * sequence, parts and name. Its primers are linked to both the insert and the construct.
     */
    private static void buildInsert(List<ExportData> data, ExportData construct, List<RegionAndId> regions, ExportData geneticCodeTable, GeneticCode code, CloningFragments.CloningFragment insertFragment) throws DocumentOperationException {
        ExportData insert = new ExportData();
        data.add(insert);
        SequenceDocument sequenceDocument = insertFragment.getSourceSequenceWithExtensions();
        // Same instance as the one already added to the list; only the variable is reassigned.
        insert = insert.withFieldsFromParent(construct);

        //Add basic required fields
        insert.type = ExportDataType.Inserts;
        insert.sequenceJson = LumaUtils.convertSequenceDocumentToJson(sequenceDocument);
        insert.sequence = sequenceDocument.getSequenceString();
        insert.name = sequenceDocument.getName();

        // Production method and enzymes are copied as the fragment reports them and may be null.
        insert.data.put("method", insertFragment.getProductionMethod());
        insert.data.put("enzymes", insertFragment.getEnzymes());

        // Creates an empty primerIds array first, so every insert carries the key even when its
        // fragment has no primers.
        updateArrayNode(insert.data, "primerIds");
        updateArrayNode(construct.data, "insertIds", insert.id);

        List<ExportData> primers = buildPrimers(data, construct, insertFragment);
        updateArrayNode(insert.data, "primerIds", primers.stream().map(p -> p.id).collect(Collectors.toList()));
        updateArrayNode(construct.data, "primerIds", primers.stream().map(p -> p.id).collect(Collectors.toList()));

        //add parts
        buildParts(data, insert, sequenceDocument, geneticCodeTable, code);

        SequenceAnnotation insertAnnotation = insertFragment.getFragmentAnnotation();
        // An insert without a fragment annotation gets an empty interval list, so no regions are
        // linked to it.
        List<SequenceAnnotationInterval> insertIntervals = insertAnnotation != null ? insertAnnotation.getIntervals() : List.of();
        linkContainedRegions(regions, insertIntervals, insert);
    }

    /**
     * Creates one primer record per primer sequence, each inheriting the construct's set, user and
     * date. Primer records carry no link back to their fragment; the callers record their ids on
     * the owning entity. A null or empty primer list returns an empty list and appends nothing.
     */
    private static List<ExportData> buildPrimers(List<ExportData> data, ExportData construct, CloningFragments.CloningFragment cloningFragment) throws DocumentOperationException {
        List<SequenceDocument> primers = cloningFragment.getPrimers();
        if (primers == null || primers.isEmpty()) return Collections.emptyList();
        List<ExportData> primerList = new ArrayList<>();
        for (SequenceDocument primerSequenceDocument : primers) {
            ExportData primer = new ExportData();
            // Collected first and appended to the shared list as one block after the loop, so
            // primers sit together in the output.
            primerList.add(primer);

            //Record the primer merged with the construct
            primer = primer.withFieldsFromParent(construct);

            //Update the primer object
            primer.type = ExportDataType.Primers;
            primer.sequenceJson = LumaUtils.convertSequenceDocumentToJson(primerSequenceDocument);
            primer.sequence = primerSequenceDocument.getSequenceString();
            primer.name = primerSequenceDocument.getName();
        }
        data.addAll(primerList);
        return primerList;
    }

    /**
     * Adds records for all the parts defined in a sequence, including translations where the part is translatable.
     *
     * @param existingDatas          the list of data to append to
     * @param parent                 the entity the parts belong to
     * @param sequenceDocument       the sequence holding the part annotations
     * @param parentGeneticCodeTable the genetic code table record used when the annotation has no genetic code
     * @param code                   the genetic code used when the annotation has no genetic code
     */
    private static void buildParts(
            List<ExportData> existingDatas,
            ExportData parent,
            SequenceDocument sequenceDocument,
            ExportData parentGeneticCodeTable,
            GeneticCode code
    ) throws DocumentOperationException {
        // Only annotations for which PartsConversion reports a conversion option become parts; the
        // rest are skipped. Each part gets its own extracted sequence, and translatable parts may
        // add a genetic code table and a predicted translation.
        List<SequenceAnnotation> allAnnotations = sequenceDocument.getSequenceAnnotations();
        for (SequenceAnnotation annotation : allAnnotations) {
            PartsConversion partsConversionOption = PartsConversion.getConversionOptions(annotation);
            if (partsConversionOption == null) {
                continue;
            }
            // Extracted untranslated; the annotation copy found in this extracted document is the
            // one edited below and then serialised.
            DefaultSequenceDocument extractedPartsSequenceDocument = PartsConversion.extractPartsSequence(sequenceDocument, annotation, false, code);
            SequenceAnnotation theMatchingAnnotationInParts = PartsConversion.getAnnotationFromSequence(extractedPartsSequenceDocument,
                    annotation.getName(), annotation.getType());
            String partType = annotation.getType();
            String partSubtype = partsConversionOption.getSubType(annotation);
            // Regulatory annotations with one of these subtypes are exported under the subtype:
            // type "regulatory" with subtype "promoter" becomes partType "promoter", while any
            // other subtype keeps "regulatory".
            List<String> values = List.of("promoter", "enhancer", "terminator", "RBS", "polyA_signal");
            if (partType.equals("regulatory") && values.contains(partSubtype)) {
                partType = partSubtype;
            }
            // Runs after the regulatory rule, so a mapped column type overrides it, and it is also
            // written onto the extracted annotation.
            if (partsConversionOption.isMatchesMapFromGeneiousColumn()) {
                partType = partsConversionOption.getType();
                theMatchingAnnotationInParts.setType(partType);
            }
            // Qualifier edits are made before the extracted document is turned into JSON below, so
            // the serialised part reflects them.
            PartsConversion.removeKindQualifier(theMatchingAnnotationInParts);
            PartsConversion.addSubtypeQualifier(theMatchingAnnotationInParts, partSubtype);

            ExportData part = new ExportData();
            part = part.withFieldsFromParent(parent);
            part.type = ExportDataType.Parts;
            part.sequenceJson = LumaUtils.convertSequenceDocumentToJson(extractedPartsSequenceDocument);
            part.sequence = extractedPartsSequenceDocument.getSequenceString();
            part.name = theMatchingAnnotationInParts.getName();
            part.data.put("partType", partType);
            part.data.put("partSubtype", partSubtype);

            // Links the part to whichever entity it came from: construct, backbone or insert.
            parent.addValueToArrayAttribute("partIds", part.id);
            existingDatas.add(part);

            // A genetic code on the part's own annotation wins over the caller's code. It gets a
            // new table record even if the translation later turns out empty.
            if (partsConversionOption.isTranslate()) {
                GeneticCode geneticCodeFromAnnotation = SequenceExtractionUtilities.getGeneticCode(theMatchingAnnotationInParts);
                ExportData geneticCodeTableFromAnnotation = null;
                if (geneticCodeFromAnnotation != null) {
                    // Rebuilt from the parent's fields so the new table record shares the parent's
                    // set, user and date.
                    SubmissionMetadata metaData = new SubmissionMetadata(parent.setId, parent.setName, parent.userName, parent.userEmail, parent.userID, parent.date);
                    geneticCodeTableFromAnnotation = buildGeneticCodeTable(existingDatas, metaData, geneticCodeFromAnnotation);
                }

                GeneticCode finalCode = Optional.ofNullable(geneticCodeFromAnnotation).orElse(code);
                SequenceDocument translatedPartsSequenceDocument = PartsConversion.extractPartsSequence(sequenceDocument, annotation, true, finalCode);
                String translatedSequence = translatedPartsSequenceDocument.getSequenceString();
                // An empty translation produces no translation record and leaves
                // predictedTranslationId unset on the part.
                if (!translatedSequence.isEmpty()) {
                    ExportData predictedTranslation = new ExportData().withFieldsFromParent(parent);
                    predictedTranslation.name = theMatchingAnnotationInParts.getName();
                    predictedTranslation.type = ExportDataType.Predicted_Translations;
                    predictedTranslation.sequence = translatedSequence;
                    predictedTranslation.sequenceJson = LumaUtils.convertSequenceDocumentToJson(translatedPartsSequenceDocument);
                    part.data.put("predictedTranslationId", predictedTranslation.id);

                    // The annotation's own table is preferred; otherwise the caller's table is
                    // used, and when both are null the geneticCode key is left out.
                    ExportData finalGeneticCodeTableData = geneticCodeTableFromAnnotation != null ? geneticCodeTableFromAnnotation : parentGeneticCodeTable;

                    if (finalGeneticCodeTableData != null) {
                        predictedTranslation.data.put("geneticCode", finalGeneticCodeTableData.id);
                    }

                    existingDatas.add(predictedTranslation);
                }
            }
        }
    }

    /**
     * Collects the designSetIds of the fragment and all its descendant fragments, walking them breadth first.
     *
     * @param childFragment the fragment to start from, may be null
     * @param designSetIds  the set the found ids are added to
     * @throws ShouldWarnUserMoreThanOneFragmentHasDifferentDesignSetId when more than one distinct id is found
     */
    private static void getDesignSetIdRecursively(CloningFragments.CloningFragment childFragment, Set<String> designSetIds) throws ShouldWarnUserMoreThanOneFragmentHasDifferentDesignSetId {
        // Walks the fragment and every descendant breadth first, reading children from each source
        // sequence. It adds each non-blank design set id it finds to the shared set and throws as
        // soon as the set holds two distinct ids.
        if (childFragment == null) {
            return;
        }
        // Guards callers that pass in a set already holding two ids; within one walk the check
        // inside the loop throws first.
        if (designSetIds.size() > 1) {
            throw new ShouldWarnUserMoreThanOneFragmentHasDifferentDesignSetId();
        }

        Queue<CloningFragments.CloningFragment> queue = new LinkedList<>();
        queue.add(childFragment);

        while (!queue.isEmpty()) {
            CloningFragments.CloningFragment head = queue.poll();

            String designSetId = getDesignSetIdFromFragmentSequenceDocument(head.getSourceSequence());
            if (designSetId != null) {
                // The set ignores repeats, so "a" found on three fragments still counts once,
                // while "a" then "b" makes the size 2 and throws.
                designSetIds.add(designSetId);

                if (designSetIds.size() > 1) {
                    throw new ShouldWarnUserMoreThanOneFragmentHasDifferentDesignSetId();
                }
            }

            CloningFragments children;

            try {
                // A fragment whose children cannot be read is skipped, but the rest of the queue
                // is still walked.
                children = CloningFragments.getCloningFragments(head.getSourceSequence());
            } catch (DocumentOperationException ignored) {
               continue;
            }

            // A null result or null fragment list just ends this branch.
            if (children != null && children.getFragments() != null) {
                queue.addAll(children.getFragments());
            }
        }
    }

    /**
     * Uses the sequence's own field value when it is present and not blank; otherwise it reads the
     * id from the annotated document that contains the sequence. A null sequence, or a blank value
     * with no containing document, gives null.
     */
    private static String getDesignSetIdFromFragmentSequenceDocument(SequenceDocument childSequenceDocument) {
        if (childSequenceDocument == null) {
            return null;
        }

        // The field value must be a String or null, or the cast throws ClassCastException.
        String designSetId = (String) childSequenceDocument.getFieldValue("dotmaticsLuma.designSetId");

        if (designSetId == null || designSetId.isBlank()) {
            AnnotatedPluginDocument annotatedDoc = DocumentUtilities.getAnnotatedPluginDocumentThatContains(childSequenceDocument);
            if (annotatedDoc == null) {
                return null;
            }
            designSetId = LumaDocumentMetadata.readFromApd(annotatedDoc).designSetId();
        }

        return designSetId;
    }

    /**
     * Checked exception used only as a signal: buildConstruct catches it and turns it into a user
     * warning instead of failing the export.
     */
    private static class ShouldWarnUserMoreThanOneFragmentHasDifferentDesignSetId extends Exception {
    }

    /**
     * Throw DocumentOperationException when value is null, empty, or contains only whitespace.
     * @param string  the value to check
     * @param message the message of the exception
     * @throws DocumentOperationException when the value is blank
     */
    private static void validateBlankString(String string, String message) throws DocumentOperationException {
        if (string == null || string.isBlank()) {
            throw new DocumentOperationException(message);
        }
    }

    /**
     * Pairs an extracted region with the id of its exported record, so containment can be tested
     * on the region's annotation and the id linked to the container.
     */
    private record RegionAndId(AntibodyRegionsExtraction.AntibodyDocumentRegion region, String id) {
    }

    /**
     * Result of forEditedRegion: the id of the region record and every record built for it,
     * including its translation, table and metadata.
     */
    public record EditedRegionData(
            @Nullable String submissionId,
            List<ExportData> allExportData
    ) {
    }
}
