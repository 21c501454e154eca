/*
 * Presents a GenBank or INSD sequence record, held as a cloned JDOM element, as an editable
 * sequence document. Each record field is read on demand from a child element whose name starts
 * with a prefix chosen from the root element's name. User edits (name, sequence, annotations,
 * circularity, accession, tracks, modified flag) go into a SequencePropertiesStorage that takes
 * precedence on reads. The element constructor and fromXML both run initFromElement before
 * building annotations, because the feature parser needs the prefix, the sequence length and the
 * accession. toXML writes the stored edits and any extra annotation back as child elements and
 * makes that result the current element, so fromXML can restore them.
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
import com.nordedex.utilities.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

import org.jdom.Element;

public abstract class AbstractGenbankDocument implements AdditionalSearchContent, Renamable, XMLSerializable.OldVersionCompatible, EditableSequenceDocument,
        SequenceDocument, SequenceTrack.Manager.Provider {

    /**
     * Replaced as a whole by toXML; volatile so other threads that read fields see the newest
     * copy.
     */
    protected volatile Element xmlElement;
    public static final String SEQ = "Seq";
    public static final String REFERENCE = "Reference";
    public static final String AUTHOR = "Author";
    public static final String FEATURE = "Feature";
    public static final String INTERVAL = "Interval";
    public static final String GB_PREFIX = "GB";
    public static final String INSD_PREFIX = "INSD";
    /**
     * Either GB or INSD, put in front of each child element name read below; for example, GB plus
     * Seq_locus gives GBSeq_locus.
     */
    protected String elementPrefix;
    public static final String DATE_PATTERN = "dd-MMM-yyyy";
    /**
     * SimpleDateFormat is not thread-safe, so parseDate locks on this shared instance before
     * parsing.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(DATE_PATTERN);
    private String fallbackName = null;
    public static final String EXTRA_ANNOTATION = "extraAnnotation";
    /**
     * Optional annotation restored from the extraAnnotation child; it is appended after the parsed
     * features, and its first interval becomes part of the URN.
     */
    protected SequenceAnnotation extraAnnotation;
    private static final String GID_FIELD = "gid";
    /**
     * Read from the summaryId child in fromXML, and written back by toXML only when the element
     * has no such child yet.
     */
    private String summaryId;

    public String getElementPrefix() {
        return elementPrefix;
    }

    private static final String HAS_BEEN_MODIFIED = "hasBeenModified";

    public AbstractGenbankDocument() {

    }
    
    /**
     * A null element leaves the document empty; truncatedLength is assigned first because
     * initFromElement compares the sequence length with it.
     */
    public AbstractGenbankDocument(Element xmlElement, int truncatedLength) {
        this.truncatedLength = truncatedLength;
        if (xmlElement != null) {
            initFromElement(xmlElement);
            buildAnnotations();
        }
    }

    /**
     * Converts only when the molecule type contains RNA in any letter case, and stores the
     * converted sequence in properties, so later getCharSequence calls return the stored copy
     * instead of converting again.
     */
    private String toRnaSequence(String seq) {
        if (!getMoleculeType().toUpperCase().contains("RNA")) {
            return seq;
        }
        CharSequence newSeq = SequenceUtilities.asRna(seq);
        properties.setSequenceAndAnnotations(newSeq, getSequenceAnnotations());
        return newSeq.toString();
    }

    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    /**
     * Never lower than Version6_0; raised to what the stored edits need and, when an extra
     * annotation exists, to what SequenceAnnotation serialization needs.
     */
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionSupportType) {
        Geneious.MajorVersion version = Geneious.MajorVersion.Version6_0;
        if (properties != null) {
            version = Geneious.MajorVersion.max(version, properties.getVersionSupport(versionSupportType));
        }
        if (extraAnnotation != null) {
            version = Geneious.MajorVersion.max(version, SequenceAnnotation.getVersionSupportStatic(versionSupportType));
        }
        return version;
    }

    public Element toXML(Geneious.MajorVersion version, ProgressListener progressListener) {
        // Works on a copy and removes the old overrides and extra annotation children first, so
        // repeated calls do not stack duplicates.
        Element xml = (Element)xmlElement.clone();
        xml.removeChild(OVERRIDE_PROPERTIES_TAG);
        xml.removeChild(EXTRA_ANNOTATION);
        Element e = properties.toXML(version, ProgressListener.EMPTY).setName(OVERRIDE_PROPERTIES_TAG);
        if(e != null){
            xml.addContent(e);
        }
        if(extraAnnotation != null) {
            xml.addContent(XMLSerializer.classToXML(version, EXTRA_ANNOTATION, extraAnnotation, ProgressListener.EMPTY));
        }
        if(summaryId != null && xml.getChildText("summaryId") == null) {
            Utils.addChildElement(xml, "summaryId", summaryId);
        }

        // Keeps the rebuilt element as the current state, so the written overrides are also
        // present in later clones.
        xmlElement = xml;
        return xml;
    }

    public void fromXML(Element xmlElement) throws XMLSerializationException {
        initFromElement(xmlElement);
        // Overrides are loaded before the check below; if they already hold annotations, neither
        // the features nor the extra annotation are rebuilt.
        properties.fromXML(xmlElement.getChild(OVERRIDE_PROPERTIES_TAG));
        if(properties.getSequenceAnnotations() == null) {
            Element annotation = xmlElement.getChild(EXTRA_ANNOTATION);
            if(annotation != null) {
                try {
                    extraAnnotation = XMLSerializer.classFromXML(annotation, SequenceAnnotation.class);
                } catch (XMLSerializationException e) {
                    // Ignore
                    e.printStackTrace();
                }
            }
            buildAnnotations();
        }
        summaryId = xmlElement.getChildText("summaryId");
    }

    private static String getDatabasePrefix(Element xmlElement){
        // A root named GBSeq selects GB; any other root name selects INSD.
        return "GBSeq".equals(xmlElement.getName()) ? GB_PREFIX : INSD_PREFIX;
    }

    private void initFromElement(Element xmlElement){
        elementPrefix = getDatabasePrefix(xmlElement);
        // Works on a clone, so later changes to the caller's element leave this record unchanged.
        this.xmlElement = (Element)xmlElement.clone();

        // A sequence exactly as long as truncatedLength is treated as cut off: with both at 5000
        // the stored name becomes Truncated plus the resolved name. Reading the length may itself
        // store an RNA or placeholder sequence in properties.
        if(getSequenceLength() == truncatedLength)
            properties.setName("Truncated " + getName());
    }
    

    /**
     * Features that the parser returns as null are dropped without notice.
     */
    private void addAnnotation(Element annotationElement, GenbankFeatureParser parser, List<SequenceAnnotation> annotations) {
        SequenceAnnotation annotation = parser.parseFeature(annotationElement);
        if (annotation != null) {
            annotations.add(annotation);
        }
    }

    

    public URN getURN() {
        String namespace = "genbank";
        // getGi returns an empty string rather than null when there is no gi id, so the isEmpty
        // check is enough to fall back to the accession.
        String id = getGi();
        if (id.isEmpty()) {
            id = getAccession();
        }

        // Gives sub-range documents their own URN: gi 12345 with a first interval of 10 to 200
        // yields the id 12345-10-200.
        if(extraAnnotation != null) {
            SequenceAnnotationInterval interval = extraAnnotation.getIntervals().get(0);
            id += "-" + interval.getFrom() + "-" + interval.getTo();
        }
        return new URN("sequence", namespace, id);
    }

    public Date getCreationDate() {
        return parseDate(xmlElement.getChildText(elementPrefix + "Seq_create-date"));
    }

    public Date getModifiedDate() {
        return parseDate(xmlElement.getChildText(elementPrefix + "Seq_update-date"));
    }

    public void setName(String name) {
        properties.setName(name);
    }

    public String getName() {
        return resolveName();
    }

    /**
     * Order: the stored name, then the fallback name, then the field chosen by the NameField
     * preference, then the locus whenever that result is null or empty.
     */
    private String resolveName() {
        String name = properties.getName();
        if(name != null)
            return name;
        else if(fallbackName != null)
            return fallbackName;

        switch (NameField.getNameField()) {
            case accession: // Accession, else Gi, else Locus
                name = getAccession();
                if ((name == null) || (name.equals(""))) {
                    name = getGi();
                } // else name already valid
                break;
            case locus:
                // Locus
                name = getLocus();
                break;
            case genbankID:
                // Genbank ID, else Locus
                name = getGi();
                break;
            case organism:
                // Organism
                name = getOrganism();
                break;
            case organismAccession:
                // Organism - Accession
                if ((getOrganism() != null) && (getAccession() != null)) {
                    name = getOrganism() + " - " + getAccession();
                }
                break;
        }
        if ((name == null) || (name.equals(""))) {
            // default to Locus
            name = getLocus();
        }
        return name;
    }

    private String getLocus() {
        return xmlElement.getChildText(elementPrefix + "Seq_locus");
    }

    public String getDescription() {
        return xmlElement.getChildText(elementPrefix + "Seq_definition");
    }

    /**
     * A stored sequence wins; otherwise the raw text is used, which may itself store an RNA or
     * placeholder sequence in properties.
     */
    public final SequenceCharSequence getCharSequence() {
        if (properties.getCharSequence() != null) {
            return properties.getCharSequence();
        }
        return SequenceCharSequence.valueOf(getRawSequence());
    }

    public int getSequenceLength() {
        return getCharSequence().length();
    }

    protected CharSequence getRawSequence() {
        String sequence = xmlElement.getChildText(elementPrefix + "Seq_sequence");
        if (sequence != null) {
            return toRnaSequence(sequence);
        }


        // A record without sequence text still gets a sequence of the stated length made of
        // question marks, so Seq_length 4 gives ????; a missing or non-numeric length gives an
        // empty sequence.
        String lengthS = xmlElement.getChildText(elementPrefix + "Seq_length");
        if (lengthS == null) {
            return "";
        }

        int n;
        try {
            n = Integer.parseInt(lengthS);
        }
        catch (NumberFormatException e) {
            return "";
        }

        CharSequence sequenceCharSequence = CharSequenceUtilities.repeatedCharSequence("?", n);
        // Storing the placeholder means later calls get it from properties without reading the
        // length again.
        properties.setSequenceAndAnnotations(sequenceCharSequence, getSequenceAnnotations());
        return sequenceCharSequence;
    }

    public String getSequenceString() {
        return getCharSequence().toString();
    }

    public List<String> getOtherSeqIds() {
        Element otherIdsElement = xmlElement.getChild(elementPrefix + "Seq_other-seqids");
        List<String> otherIds = new ArrayList<String>();
        if (otherIdsElement == null) {
            return otherIds;
        }
        // Each Seqid child adds its whitespace-normalized text; without a Seq_other-seqids element
        // the list is empty.
        for (Element seqId : (List<Element>)otherIdsElement.getChildren(elementPrefix + "Seqid")) {
            otherIds.add(seqId.getTextNormalize());
        }
        return otherIds;
    }

    

    public String getGi() {
        for (String id : getOtherSeqIds()) {
            // Matches regardless of case and returns the text after the first bar, so gi|12345
            // gives 12345.
            if (id.toUpperCase().startsWith("GI|")) {
                return id.substring(id.indexOf("|") + 1);
            }
        }
        return "";
    }

    public String getSource() {
        return xmlElement.getChildText(elementPrefix + "Seq_source");
    }

    private String getCommonName() {
        String src = getSource();
        if(src == null)
            return null;
        // indexOf returns -1 when there is no opening parenthesis, which makes start 0; Homo
        // sapiens (human) gives human.
        int start = src.indexOf("(") + 1;
        int end = src.indexOf(")", start);
        // Without a closed pair of parentheses the whole source is returned, unless it just
        // repeats the organism, in which case there is no common name.
        if (start == 0 || end == -1) {
            if(src.equals(getOrganism()))
                return null;
            return src;
        }
        return src.substring(start, end);
    }

    public String getOrganism() {
        return xmlElement.getChildText(elementPrefix + "Seq_organism");
    }

    protected String getTaxonomy() {
        return xmlElement.getChildText(elementPrefix + "Seq_taxonomy");
    }

    public String getMoleculeType() {
        return GenBankSequenceDocument.parseMoleculeType(xmlElement.getChild(elementPrefix + "Seq_moltype"));
    }

    public String getTopology() {
        // A stored circular flag overrides the record; otherwise the value attribute of
        // Seq_topology is used, falling back to the element's text.
        if(properties.hasSetCircular()) {
            return properties.isCircular() ? "circular" : "linear";
        }
        Element topology = xmlElement.getChild(elementPrefix + "Seq_topology");
        if(topology == null) {
            return null;
        }
        String t = topology.getAttributeValue("value");
        return t == null ? xmlElement.getChildText(elementPrefix + "Seq_topology") : t;
    }

    public String getAccession() {
        // An accession stored under the accession field code overrides the record; next comes the
        // primary accession, then accession-version.
        String accessionOverride = properties.getProperty(DocumentField.ACCESSION_FIELD.getCode());
        if(accessionOverride != null)
            return accessionOverride;
        return getPrimaryAccession();
    }

    String getPrimaryAccession() {
        String accession = xmlElement.getChildText(elementPrefix + "Seq_primary-accession");   
        if (accession == null) {
            accession = xmlElement.getChildText(elementPrefix + "Seq_accession-version");
        }
        return accession;
    }

    /**
     * Reads the flag that markModified stores; when the flag is absent the document counts as
     * unmodified.
     */
    public boolean isModified() {
        String hasBeenModified = properties.getProperty(HAS_BEEN_MODIFIED);
        if(hasBeenModified == null)
            return false;
        return Boolean.parseBoolean(hasBeenModified);
    }

    private static Date parseDate(String dateString) {
        if (dateString == null) {
            return null;
        } else {
            try {
                synchronized (DATE_FORMAT) {
                    return DATE_FORMAT.parse(dateString);
                }
            } catch (ParseException e) {
                // Date text that cannot be parsed gives null, the same as a missing field.
                return null;
            }
        }
    }

    public List<SequenceAnnotation> getSequenceAnnotations() {
        return properties.getSequenceAnnotations();
    }

    private void buildAnnotations() {
        List<SequenceAnnotation>  annotations = new ArrayList<SequenceAnnotation>();
        // The parser gets the sequence length only for circular sequences and -1 otherwise,
        // together with the prefix and the accession.
        GenbankFeatureParser parser = new GenbankFeatureParser(isCircular() ? getSequenceLength() : -1,  elementPrefix, getAccession());
        addFeatureAnnotations(parser, annotations);
        if(extraAnnotation != null) {
            // The extra annotation goes after all parsed features.
            annotations.add(extraAnnotation);
        }
        // Stored directly on properties, so unlike the public setAnnotations this does not mark
        // the document modified.
        properties.setAnnotations(annotations);
    }
    
    public void addFeatureAnnotations(GenbankFeatureParser parser, List<SequenceAnnotation> annotations) {
        // Each Feature child of the feature table is parsed; a record without a feature table adds
        // nothing.
        Element e = xmlElement.getChild(elementPrefix + "Seq_feature-table");
        if (e != null) {
            for (Element feature : (List<Element>)e.getChildren(elementPrefix + FEATURE)) {
                addAnnotation(feature, parser, annotations);
            }
        }
    }

    public Object getFieldValue(String fieldCodeName) {
        // Field codes not handled here return null.
        if (fieldCodeName.equals(GID_FIELD)) {
            return getGi();
        } else if (fieldCodeName.equals(DocumentField.ORGANISM_FIELD.getCode())) {
            return getOrganism();
        } else if (fieldCodeName.equals(DocumentField.MOLECULE_TYPE_FIELD.getCode())) {
            return getMoleculeType();
        } else if (fieldCodeName.equals(DocumentField.TAXONOMY_FIELD.getCode())) {
            return getTaxonomy();
        }
        else if(fieldCodeName.equals(DocumentField.COMMON_NAME_FIELD.getCode())) {
            return getCommonName();
        }
        else if(fieldCodeName.equals(DocumentField.ACCESSION_FIELD.getCode())) {
            return getAccession();
        }
        else if(fieldCodeName.equals(PluginDocument.MODIFIED_DATE_FIELD.getCode())) {
            return getModifiedDate();
        }
        else if(fieldCodeName.equals(DocumentField.GENETIC_CODE_FIELD.getCode())) {
            // Uses the first CDS whose transl_table is numeric and names a known genetic code;
            // non-numeric or unknown values move on to the next annotation, and if nothing matches
            // the universal code is reported.
            for (SequenceAnnotation annotation : getSequenceAnnotations()) {
                if (annotation.getType().equals("CDS")) {
                    String geneticCodeString = annotation.getQualifierValue("transl_table");
                    if (geneticCodeString != null && geneticCodeString.length() > 0) {
                        try {
                            GeneticCode code = GeneticCode.valueOf(Integer.parseInt(geneticCodeString));
                            if (code == null) {
                                continue;
                            }
                            return code.getDescription();
                        } catch (NumberFormatException e) {
                            // Nothing to do - move to next annotation
                        }
                    }
                }
            }
            return GeneticCode.UNIVERSAL.getDescription();
        }
        return null;
    }

    SequencePropertiesStorage getProperties() {
        return properties;
    }

    public boolean isCircular() {
        // The stored flag comes first; otherwise the topology must equal circular exactly.
        if(properties.hasSetCircular()) {
            return properties.isCircular();
        } else {
            return "circular".equals(getTopology());
        }
    }

    public List<DocumentField> getDisplayableFields(){
        return GenBankSequenceDocument.getDefaultDisplayableFields();
    }

    public AdditionalSearchContent.Result[] getSearchContent() {
        // Only Seq_keyword elements are marked USE for extra search text; every other element is
        // marked EXCLUDE.
        AdditionalSearchContent.Result result = AdditionalSearchContent.Utilities.textFromElement(xmlElement, new AdditionalSearchContent.Utilities.FilterElement() {
            public AdditionalSearchContent.Utilities.Filter exclude(Element element) {
                if(element.getName().equals(elementPrefix + "Seq_keyword")) {
                    return AdditionalSearchContent.Utilities.Filter.USE;
                }

                return AdditionalSearchContent.Utilities.Filter.EXCLUDE;
            }
        });
        return new AdditionalSearchContent.Result[]{result};
    }

    /**
     * Holds every user edit; it is set at declaration, so it exists before constructor bodies call
     * initFromElement.
     */
    private SequencePropertiesStorage properties = new SequencePropertiesStorage();

    public static final String OVERRIDE_PROPERTIES_TAG = "GeneiousOverrideProperties";

    public void setSequenceAndAnnotations(CharSequence sequence, List<SequenceAnnotation> annotations) {
        // An unchanged sequence stores only the annotations; in both cases the document is flagged
        // as modified.
        if(sequence.equals(getCharSequence())) {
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
        properties.setProperty(HAS_BEEN_MODIFIED, "true");
    }

    public void setCircular(boolean circular) {
        properties.setCircular(circular);
        markModified();
    }

    /**
     * Zero by default; initFromElement compares it with the sequence length to decide on the
     * Truncated name prefix.
     */
    private int truncatedLength = 0;

    public SequenceTrack.Manager getTrackManager(boolean mayReturnNullIfNoTracks) {
        // Asking for a manager that must exist flags the document as modified, even if no track is
        // changed afterwards.
        if(!mayReturnNullIfNoTracks) {
            markModified();
        }
        return properties.getTrackManager(mayReturnNullIfNoTracks);
    }
}
