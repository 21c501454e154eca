/*
 * Presents a GenBank record held as a GBSeq or INSDSeq XML element as an editable sequence
 * document. Fixed facts such as locus, definition, organism, dates and identifiers are read
 * straight from child elements whose names start with a GB or INSD prefix, chosen from the root
 * element name. Edits go into a SequencePropertiesStorage, and every read checks it first. These
 * edits include the name, sequence, annotations, topology, accession and modified flag.
 * Annotations are built from the feature table plus an optional extra annotation when an element
 * is set. Serialisation appends the storage and the extra annotation to a copy of the XML, and
 * that copy then becomes the held element.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.fileimportexport.genbank.GenbankFeatureParser;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequencePropertiesStorage;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.documents.NameField;
import com.nordedex.utilities.ElementUtilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A Genbank sequence document based on a "GBSeq" or "INSDSeq" element
 */
@SuppressWarnings({"unchecked", "OptionalProblem"})
public abstract class AbstractGenbankDocument implements AdditionalSearchContent, Renamable, XMLSerializable.OldVersionCompatible, EditableSequenceDocument, SequenceDocument, SequenceTrack.Manager.Provider {
    // Tag suffixes joined to the GB or INSD prefix to form child element names, as FEATURE_TAG is
    // in addFeatureAnnotations.
    public static final String SEQ_TAG = "Seq";
    public static final String REFERENCE_TAG = "Reference";
    public static final String AUTHOR_TAG = "Author";
    public static final String FEATURE_TAG = "Feature";
    public static final String INTERVAL_TAG = "Interval";

    public static final String GB_PREFIX = "GB";
    public static final String INSD_PREFIX = "INSD";
    public static final String DATE_FORMAT_PATTERN = "dd-MMM-yyyy";
    public static final String EXTRA_ANNOTATION_ELEMENT = "extraAnnotation";

    // Field code that getFieldValue answers with the GI number from getGi.
    private static final String GID_FIELD_NAME = "gid";

    // Storage property key that markModified sets to "true" and isModified parses back.
    private static final String HAS_BEEN_MODIFIED_KEY = "hasBeenModified";

    // Single parser shared by every instance for creation and update dates; SimpleDateFormat is
    // not thread-safe, so parseDate locks on it.
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(DATE_FORMAT_PATTERN);

    private String cachedName = null;
    // GB or INSD, set by setElement; every child lookup prepends it, so it must be set before any
    // getter reads xmlElement.
    protected String prefix;

    // Optional annotation appended after the feature-table annotations; when present, its first
    // interval is also part of the URN.
    protected SequenceAnnotation extraAnnotation;
    private String summaryId;

    // Compared with the loaded sequence length in setElement; it stays 0 when the no-argument
    // constructor is used.
    private int originalLength = 0;

    // Leaves prefix and xmlElement unset, so fromXML must run before any getter is used.
    public AbstractGenbankDocument() {
    }

    /**
     * @param e element to build the document from
     */
    public AbstractGenbankDocument(Element e, int originalLength) {
        // Assigned before setElement, because setElement compares against it. setElement must run
        // before updateAnnotations, which needs prefix, the element and the accession to build the
        // feature parser.
        this.originalLength = originalLength;
        if (e != null) {
            setElement(e);
            updateAnnotations();
        }
    }

    public String getPrefix() {
        return prefix;
    }

    private String convertToRnaIfNeeded(String sequenceString) {
        // Any molecule type containing RNA, such as mRNA, triggers conversion. The converted
        // characters are stored with the current annotations, so getCharSequence returns them
        // later without converting again. Other types are neither stored nor converted and are
        // read from the XML on each call.
        if (getMoleculeType().toUpperCase().contains("RNA")) {
            CharSequence newChars = SequenceUtilities.asRna(sequenceString);
            properties.setSequenceAndAnnotations(newChars, getSequenceAnnotations());
            return newChars.toString();
        }
        return sequenceString;
    }

    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType type) {
        // Version6_0 is the floor, raised to whatever the stored properties need and, when an
        // extra annotation exists, to what SequenceAnnotation serialisation needs.
        Geneious.MajorVersion value = Geneious.MajorVersion.Version6_0;
        if(properties != null) {
            value = Geneious.MajorVersion.max(value, properties.getVersionSupport(type));
        }
        if(extraAnnotation != null) {
            value = Geneious.MajorVersion.max(value, SequenceAnnotation.getVersionSupportStatic(type));
        }
        return value;
    }

    public Element toXML(Geneious.MajorVersion version, ProgressListener listener) {
        // Works on a copy so the held element is untouched until the finished result replaces it.
        Element e = (Element) xmlElement.clone();
        // Removes children written by an earlier call so repeated serialisation does not stack
        // copies; JDOM removeChild removes only the first child with that name.
        e.removeChild(GENEIOUS_OVERRIDE_PROPERTIES_ELEMENT);
        e.removeChild(EXTRA_ANNOTATION_ELEMENT);

        Element propertiesElement = properties.toXML(version, ProgressListener.EMPTY).setName(GENEIOUS_OVERRIDE_PROPERTIES_ELEMENT);
        if (propertiesElement != null) {
            e.addContent(propertiesElement);
        }

        if (extraAnnotation != null) {
            e.addContent(XMLSerializer.classToXML(version, EXTRA_ANNOTATION_ELEMENT,
                    extraAnnotation, ProgressListener.EMPTY));
        }

        // Added only when the element has no summaryId yet, so a value already in the XML is kept.
        if (summaryId != null && e.getChildText("summaryId") == null) {
            ElementUtilities.addChildText(e, "summaryId", summaryId);
        }

        // The result becomes the held element, so the next toXML call starts from it.
        xmlElement = e;
        return e;
    }

    public void fromXML(Element e) throws XMLSerializationException {
        // Sets prefix and the element before the stored properties are restored; any name or
        // sequence that setElement put into the storage can then be replaced by the restored
        // values.
        setElement(e);
        properties.fromXML(e.getChild(GENEIOUS_OVERRIDE_PROPERTIES_ELEMENT));

        // Annotations are rebuilt from the feature table, and the extra annotation read, only when
        // the restored properties carry no annotation list.
        if (properties.getSequenceAnnotations() == null) {
            Element extraAnnotationElement = e.getChild(EXTRA_ANNOTATION_ELEMENT);
            if (extraAnnotationElement != null) {
                try {
                    this.extraAnnotation = (SequenceAnnotation) XMLSerializer.classFromXML(
                            extraAnnotationElement,
                            SequenceAnnotation.class);
                } catch (XMLSerializationException ex) {
                    // A failed read is printed and skipped, leaving extraAnnotation null so only
                    // feature-table annotations are built.
                    ex.printStackTrace();
                }
            }
            updateAnnotations();
        }

        // Null when the element has no summaryId child.
        summaryId = e.getChildText("summaryId");
    }

    private static String prefixFor(Element element) {
        // Any root name other than GBSeq, including INSDSeq, gets the INSD prefix.
        return "GBSeq".equals(element.getName()) ? GB_PREFIX : INSD_PREFIX;
    }

    private void setElement(Element e) {
        prefix = prefixFor(e);
        // Stores a copy, so later changes to the caller's element do not reach this document.
        xmlElement = (Element) e.clone();
        // Reading the length here may load the sequence and store it, for example after RNA
        // conversion. When that length equals originalLength, a name override of "Truncated " plus
        // the current name is written into the storage.
        if (getSequenceLength() == originalLength) {
            properties.setName("Truncated " + getName());
        }
    }

    private void addAnnotation(Element featureElement, GenbankFeatureParser p, List<SequenceAnnotation> annotations) {
        // Features the parser cannot turn into an annotation come back null and are dropped.
        SequenceAnnotation a = p.parseFeature(featureElement);
        if (a != null) {
            annotations.add(a);
        }
    }

    public URN getURN() {
        // Builds the id from the accession, with any override applied. With an extra annotation
        // whose first interval runs 10 to 50, accession X1 becomes "X1-10-50". The extra
        // annotation is assumed to have at least one interval.
        String id = getAccession();
        if (extraAnnotation != null) {
            SequenceAnnotationInterval interval = extraAnnotation.getIntervals().get(0);
            id += "-" + interval.getFrom() + "-" + interval.getTo();
        }
        return new URN("sequence", "genbank", id);
    }

    public Date getCreationDate() {
        // Null when the date element is missing or does not match dd-MMM-yyyy.
        return parseDate(xmlElement.getChildText(prefix + "Seq_create-date"));
    }

    public Date getModifiedDate() {
        return parseDate(xmlElement.getChildText(prefix + "Seq_update-date"));
    }

    public void setName(String name) {
        properties.setName(name);
    }

    public String getName() {
        return computeName();
    }

    private SequencePropertiesStorage properties = new SequencePropertiesStorage();

    public static final String GENEIOUS_OVERRIDE_PROPERTIES_ELEMENT = "GeneiousOverrideProperties";

    private String computeName() {
        // A name set through setName or setElement wins over everything. Otherwise the name comes
        // from the user's chosen NameField.
        String nameFromProperties = properties.getName();
        if (nameFromProperties != null) {
            return nameFromProperties;
        }

        if (this.cachedName != null) {
            return this.cachedName;
        }

        String nameToReturn = null;
        switch(NameField.getNameField()) {
            case accession:
                nameToReturn = getAccession();

                // An accession that is missing or empty falls back to the GI, which may itself be
                // empty.
                if (nameToReturn == null || nameToReturn.equals("")) {
                    nameToReturn = getGi();
                }
                break;
            case locus:
                nameToReturn = getLocus();
                break;
            case genbankID:
                nameToReturn = getGi();
                break;
            case organism:
                nameToReturn = getOrganism();
                break;
            case organismAccession:
                // Joined as "organism - accession" only when both exist; otherwise null, which
                // leads to the locus below.
                nameToReturn = (getOrganism() != null && getAccession() != null) ? (getOrganism() + " - " + getAccession()) : null;
                break;
            default:
                break;
        }

        // Any choice that yields null or an empty string ends with the locus, which can still be
        // null.
        if (nameToReturn == null || nameToReturn.equals("")) {
            nameToReturn = getLocus();
        }

        return nameToReturn;
    }

    private String getLocus() {
        return xmlElement.getChildText(prefix + "Seq_locus");
    }

    public String getDescription() {
        return xmlElement.getChildText(prefix + "Seq_definition");
    }

    public final SequenceCharSequence getCharSequence() {
        // A sequence held in the storage wins. Otherwise the sequence is loaded from the XML,
        // which may store it as a side effect.
        if (properties.getCharSequence() != null) {
            return properties.getCharSequence();
        } else {
            return SequenceCharSequence.valueOf(loadSequence());
        }
    }

    public int getSequenceLength() {
        return getCharSequence().length();
    }

    protected CharSequence loadSequence() {
        String s = xmlElement.getChildText(prefix + "Seq_sequence");
        if (s != null) {
            return convertToRnaIfNeeded(s);
        }
        // no sequence, so we will try and work out the length from the Seq_length element
        String lengthString = xmlElement.getChildText(prefix + "Seq_length");
        // Without a usable Seq_length the sequence is empty and nothing is stored.
        if (lengthString == null) {
            return "";
        }
        int length;
        try {
            length = Integer.parseInt(lengthString);
        } catch (NumberFormatException e1) {
            return "";
        }

        // Stands in unknown residues of the right length: a Seq_length of "1500" gives 1500 '?'
        // characters. These are stored so later reads reuse them.
        CharSequence newChars = CharSequenceUtilities.repeatedCharSequence("?", length);
        properties.setSequenceAndAnnotations(newChars, getSequenceAnnotations());
        return newChars;
    }

    public String getSequenceString() {
        return getCharSequence().toString();
    }

    public List<String> getOtherSeqIds() {
        Element otherSeqIds = xmlElement.getChild(prefix + "Seq_other-seqids");
        List<String> retval = new ArrayList<String>();
        // Returns an empty list, never null, so callers such as getGi can iterate directly.
        if (otherSeqIds == null) {
            return retval;
        }

        List<Element> ids = otherSeqIds.getChildren(prefix + "Seqid");
        for (Element id : ids) {
            retval.add(id.getTextNormalize());
        }

        return retval;
    }

    public String getGi() {
        List<String> ids = getOtherSeqIds();

        for (String id : ids) {
            // Matches case-insensitively and keeps the text after the first bar, so "gi|12345"
            // gives "12345". Empty string when no GI id exists.
            if (id.toUpperCase().startsWith("GI|")) {
                return id.substring(id.indexOf("|") + 1);
            }
        }

        return "";
    }

    public String getSource() {
        return xmlElement.getChildText(prefix + "Seq_source");
    }

    private String getCommonName() {
        String source = getSource();
        if(source == null) {
            return null;
        }
        // For a source "Homo sapiens (human)" the text between the first "(" and the following ")"
        // is returned, here "human".
        int startIndex = source.indexOf("(") + 1;
        int endIndex = source.indexOf(")", startIndex);
        // startIndex is 0 when there is no "(" at all. Without a bracketed part, the whole source
        // is returned unless it just repeats the organism, in which case null is returned.
        if(startIndex == 0 || endIndex == -1) {
            if(source.equals(getOrganism())) {
                return null;
            }
            return source;
        } else {
            return source.substring(startIndex, endIndex);
        }
    }

    public String getOrganism() {
        return xmlElement.getChildText(prefix + "Seq_organism");
    }

    /**
     * @return Taxonomy information of this document, or <code>null</code> if no taxonomy information is available for this document.
     */
    protected String getTaxonomy() {
        return xmlElement.getChildText(prefix + "Seq_taxonomy");
    }

    /**
     * @return The molecule type (eg: mRNA) of this document.
     */
    public String getMoleculeType() {
        Element e = xmlElement.getChild(prefix + "Seq_moltype");
        String toRet = GenBankSequenceDocument.moleculeTypeFromElement(e);
        return toRet;
    }

    /**
     * 'linear' or 'circular' or null
     * @return 'linear' or 'circular' or null
     */
    public String getTopology() {
        // A circular flag set through setCircular overrides the XML topology.
        if (properties.hasSetCircular()) {
            return properties.isCircular() ? "circular" : "linear";
        } else {
            Element topologyElement = xmlElement.getChild(prefix + "Seq_topology");
            if (topologyElement == null) {
                return null;
            }
            // The topology is read from the "value" attribute first, falling back to the element's
            // text.
            String returnValue = topologyElement.getAttributeValue("value");
            if (returnValue == null) {
                returnValue = xmlElement.getChildText(prefix + "Seq_topology");
            }
            return returnValue;
        }
    }

    public String getAccession() {
        // An accession stored under the accession field code overrides the XML.
        String overriddenAccession = properties.getProperty(DocumentField.ACCESSION_FIELD.getCode());
        return overriddenAccession != null ? overriddenAccession : getAccessionFromXml();
    }

    String getAccessionFromXml() {
        // Primary accession first, then accession-version; null if neither exists.
        String accession = xmlElement.getChildText(prefix + "Seq_primary-accession");
        if (accession == null) {
            accession = xmlElement.getChildText(prefix + "Seq_accession-version");
        }
        return accession;
    }

    public boolean isModified() {
        String hasBeenModified = properties.getProperty(HAS_BEEN_MODIFIED_KEY);
        // Absent means the document was never edited through the setters below.
        if (hasBeenModified != null) {
            return Boolean.parseBoolean(hasBeenModified);
        }
        return false;
    }

    private static Date parseDate(String s) {
        if (s == null) {
            return null;
        }
        try {
            // Locks the shared formatter because parse mutates its internal state.
            synchronized (DATE_FORMAT) {
                return DATE_FORMAT.parse(s);
            }
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * @return The annotations for this sequence
     */
    public List<SequenceAnnotation> getSequenceAnnotations() {
        return properties.getSequenceAnnotations();
    }

    private void updateAnnotations() {
        List<SequenceAnnotation> a = new ArrayList<SequenceAnnotation>();

        // The sequence length is passed only for circular sequences, and -1 otherwise; the
        // accession is passed with any override applied.
        GenbankFeatureParser p = new GenbankFeatureParser(isCircular() ? getSequenceLength() : -1, this.prefix, getAccession());
        addFeatureAnnotations(p, a);
        if (extraAnnotation != null) {
            a.add(extraAnnotation);
        }
        // Replaces any annotation list in the storage, with the extra annotation last.
        properties.setAnnotations(a);
    }

    /**
     * Adds annotations from the feature table of this sequence
     * @param p          - feature parser to use
     * @param annotations - annotations will be added to this list
     */
    public void addFeatureAnnotations(GenbankFeatureParser p, List<SequenceAnnotation> annotations) {
        Element feature = xmlElement.getChild(prefix + "Seq_feature-table");
        if (feature != null) {
            List<Element> children = feature.getChildren(prefix + FEATURE_TAG);
            for (Element e : children) {
                addAnnotation(e, p, annotations);
            }
        }
    }

    public Object getFieldValue(String fieldCode) {
        if (fieldCode.equals(GID_FIELD_NAME)) {
            return getGi();
        } else if (fieldCode.equals(DocumentField.ORGANISM_FIELD.getCode())) {
            return getOrganism();
        } else if (fieldCode.equals(DocumentField.MOLECULE_TYPE_FIELD.getCode())) {
            return getMoleculeType();
        }else if (fieldCode.equals(DocumentField.TAXONOMY_FIELD.getCode())) {
            return getTaxonomy();
        }else if (fieldCode.equals(DocumentField.COMMON_NAME_FIELD.getCode())) {
            return getCommonName();
        } else if (fieldCode.equals(DocumentField.ACCESSION_FIELD.getCode())) {
            return getAccession();
        } else if (fieldCode.equals(PluginDocument.MODIFIED_DATE_FIELD.getCode())) {
            return getModifiedDate();
        } else if(fieldCode.equals(DocumentField.GENETIC_CODE_FIELD.getCode())) {
            // Uses the first CDS whose transl_table is a number that maps to a known genetic code.
            // Non-numeric values are skipped.
            for(SequenceAnnotation annotation : getSequenceAnnotations()) {
                if(annotation.getType().equals("CDS")) {
                    String translation = annotation.getQualifierValue("transl_table");
                    if(translation != null && translation.length() > 0) {
                        try {
                            GeneticCode geneticCode = GeneticCode.valueOf(Integer.parseInt(translation));
                            if(geneticCode != null) {
                                return geneticCode.getDescription();
                            }
                        } catch (NumberFormatException ignore) {}
                    }
                }
            }
            // Falls back to the universal code when no CDS gives a usable table.
            return GeneticCode.UNIVERSAL.getDescription();
        } else {
            // Field codes not handled here yield null.
            return null;
        }
    }

    SequencePropertiesStorage getProperties() {
        return properties;
    }

    @Override
    public boolean isCircular() {
        // An explicit flag in the storage wins; otherwise the document is circular only when the
        // XML topology is exactly "circular".
        if (properties.hasSetCircular()) {
            return properties.isCircular();
        } else {
            return "circular".equals(getTopology());
        }
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        return GenBankSequenceDocument.getGenbankDisplayableFields();
    }

    public Result[] getSearchContent() {
        // Only keyword elements feed extra search text; every other element is excluded.
        Result content = AdditionalSearchContent.Utilities.textFromElement(xmlElement, new AdditionalSearchContent.Utilities.FilterElement() {
            public AdditionalSearchContent.Utilities.Filter exclude(Element e) {
                // only keyword elements are used as additional search content
                if (e.getName().equals(prefix + "Seq_keyword")) {
                    return AdditionalSearchContent.Utilities.Filter.USE;
                }
                return AdditionalSearchContent.Utilities.Filter.EXCLUDE;
            }
        });
        return new Result[] { content };
    }

    // Reassigned by setElement and toXML; volatile makes each new element visible to reader
    // threads.
    protected volatile Element xmlElement;

    public void setSequenceAndAnnotations(CharSequence sequence, List<SequenceAnnotation> annotations) {
        // If the sequence is unchanged, only the annotations are replaced and the stored sequence
        // is left alone. Either way the document is flagged as modified.
        if (sequence.equals(getCharSequence())) {
            properties.setAnnotations(annotations);
        } else {
            properties.setSequenceAndAnnotations(sequence, annotations);
        }
        markModified();
    }

    public void setAnnotations(List<SequenceAnnotation> annotations) {
        properties.setAnnotations(annotations);
        markModified();
    }

    private void markModified() {
        properties.setProperty(HAS_BEEN_MODIFIED_KEY, "true");
    }

    public void setCircular(boolean circular) {
        properties.setCircular(circular);
        markModified();
    }

    public SequenceTrack.Manager getTrackManager(boolean readOnly) {
        // A writable track manager marks the document modified at the moment it is handed out,
        // before any change is made.
        if (!readOnly) {
            markModified();
        }
        return properties.getTrackManager(readOnly);
    }
}
