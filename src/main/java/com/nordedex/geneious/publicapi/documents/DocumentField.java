package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.implementations.Percentage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * Describes one field (a named value, such as a column of the document table) of a document: its code,
 * which identifies it, its name and description for the user, and the class of its values. Two fields
 * with the same code are equal. Also holds the standard fields that the program itself fills in.
 */
public class DocumentField implements XMLSerializable {

    private static final String NAME_ELEMENT = "name";
    private static final String DESCRIPTION_ELEMENT = "description";
    private static final String CODE_ELEMENT = "code";
    private static final String TYPE_ELEMENT = "type";
    private static final String DEFAULT_VISIBLE_ELEMENT = "defaultVisible";
    private static final String EDITABLE_ELEMENT = "editable";
    private static final String ENUMERATION_VALUES_ELEMENT = "enumerationValues";
    private static final String VALUE_ELEMENT = "value";
    private static final String REVERSE_SORT_ELEMENT = "reverseSort";
    private static final String VERSION_WHEN_SEARCHABLE_ELEMENT = "versionWhenSearchable";

    private String name;
    private String description;
    private String code;
    private Class valueType;
    private boolean defaultVisible;
    private boolean editable;
    private String[] enumerationValues;
    private boolean reverseSort;
    private String versionWhenSearchable;

    /**
     * For XML deserialization.
     */
    public DocumentField() {
    }

    /**
     * @param name           the name shown to the user
     * @param description    a description shown to the user
     * @param code           the code identifying the field
     * @param valueType      the class of the field's values
     * @param defaultVisible true if the field is shown (for example as a table column) by default
     * @param editable       true if the user may edit the field's values
     */
    public DocumentField(String name, String description, String code, Class valueType, boolean defaultVisible, boolean editable) {
        this.name = name;
        this.description = description;
        this.code = code;
        this.valueType = valueType;
        this.defaultVisible = defaultVisible;
        this.editable = editable;
    }

    /**
     * A visible, not editable field of String values.
     */
    public static DocumentField createStringField(String name, String description, String code) {
        return createStringField(name, description, code, true, false);
    }

    public static DocumentField createStringField(String name, String description, String code, boolean defaultVisible, boolean editable) {
        return new DocumentField(name, description, code, String.class, defaultVisible, editable);
    }

    /**
     * A visible, not editable field of Integer values.
     */
    public static DocumentField createIntegerField(String name, String description, String code) {
        return new DocumentField(name, description, code, Integer.class, true, false);
    }

    /**
     * A visible, not editable field of Double values.
     */
    public static DocumentField createDoubleField(String name, String description, String code) {
        return createDoubleField(name, description, code, true, false);
    }

    public static DocumentField createDoubleField(String name, String description, String code, boolean defaultVisible, boolean editable) {
        return new DocumentField(name, description, code, Double.class, defaultVisible, editable);
    }

    /**
     * A visible, not editable field of Date values.
     */
    public static DocumentField createDateField(String name, String description, String code) {
        return new DocumentField(name, description, code, Date.class, true, false);
    }

    public static DocumentField createBooleanField(String name, String description, String code, boolean defaultVisible, boolean editable) {
        return new DocumentField(name, description, code, Boolean.class, defaultVisible, editable);
    }

    /**
     * A field of String values that must be one of the given values.
     */
    public static DocumentField createEnumeratedField(String[] values, String name, String description, String code, boolean defaultVisible, boolean editable) {
        DocumentField field = createStringField(name, description, code, defaultVisible, editable);
        field.setEnumerationValues(values);
        return field;
    }

    /**
     * A visible, not editable field of URL values (links).
     */
    public static DocumentField createURLField(String name, String description, String code) {
        return new DocumentField(name, description, code, java.net.URL.class, true, false);
    }

    /**
     * A visible, not editable field of values of the given class.
     */
    public static DocumentField createCustomField(String name, String description, String code, Class<?> valueType) {
        return createCustomField(name, description, code, valueType, true, false);
    }

    public static DocumentField createCustomField(String name, String description, String code, Class<?> valueType, boolean defaultVisible, boolean editable) {
        return new DocumentField(name, description, code, valueType, defaultVisible, editable);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the code identifying this field.
     */
    public String getCode() {
        return code;
    }

    /**
     * @return the class of this field's values.
     */
    public Class getValueType() {
        return valueType;
    }

    /**
     * @return true if this field is shown by default.
     */
    public boolean isDefaultVisible() {
        return defaultVisible;
    }

    /**
     * @return true if the user may edit this field's values.
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * @return true if the program never lets the user edit this field, whatever {@link #isEditable()} says.
     */
    public boolean isNeverEditable() {
        return CoreDocumentUtilities.isFieldNeverEditable(code);
    }

    /**
     * @return true if the values of this field are limited to {@link #getEnumerationValues()}.
     */
    public boolean isEnumeratedField() {
        return enumerationValues != null;
    }

    /**
     * @return the values allowed for an enumerated field, or null if not enumerated.
     */
    public String[] getEnumerationValues() {
        return enumerationValues == null ? null : enumerationValues.clone();
    }

    /**
     * Makes this an enumerated field with the given values (or not enumerated if null).
     */
    public void setEnumerationValues(String[] enumerationValues) {
        this.enumerationValues = enumerationValues == null ? null : enumerationValues.clone();
    }

    /**
     * @return true if sorting on this field should put the largest values first by default.
     */
    public boolean getReverseSort() {
        return reverseSort;
    }

    public void setReverseSort(boolean reverseSort) {
        this.reverseSort = reverseSort;
    }

    /**
     * @return the version of the search index from which this field can be searched, or null if it
     *         always can.
     */
    public String getVersionWhenSearchable() {
        return versionWhenSearchable;
    }

    public Element toXML() {
        Element root = new Element(ROOT_ELEMENT_NAME);
        root.addContent(new Element(NAME_ELEMENT).setText(name));
        root.addContent(new Element(DESCRIPTION_ELEMENT).setText(description));
        root.addContent(new Element(CODE_ELEMENT).setText(code));
        root.addContent(new Element(TYPE_ELEMENT).setText(valueType.getName()));
        root.addContent(new Element(DEFAULT_VISIBLE_ELEMENT).setText(Boolean.toString(defaultVisible)));
        root.addContent(new Element(EDITABLE_ELEMENT).setText(Boolean.toString(editable)));
        if (enumerationValues != null) {
            Element values = new Element(ENUMERATION_VALUES_ELEMENT);
            for (String value : enumerationValues) {
                values.addContent(new Element(VALUE_ELEMENT).setText(value));
            }
            root.addContent(values);
        }
        if (reverseSort) {
            root.addContent(new Element(REVERSE_SORT_ELEMENT).setText("true"));
        }
        if (versionWhenSearchable != null) {
            root.addContent(new Element(VERSION_WHEN_SEARCHABLE_ELEMENT).setText(versionWhenSearchable));
        }
        return root;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        name = element.getChildText(NAME_ELEMENT);
        description = element.getChildText(DESCRIPTION_ELEMENT);
        code = element.getChildText(CODE_ELEMENT);
        if (code == null) {
            throw new XMLSerializationException("Document field has no code");
        }
        String typeName = element.getChildTextTrim(TYPE_ELEMENT);
        try {
            valueType = typeName == null ? String.class : XMLSerializer.forName(typeName);
        } catch (ClassNotFoundException e) {
            throw new XMLSerializationException("Unknown value type " + typeName + " of document field " + code, e);
        }
        defaultVisible = Boolean.parseBoolean(element.getChildTextTrim(DEFAULT_VISIBLE_ELEMENT));
        editable = Boolean.parseBoolean(element.getChildTextTrim(EDITABLE_ELEMENT));
        Element values = element.getChild(ENUMERATION_VALUES_ELEMENT);
        if (values == null) {
            enumerationValues = null;
        } else {
            List<String> valueList = new ArrayList<String>();
            for (Object child : values.getChildren(VALUE_ELEMENT)) {
                valueList.add(((Element) child).getText());
            }
            enumerationValues = valueList.toArray(new String[valueList.size()]);
        }
        reverseSort = Boolean.parseBoolean(element.getChildTextTrim(REVERSE_SORT_ELEMENT));
        versionWhenSearchable = element.getChildText(VERSION_WHEN_SEARCHABLE_ELEMENT);
    }

    /**
     * Fields are equal when their codes are.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentField && code != null && code.equals(((DocumentField) o).code);
    }

    @Override
    public int hashCode() {
        return code == null ? 0 : code.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    // ---- Standard fields ----

    /** Every field at once, for searching. */
    public static final DocumentField ALL = createStringField("All Fields", "Any field of the document", "allFields", false, false);

    public static final DocumentField NAME_FIELD = createStringField("Name", "The name of the document", "name", true, true);
    public static final DocumentField DESCRIPTION_FIELD = createStringField("Description", "A description of the document", "description", true, true);
    public static final DocumentField CREATED_FIELD = createDateField("Created", "The date this document was created", "created");
    /** The same field as {@link PluginDocument#MODIFIED_DATE_FIELD}. */
    public static final DocumentField MODIFIED_DATE_FIELD = new DocumentField("Modified", "The date this document was last modified", "modified_date", Date.class, false, true);
    public static final DocumentField UNREAD_FIELD = createBooleanField("Unread", "The document has never been read", "unread", true, false);
    public static final DocumentField URN_FIELD = createStringField("URN", "The universal resource name of the document", "urn", false, false);
    public static final DocumentField NOTES = createStringField("Notes", "Notes on the document", "notes", true, true);
    public static final DocumentField COLOR = createStringField("Color", "The color of the document's label, as hexadecimal RGB", "color", false, true);
    public static final DocumentField DATABASE_LOCATION_FIELD = createStringField("Location", "The folder of the database this document is in", "databaseLocation", false, false);
    /** Its code is also used as an XML element name. */
    public static final DocumentField DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD = createStringField("Original Location", "The folder this document was deleted from", "deletedDocumentOriginalLocation", true, false);

    public static final DocumentField ACCESSION_FIELD = createStringField("Accession", "The accession number of the sequence in its source database", "accession", true, true);
    public static final DocumentField ORGANISM_FIELD = createStringField("Organism", "The organism the sequence comes from", "organism", true, true);
    public static final DocumentField COMMON_NAME_FIELD = createStringField("Common Name", "The common name of the organism", "commonName", false, true);
    public static final DocumentField TAXONOMY_FIELD = createStringField("Taxonomy", "The taxonomic lineage of the organism", "taxonomy", false, true);
    /** For example "DNA", "RNA" or "AA". */
    public static final DocumentField MOLECULE_TYPE_FIELD = createStringField("Mol Type", "The type of molecule", "molType", true, true);
    /** The values are "linear" then "circular". */
    public static final DocumentField GENETIC_CODE_FIELD = createStringField("Genetic Code", "The genetic code used to translate the sequence", "geneticCode", false, true);

    public static final DocumentField TOPOLOGY_FIELD = createEnumeratedField(new String[]{"linear", "circular"}, "Topology", "Whether the sequence is linear or circular", "topology", true, true);
    public static final DocumentField SEQUENCE_TYPE = createStringField("Sequence Type", "The kind of sequence", "sequenceType", false, true);
    public static final DocumentField DATA_TYPE_FIELD = createStringField("Data Type", "The kind of data, for example the sequencing technology", "dataType", false, true);
    public static final DocumentField PAIRED_DATA_TYPE_FIELD = createStringField("Paired Data Type", "How the reads are paired", "pairedDataType", false, true);
    /** The first residues of a sequence. */
    public static final DocumentField FIRST_SEQUENCE_RESIDUES = createStringField("Residues", "The first residues of the sequence", "sequence_residues", false, false);

    public static final DocumentField SEQUENCE_LENGTH = createIntegerField("Sequence Length", "The number of residues in the sequence", "sequence_length");
    public static final DocumentField SEQUENCE_COUNT = createIntegerField("# Sequences", "The number of sequences", "sequenceCount");
    public static final DocumentField NUCLEOTIDE_SEQUENCE_COUNT = createIntegerField("# Nucleotide Sequences", "The number of nucleotide sequences", "nucleotideSequenceCount");
    public static final DocumentField PROTEIN_SEQUENCE_COUNT = createIntegerField("# Protein Sequences", "The number of protein sequences", "proteinSequenceCount");
    public static final DocumentField NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT = createIntegerField("# Paired Sequences", "The number of nucleotide sequences with a mate", "nucleotideSequencesWithMatesCount");
    public static final DocumentField NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT = createIntegerField("# Sequences With Quality", "The number of nucleotide sequences with qualities", "nucleotideSequencesWithQualityCount");
    public static final DocumentField TRIMMED_SEQUENCES_COUNT = createIntegerField("# Trimmed Sequences", "The number of sequences with trimmed regions", "trimmedSequencesCount");
    public static final DocumentField NUCLEOTIDES_COUNT = createCustomField("# Nucleotides", "The total number of nucleotides, excluding gaps", "nucleotidesCount", Long.class);
    public static final DocumentField MINIMUM_SEQUENCE_LENGTH = createIntegerField("Min Sequence Length", "The length of the shortest sequence, excluding gaps", "minimumSequenceLength");
    public static final DocumentField MAXIMUM_SEQUENCE_LENGTH = createIntegerField("Max Sequence Length", "The length of the longest sequence, excluding gaps", "maximumSequenceLength");

    public static final DocumentField ALIGNMENT_SIMILARITY = createCustomField("Pairwise Similarity", "The average similarity of all pairs of sequences in the alignment", "alignmentSimilarity", Percentage.class);
    public static final DocumentField ALIGNMENT_PERCENTAGE_IDENTICAL = createCustomField("Identical Sites", "The percentage of alignment columns in which all the sequences are identical", "alignmentPercentageIdentical", Percentage.class);
    public static final DocumentField IS_FREE_END_GAPS = createBooleanField("Free End Gaps", "Whether end gaps are not penalized in the alignment", "isFreeEndGaps", false, false);

    public static final DocumentField CONTIG_REFERENCE_SEQUENCE_INDEX = createIntegerField("Reference Sequence Index", "The index of the reference sequence in the contig", "contigReferenceSequenceIndex");
    public static final DocumentField CONTIG_REFERENCE_SEQUENCE_LENGTH = createIntegerField("Ref Seq Length", "The length of the reference sequence", "referenceSequenceLength");
    public static final DocumentField REFERENCE_SEQUENCE_NAME = createStringField("Ref Seq Name", "The name of the reference sequence", "referenceSequenceName");
    public static final DocumentField CONSENSUS_SEQUENCE_LENGTH = createIntegerField("Consensus Length", "The number of bases covered by reads", "consensusSequenceLength");
    public static final DocumentField CONTIG_MEAN_COVERAGE = createDoubleField("Mean Coverage", "The mean number of reads covering each base", "meanCoverage");
    public static final DocumentField CONTIG_PERCENTAGE_OF_REFERENCE_SEQUENCE_COVERED = createCustomField("% Ref Seq Coverage", "The percentage of the reference sequence covered by reads", "referenceSequenceCoverage", Percentage.class);
    public static final DocumentField DISAGREEMENTS = createIntegerField("# Disagreements", "The number of residues that disagree with the consensus", "disagreements");
    public static final DocumentField INDEL_DISAGREEMENTS = createIntegerField("# Indel Disagreements", "The number of gaps that disagree with the consensus", "indelDisagreements");

    public static final DocumentField POST_TRIM_LENGTH = createIntegerField("Post-Trim Length", "The length of the sequence after trimming", "postTrimLength");
    public static final DocumentField AMBIGUITIES = createIntegerField("Ambiguities", "The number of ambiguous residues", "ambiguities");
    public static final DocumentField BIN = createStringField("Bin", "The quality bin of the sequence", "bin");
    public static final DocumentField BIN_REASON = createStringField("Bin Reason", "Why the sequence was put in its quality bin", "binReason");
    public static final DocumentField LOW_QUALITY_PERCENT = createCustomField("% Low Quality", "The percentage of bases with low quality", "lowQualityPercent", Percentage.class);
    public static final DocumentField MEDIMUM_QUALITY_PERCENT = createCustomField("% Medium Quality", "The percentage of bases with medium quality", "mediumQualityPercent", Percentage.class);
    public static final DocumentField HIGH_QUALITY_PERCENT = createCustomField("% High Quality", "The percentage of bases with high quality", "highQualityPercent", Percentage.class);
    public static final DocumentField GC_PERCENT = createCustomField("% GC", "The percentage of G and C bases", "gcPercent", Percentage.class);

    /**
     * The fields every document has, which are shown even when empty.
     */
    public static final List<DocumentField> ALL_STANDARD_FIELDS = Collections.unmodifiableList(Arrays.asList(
            NAME_FIELD, DESCRIPTION_FIELD, CREATED_FIELD, MODIFIED_DATE_FIELD, NOTES, URN_FIELD));

    /**
     * @return the standard field with the given code, or null if no standard field has it
     */
    public static DocumentField getStandardDisplayableField(String code) {
        for (DocumentField field : ALL_STANDARD_FIELDS) {
            if (field.getCode().equals(code)) {
                return field;
            }
        }
        return null;
    }
}
