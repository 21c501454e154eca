package com.nordedex.plugins.ncbi;

import com.nordedex.fileimportexport.genbank.FeatureParser;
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
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.documents.NameField;
import com.nordedex.utilities.XmlUtilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

import org.jdom.Element;

public abstract class AbstractGenbankDocument implements AdditionalSearchContent, Renamable, XMLSerializable.OldVersionCompatible,
EditableSequenceDocument, SequenceDocument, SequenceTrack.Manager.Provider {
    // constants
    public static final String SEQ_PREFIX = "Seq";
    public static final String REFERENCE_PREFIX = "Reference";
    public static final String AUTHOR_PREFIX = "Author";
    public static final String FEATURE_PREFIX = "Feature";
    public static final String INTERVAL_PREFIX = "Interval";
    public static final String GB_PREFIX = "GB";
    public static final String INSD_PREFIX = "INSD";
    public static final String DATE_FORMAT_PATTERN = "dd-MMM-yyyy";
    public static final String EXTRA_ANNOTATION_ELEMENT = "extraAnnotation";

    // instance variables
    private String nameOverride = null;
    protected String prefix; // "GB" or "INSD", depending on the root element name of the XML
    protected SequenceAnnotation extraAnnotation;
    private String summaryId;
    private int sequenceLengthHint;

    /**
     * Volatile so other threads see the element that toXML replaces.
     */
    protected volatile Element xmlElement;

    /**
     * Creates a blank document with no sequence data or XML data in it, for use before
     * {@link XMLSerializable#fromXML(org.jdom.Element)}.
     */
    public AbstractGenbankDocument() {
        // Do nothing!
    }

    /**
     * A null xml leaves the document blank, with no prefix and no cached element.
     */
    public AbstractGenbankDocument(Element xml, int sequenceLengthHint) {
        this.sequenceLengthHint = sequenceLengthHint;
        if(xml != null) {
            loadFromElement(xml);
            rebuildAnnotations();
        }
    }

    public String getPrefix() {
        return prefix;
    }

    private String applyMoleculeType(String tmpSequence) {
        // Only RNA molecule types are converted and cached in the properties, and the stored
        // annotations are kept alongside. Other sequences are returned as the raw XML text.
        if(getMoleculeType().toUpperCase().contains("RNA")) {
            CharSequence usdSequence = SequenceUtilities.asRna(tmpSequence);
            properties.setSequenceAndAnnotations(usdSequence, getSequenceAnnotations());
            tmpSequence = usdSequence.toString();
        }
        return tmpSequence;
    }

    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(VersionSupportType type) {
        // Version 6.0 is the minimum. Stored properties or an extra annotation can raise the
        // required version.
        Geneious.MajorVersion supportLevel = Geneious.MajorVersion.Version6_0;
        if(properties != null) {
            supportLevel = Geneious.MajorVersion.max(supportLevel, properties.getVersionSupport(type));
        }
        if(extraAnnotation != null) {
            supportLevel = Geneious.MajorVersion.max(supportLevel, SequenceAnnotation.getVersionSupportStatic(type));
        }
        return supportLevel;
    }

    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        // Work on a copy so the cached element is changed only once the new XML is complete.
        // Removing the override and extra-annotation children first keeps repeated calls from
        // stacking duplicate copies.
        Element xml = (Element)xmlElement.clone();
        xml.removeChild(OVERRIDE_PROPERTIES_ELEMENT); // just in case it's in there!
        xml.removeChild(EXTRA_ANNOTATION_ELEMENT); // just in case it's in there!
        // Copy a user-chosen name into the properties before they are serialized, so the name
        // survives a reload.
        if(isNameModified()) {
            properties.setName(getName()); // flush to xml
        }
        Element overrideProps = properties.toXML(majorVersion, ProgressListener.EMPTY).setName(OVERRIDE_PROPERTIES_ELEMENT);
        if(overrideProps != null) {
            xml.addContent(overrideProps);
        }

        if(extraAnnotation != null) {
            xml.addContent(XMLSerializer.classToXML(majorVersion, EXTRA_ANNOTATION_ELEMENT, extraAnnotation, ProgressListener.EMPTY));
        }

        // summaryId is added only when the XML lacks one, so an existing value is never
        // duplicated.
        if(summaryId != null && xml.getChildText("summaryId") == null) {
            XmlUtilities.addChildText(xml, "summaryId", summaryId);
        }

        // The cached element now holds the override properties, so later field reads and the next
        // call start from this version.
        xmlElement = xml;
        return xml;
    }

    public void fromXML(Element xml) throws XMLSerializationException {
        loadFromElement(xml);
        properties.fromXML(xml.getChild(OVERRIDE_PROPERTIES_ELEMENT));
        Element extraElem = xml.getChild(EXTRA_ANNOTATION_ELEMENT);
        // When the override properties already carry annotations they are used as stored.
        // Otherwise the annotations are rebuilt from the feature table plus any extra annotation.
        if(properties.getSequenceAnnotations() == null) {
            // legacy handling: annotations were not serialized with the override properties
            if(extraElem != null) {
                try {
                    extraAnnotation = XMLSerializer.classFromXML(extraElem, SequenceAnnotation.class);
                } catch (XMLSerializationException e) {
                    e.printStackTrace();
                    // ignore
                }
            }
            rebuildAnnotations();
        }
        summaryId = xml.getChildText("summaryId");
    }

    private static String prefixFor(Element xml) {
        // Only a root named GBSeq gets the GB prefix; every other root gets INSD. All child
        // lookups build their names from this prefix.
        return "GBSeq".equals(xml.getName()) ? GB_PREFIX : INSD_PREFIX;
    }

    private void loadFromElement(Element xml) {
        this.prefix = prefixFor(xml);
        this.xmlElement = (Element)xml.clone();

        // This rule reads the sequence, which can store a derived sequence in the properties. It
        // renames the document whenever the loaded length equals the hint passed to the
        // constructor.
        if(getSequenceLength() == sequenceLengthHint) {
            properties.setName("Truncated " + getName());
        }
    }

    /**
     * @param featureElem The feature XML from which to extract an annotation to be added to the annotations list
     * @param fp the parser used to turn the feature XML into an annotation
     * @param annotations list to add the new annotation to
     */
    private void addFeature(Element featureElem, FeatureParser fp, List<SequenceAnnotation> annotations) {
        // Features the parser returns as null are dropped.
        SequenceAnnotation ann = fp.parseFeature(featureElem);
        if(ann != null) {
            annotations.add(ann);
        }
    }

    public URN getURN() {
        String defaultAccession = getGi();
        if(extraAnnotation != null) {
            // This assumes the extra annotation has at least one interval. The URN then becomes
            // GI-from-to, for example "123-5-40", so sub-ranges of one record get distinct URNs.
            SequenceAnnotationInterval interval = extraAnnotation.getIntervals().get(0);
            defaultAccession += "-" + interval.getFrom() + "-" + interval.getTo();
        }
        return new URN("sequence", "genbank", defaultAccession);
    }

    /**
     * @return the date created for this document or null if date created was not found
     */
    public Date getCreationDate() {
        // The element name is built from the prefix, for example "GBSeq_create-date".
        return parseDate(xmlElement.getChildText(prefix + "Seq_create-date"));
    }

    /**
     *
     * @return the date of when this document was last changed or null if date modified was not found
     */
    public Date getModifiedDate() {
        return parseDate(xmlElement.getChildText(prefix + "Seq_update-date"));
    }

    public void setName(String name) {
        properties.setName(name);
    }

    public boolean isNameModified() {
        // computeName returns the stored name whenever one exists, so this compares the current
        // name with itself.
        return !GeneralUtilities.safeEquals(getName(), computeName());
    }

    public String getName() {
        return computeName();
    }
    
    private String computeName() {
        String name = properties.getName();
        if(name != null) {
            return name;
        }
        if(nameOverride != null) {
            return nameOverride;
        }

        // The user's name-field preference picks the default name. Any choice that gives null or
        // empty falls back to the locus.
        switch(NameField.getNameField()) {
            case accession:
                // fall back onto the GI if there is no accession
                name = getAccession();
                // The GI is "" rather than null when absent, so the name can still end up empty
                // and fall back to the locus.
                if(name == null || name.equals(""))
                    name = getGi();
                break;
            case locus:
                name = getLocus();    
                break;
            case genbankID:
                name = getGi();
                break;
            case organism:
                name = getOrganism();
                break;
            case organismAccession:
                // accession might be null
                if(getOrganism() != null && getAccession() != null) {
                    name = getOrganism() + " - " + getAccession();
                }
                break;
        }

        // if the name is still empty then use the secondary choice
        if(name == null || name.equals(""))
            name = getLocus();
        return name;
    }

    /**
     * @return the locus identifier of the sequence or null if no locus field was found
     */
    private String getLocus() {
        return xmlElement.getChildText(prefix + "Seq_locus");
    }

    public String getDescription() {
        return xmlElement.getChildText(prefix + "Seq_definition");
    }

    /**
     * @return the sequence of this document
     */
    public final SequenceCharSequence getCharSequence() {
        // A stored sequence wins. Without one, the sequence is reloaded from the XML on every
        // call, unless that load stored a result in the properties.
        if(properties.getCharSequence() != null) {
            return properties.getCharSequence();
        }
        return SequenceCharSequence.valueOf(loadCharSequence());
    }

    public int getSequenceLength() {
        return getCharSequence().length();
    }

    protected CharSequence loadCharSequence() {
        String tmpSequence = xmlElement.getChildText(prefix + "Seq_sequence");
        if(tmpSequence != null) {
            return applyMoleculeType(tmpSequence);
        } else {
            tmpSequence = xmlElement.getChildText(prefix + "Seq_length");
            if(tmpSequence == null) {
                return "";
            }

            // no sequence data, so fill in unknown bases for the stated length,
            // or return an empty string if the length can't be parsed
            int length;
            try {
                length = Integer.parseInt(tmpSequence);
            } catch (NumberFormatException e) {
                // A length that is missing or not a number gives an empty sequence rather than an
                // error.
                return "";
            }

            // No sequence text is present, so the stated length is filled with "?". For example,
            // Seq_length "120" gives 120 "?" characters.
            CharSequence usd = CharSequenceUtilities.repeatedCharSequence("?", length);
            properties.setSequenceAndAnnotations(usd, getSequenceAnnotations());
            return usd;
        }
    }

    public String getSequenceString() {
        return getCharSequence().toString();
    }

    /**
     * @return a list of all the identifiers listed in this document
     */
    public List<String> getOtherSeqIds() {
        Element seqIdCont = xmlElement.getChild(prefix+"Seq_other-seqids");
        List<String> result = new ArrayList<String>();
        if(seqIdCont == null) {
            return result;
        }
        // Each id's text is whitespace-normalized. A missing container gives an empty list, not
        // null.
        List<Element> seqIdElems = seqIdCont.getChildren(prefix + "Seqid");
        for (Element id : seqIdElems) {
            result.add(id.getTextNormalize());
        }
        return result;
    }

    /**
     * @return the GI of this document
     */
    public String getGi() {
        for (String seqId : getOtherSeqIds()) {
            if(seqId.toUpperCase().startsWith("GI|")) {
                // Keep everything after the first bar. For example, "gi|12345" gives "12345". The
                // prefix test ignores case.
                return seqId.substring(seqId.indexOf("|")+1);
            }
        }
        // return blank string so we can just concat without worrying about null
        return "";
    }

    /**
     *
     * @return the text in the <TT>Seq_source</TT> field.
     */
    public String getSource() {
        return xmlElement.getChildText(prefix + "Seq_source");
    }

    /**
     * @return source enclosed in brackets from the source field. returns the whole string if no brackets found,
     * or null if that equals the organism.
     */
    private String extractSourceName() {
        String source = getSource();
        if(source == null) {
            return null;
        }
        // indexOf returns -1 when there is no "(", so start is 0 in that case. For example, "abc
        // (xyz)" gives "xyz".
        int start = source.indexOf("(") + 1;
        int end = source.indexOf(")", start);
        // Without a bracketed part the whole source is used, except when it only repeats the
        // organism.
        if(start == 0 || end == -1) { // return full source if no brackets found for some reason!
            if(source.equals(getOrganism())) // source name=organism, if that's the case it's already found through that field
                return null;
            return source;
        }
        return source.substring(start, end);
    }

    /**
     * @return the organism field of the GenBank document or null if the organism field was not found in the XML for some reason
     */
    public String getOrganism() {
        return xmlElement.getChildText(prefix + "Seq_organism");
    }

    protected String getTaxonomy() {
        return xmlElement.getChildText(prefix + "Seq_taxonomy");
    }

    /**
     * @return the molecule type or null if one could not be found.
     */
    public String getMoleculeType() {
        return GenBankSequenceDocument.parseMoleculeType(xmlElement.getChild(prefix + "Seq_moltype"));
    }

    /**
     * Any overrides will be returned. If no override is found the GenBank value from the XML file will be used
     * @return the topology or null if not specified.
     */
    public String getTopology() {
        // A topology set by the user overrides the XML value.
        if(properties.hasSetCircular()) {
            return properties.isCircular() ? "circular" : "linear";
        }

        Element seqTopologyElem = xmlElement.getChild(prefix + "Seq_topology");
        if(seqTopologyElem == null)
            return null;
        // The topology may be held in a "value" attribute or in the element text. The attribute is
        // checked first.
        String value = seqTopologyElem.getAttributeValue("value");
        if(value == null)
            value = xmlElement.getChildText(prefix + "Seq_topology");
        return value;
    }

    public String getAccession() {
        return getAccessionMaybeModified(false);
    }

    public String getAccessionMaybeModified(boolean includeModifcation) {
        // An accession stored in the properties overrides the XML. The " (modified)" suffix is
        // never added to that stored value.
        String dbFieldVal = properties.getProperty(DocumentField.ACCESSION_FIELD.getCode());
        if(dbFieldVal != null) {
            return dbFieldVal;
        }
        String accession = getPrimaryAccession();
        if (accession == null) {
            return null;
        }
        if(includeModifcation && isModified()) {
            accession += " (modified)";
        }
        return accession; 
    }

    String getPrimaryAccession() {
        // Use the primary accession when present, otherwise fall back to the accession-version.
        String accession = xmlElement.getChildText(prefix + "Seq_primary-accession");
        if(accession == null) {
            accession = xmlElement.getChildText(prefix + "Seq_accession-version");
        }
        return accession;
    }

    /**
     * @return true if this document has been modified by a user
     */
    public boolean isModified() {
        // Being modified means only that a name is stored in the properties. markModified always
        // stores one, and setName does too.
        return properties.getName() != null;
    }

    public static final String OVERRIDE_PROPERTIES_ELEMENT = "GeneiousOverrideProperties";


    public void setSequenceAndAnnotations(CharSequence sequence, List<SequenceAnnotation> annotations) {
        // An unchanged sequence keeps its stored form, and only the annotations are replaced.
        if(sequence.equals(getCharSequence())) {
            properties.setAnnotations(annotations);
        } else {
            properties.setSequenceAndAnnotations(sequence, annotations);
        }
        // Every edit goes through markModified, so the document gets a stored name and isModified
        // becomes true.
        markModified();
    }

    public void setAnnotations(List<SequenceAnnotation> annotations) {
        properties.setAnnotations(annotations);
        markModified();
    }

    public void addFeatureAnnotations(FeatureParser featureParser, List<SequenceAnnotation> annotations) {
        // A record without a feature table adds nothing to the list.
        Element featureTable = xmlElement.getChild(prefix+"Seq_feature-table");
        if(featureTable == null) {
            // no feature table found
            return;
        }
        List<Element> features = featureTable.getChildren(prefix+"Feature");
        for(Element feature : features) {
            addFeature(feature, featureParser, annotations);
        }
    }

    private static final SimpleDateFormat dateParser = new SimpleDateFormat(DATE_FORMAT_PATTERN);
    private static Date parseDate(String date) {
        if(date == null)
            return null;
        try {
            // SimpleDateFormat keeps parse state and this instance is shared by all documents, so
            // each parse must hold its lock.
            synchronized (dateParser) {
                return dateParser.parse(date);
            }
        } catch (ParseException e) {
            // Dates that do not match dd-MMM-yyyy are treated as absent rather than failing.
            return null;
        }
    }

    public List<SequenceAnnotation> getSequenceAnnotations() {
        return properties.getSequenceAnnotations();
    }

    private void rebuildAnnotations() {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        // The parser gets the sequence length only for circular sequences and -1 otherwise. It
        // also gets the prefix and accession for this record.
        FeatureParser fp = new FeatureParser(isCircular() ? getSequenceLength() : -1, prefix, getAccession());
        addFeatureAnnotations(fp, annotations);

        // The extra annotation is added after the parsed features, so it comes last in the list.
        if(extraAnnotation != null) {
            annotations.add(extraAnnotation);
        }
        properties.setAnnotations(annotations);
    }

    private static final String GID_FIELD_CODE = "gid";
    
    public Object getFieldValue(String fieldCode) {
        // Unknown field codes give null.
        if(fieldCode.equals(GID_FIELD_CODE))
            return getGi();
        else if(fieldCode.equals(DocumentField.ORGANISM_FIELD.getCode()))
            return getOrganism();
        else if(fieldCode.equals(DocumentField.MOLECULE_TYPE_FIELD.getCode()))
            return getMoleculeType();
        else if(fieldCode.equals(DocumentField.TAXONOMY_FIELD.getCode()))
            return getTaxonomy();
        else if(fieldCode.equals(DocumentField.COMMON_NAME_FIELD.getCode()))
            return extractSourceName();
        else if(fieldCode.equals(DocumentField.ACCESSION_FIELD.getCode()))
            return getAccessionMaybeModified(true);
        else if(fieldCode.equals(PluginDocument.MODIFIED_DATE_FIELD.getCode())) {
            return getModifiedDate();
        } else if(fieldCode.equals(DocumentField.GENETIC_CODE_FIELD.getCode())) {
            // The first CDS with a numeric transl_table that maps to a genetic code decides the
            // result. Non-numeric values are skipped, and with no match the universal code is
            // reported.
            for(SequenceAnnotation a : getSequenceAnnotations()) {
                if(a.getType().equals("CDS")) {
                    String strVal = a.getQualifierValue("transl_table");
                    if(strVal != null && strVal.length() > 0) {
                        try {
                            GeneticCode code = GeneticCode.valueOf(Integer.parseInt(strVal));
                            if(code != null) {
                                return code.getDescription();
                            }
                        } catch(NumberFormatException ex) {
                            // skip
                        }
                    }
                }
            }
            return GeneticCode.UNIVERSAL.getDescription();
        }
        
        return null;
    }

    /**
     * @return the actual xml data
     */
    public Element getXmlElement() {
        return xmlElement;
    }

    SequencePropertiesStorage getProperties() {
        return properties;
    }

    public boolean isCircular() {
        if(properties.hasSetCircular()) {
            return properties.isCircular();
        }
        return "circular".equals(getTopology());
    }

    public void setCircular(boolean circular) {
        properties.setCircular(circular);
        markModified();
    }

    public List<DocumentField> getDisplayableFields() {
        return GenBankSequenceDocument.getDefaultDisplayableFields();
    }

    public Result[] getSearchContent() {
        // Only keyword elements are offered as extra search text; all other XML is excluded.
        Result matchingKeywords = AdditionalSearchContent.Utilities.textFromElement(xmlElement, new AdditionalSearchContent.Utilities.FilterElement() {
            public AdditionalSearchContent.Utilities.Filter exclude(Element filter) {
                if(filter.getName().equals(AbstractGenbankDocument.this.prefix + "Seq_keyword")) {
                    return AdditionalSearchContent.Utilities.Filter.USE;
                }
                return AdditionalSearchContent.Utilities.Filter.EXCLUDE;
            }
        });
        return new Result[] {matchingKeywords};
    }

    /**
     * Used as a central storage for sequence properties including sequence, annotations and related properties (topology and name)
     * when changes are made to any properties
     */
    private SequencePropertiesStorage properties = new SequencePropertiesStorage();

    private void markModified() {
        String modifiedText = "modified ";
        String modifiedSuffix = " (modified)";
        // Once a name is stored, later edits leave it alone. The suffix is not added when the name
        // already starts with "modified " or ends with " (modified)".
        if(properties.getName() == null) {
            String name = getName();
            if(!name.startsWith(modifiedText) && ! name.endsWith(modifiedSuffix)) {
                name += modifiedSuffix;
            }
            properties.setName(name);
        }
    }

    public SequenceTrack.Manager getTrackManager(boolean readOnly) {
        // A writable track manager may change the document, so it is marked modified before it is
        // handed out.
        if(!readOnly) {
            markModified();
        }
        return properties.getTrackManager(readOnly);
    }
}
