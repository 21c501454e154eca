/*
 * Wraps a GenBank XML record, either a GBSeq or an INSDSeq element, as an editable sequence
 * document. Fields such as locus, accession, organism, sequence and dates are read from child
 * elements whose names start with the element's prefix. Local edits to name, sequence, annotations
 * and circularity go into a SequencePropertiesStorage, and most getters check that storage first
 * and fall back to the XML. Annotations are rebuilt from the feature table, plus an optional extra
 * annotation, when an element is set. toXML writes the storage into a copy of the element as a
 * GeneiousOverrideProperties child, and fromXML reads it back.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.fileimportexport.genbank.FeatureParser;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequencePropertiesStorage;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.documents.NameField;
import com.nordedex.utilities.ElementUtilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jebl.evolution.sequences.GeneticCode;

import org.jdom.Element;

/**
 * Base class for sequence documents backed by a GBSeq or INSDSeq XML element.
 * Local changes (name, sequence, annotations, circularity) are kept in a SequencePropertiesStorage.
 */
@SuppressWarnings({"unchecked"})
public abstract class AbstractGenbankDocument implements AdditionalSearchContent, Renamable, EditableSequenceDocument, SequenceDocument {
    // One formatter is shared by every instance, so parseDate synchronizes on it because
    // SimpleDateFormat keeps internal parse state. The pattern expects a two-digit day, an
    // abbreviated month name and a four-digit year, separated by dashes.
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");    
    // Replaced as a whole by setElement and toXML rather than edited in place, so readers on other
    // threads see either the old element or the new one.
    protected volatile org.jdom.Element xmlElement;
    // Either "GB" or "INSD", chosen by prefixFor; every child lookup prepends it, so the locus is
    // read from "GBSeq_locus" or "INSDSeq_locus".
    protected String elementPrefix;
    // When set, it is appended to the parsed features by updateAnnotations, and its first interval
    // becomes part of the URN.
    protected SequenceAnnotation extraAnnotation;
    private String summaryId;
    // Consulted by computeName after a stored name and before the NameField setting.
    private String cachedName = null;
    // When the loaded sequence length equals this value, setElement stores the name with a
    // "Truncated " prefix.
    private int truncatedLength = 0;

    // Leaves xmlElement null, so fromXML must run before any getter that reads the element;
    // otherwise those getters throw NullPointerException.
    public AbstractGenbankDocument() {
    }

    // Annotations are parsed only after setElement, because the parser needs elementPrefix, the
    // sequence length and the accession. A null element leaves the document without content.
    public AbstractGenbankDocument(Element element, int truncatedLength) {
        this.truncatedLength = truncatedLength;
        if(element != null) {
            setElement(element);
            updateAnnotations();
        }
    }

    /**
     * Converts the sequence to RNA when the molecule type is an RNA type.
     */
    private String convertToRna(String sequence) {
        // The match ignores case and looks anywhere in the type, so "mRNA" also qualifies. Storing
        // the converted sequence with the current annotations lets later getCharSequence calls
        // return it from storage without converting it again.
        if(getMoleculeType().toUpperCase().contains("RNA")) {
            CharSequence asRna = SequenceUtilities.asRna(sequence);
            properties.setSequenceAndAnnotations(asRna, getSequenceAnnotations());

            return asRna.toString();
        }
        return sequence;
    }

    // Works on a clone so the current element is untouched while the copy is built. The old
    // override and extraAnnotation children are removed first, so repeated calls do not pile up
    // duplicates.
    public Element toXML() {
        Element element = (Element) xmlElement.clone();
        element.removeChild("GeneiousOverrideProperties");
        element.removeChild("extraAnnotation");
        if (isNameModified()) {
            properties.setName(getName());
        }
        // The storage may return null; in that case no override child is written.
        Element newChild = properties.toXML("GeneiousOverrideProperties");
        if (newChild != null) {
            element.addContent(newChild);
        }
        if (extraAnnotation != null) {
            element.addContent(XMLSerializer.classToXML("extraAnnotation", extraAnnotation));
        }
        // The summaryId child is added only when the element lacks one, so an existing value is
        // kept.
        if (summaryId != null) {
            if(element.getChildText("summaryId") == null) {
                ElementUtilities.addTextChild(element, "summaryId", summaryId);
            }
        }
        // The serialized copy becomes the live element, so later reads see the same content that
        // was written.
        xmlElement = element;
        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // setElement runs first so that elementPrefix is known before any child is looked up.
        setElement(element);
        properties.fromXML(element.getChild("GeneiousOverrideProperties"));
        // Annotations stored in the override properties take precedence. The feature table and
        // extraAnnotation are used only when none were saved.
        if(properties.getSequenceAnnotations() == null) {
            Element child = element.getChild("extraAnnotation");
            if(child != null) {
                try {
                    extraAnnotation = (SequenceAnnotation) XMLSerializer.classFromXML(child, SequenceAnnotation.class);
                }
                catch (XMLSerializationException ex) {
                    // A malformed extraAnnotation is reported and skipped; the annotations are
                    // still rebuilt without it.
                    ex.printStackTrace();
                }
            }
            updateAnnotations();
        }
        summaryId  = element.getChildText("summaryId");
    }

    // Any root name other than exactly "GBSeq" is treated as INSD.
    private static String prefixFor(Element element) {
        if("GBSeq".equals(element.getName())) {
            return "GB";
        }
        return "INSD";
    }

    private void setElement(Element element) {
        elementPrefix = prefixFor(element);
        // Cloned so that later changes to the caller's element do not leak into this document. The
        // truncation check after it reads the sequence, which needs both the prefix and the
        // element already in place.
        xmlElement = (Element) element.clone();
        if(getSequenceLength() == truncatedLength) {
            properties.setName("Truncated " + getName());
        }
    }

    private void addFeature(org.jdom.Element feature, FeatureParser featureParser, List<SequenceAnnotation> annotations) {
        SequenceAnnotation ann = featureParser.parseFeature(feature);
        if (ann != null) {
            annotations.add(ann);
        }
    }

    // An extra annotation narrows the id to a sub-range. For example, gi "123" with a first
    // interval from 10 to 50 gives "123-10-50", so range documents from one record get distinct
    // URNs. This needs at least one interval on that annotation.
    public URN getURN() {
        String uniqueId = getGi();
        if (extraAnnotation != null) {
            SequenceAnnotationInterval interval = extraAnnotation.getIntervals().get(0);
            uniqueId = uniqueId + "-" + interval.getFrom() + "-" + interval.getTo();
        }
        return new URN("sequence", "genbank", uniqueId);
    }

    public Date getCreationDate() {
        // Returns null when the date element is missing or its text does not match the pattern.
        return parseDate(xmlElement.getChildText(elementPrefix + "Seq_create-date"));
    }

    public Date getModifiedDate() {
        return parseDate(xmlElement.getChildText(elementPrefix + "Seq_update-date"));
    }

    public void setName(String name) {
        properties.setName(name);
    }

    public boolean isNameModified() {
        return !GeneralUtilities.safeEquals(getName(), computeName());
    }

    public String getName() {
        return computeName();
    }

    // The order of precedence is: a stored name, then cachedName, then the field picked by the
    // NameField setting, and finally the locus. With ACCESION_VERSION and no accession the gi is
    // used, and an empty gi falls through to the locus. DESC_ACC_EV needs both values; for
    // example, organism "Mus musculus" and accession "AB1" give "Mus musculus - AB1".
    private String computeName() {
        String name = properties.getName();
        if(name != null) {
            return name;
        }
        if(cachedName != null) {
            return cachedName;
        }
        name = null;
        switch (NameField.getNameField()) {
            case ACCESION_VERSION:
                name = getAccession();
                if (name == null || name.equals("")) { name = getGi();}
                break;
            case GI:
                name = getGi();
                break;
            case UNIQUE:
                name = getLocusName();
                break;
            case DESCRIPTION:
                name = getOrganism();
                break;
            case DESC_ACC_EV:
                if (getOrganism() != null && getAccession() != null) name = getOrganism() + " - " + getAccession();
                break;
        }
        if (name == null || name.equals("")) { name = getLocusName(); }
        return name;

    }

    private String getLocusName() {
        return xmlElement.getChildText(elementPrefix + "Seq_locus");
    }

    public String getDescription() {
        return xmlElement.getChildText(elementPrefix + "Seq_definition");
    }

    // A sequence in storage wins. Otherwise the XML is parsed on every call, except where
    // loadSequence itself stores the result, as it does for RNA conversion and length-only
    // records.
    public final SequenceCharSequence getCharSequence() {
        if (properties.getCharSequence() != null) {
            return properties.getCharSequence();
        } else {
            return SequenceCharSequence.valueOf(loadSequence());
        }
    }

    // May trigger a full sequence load from the XML, so it is not a cheap lookup.
    public int getSequenceLength() {
        return getCharSequence().length();
    }

    /**
     * Loads the sequence from the XML. When only a length is given, a sequence of '?' of that length is used.
     */
    protected CharSequence loadSequence() {
        // A sequence element is used when present, passing through RNA conversion.
        String seq = xmlElement.getChildText(elementPrefix + "Seq_sequence");
        if (seq != null) {
            return convertToRna(seq);
        }
        // Falls back to the length element and builds a placeholder. For example, a length of "12"
        // gives twelve '?' characters, which are stored so the placeholder is not rebuilt. A
        // missing or non-numeric length yields an empty sequence, which is not stored.
        seq = xmlElement.getChildText(elementPrefix + "Seq_length");
        if (seq == null) {
            return "";
        }
        int length;
        try {
            length = Integer.parseInt(seq);
        } catch (NumberFormatException ignored) {
            return "";
        }
        CharSequence charSequence = CharSequenceUtilities.repeatedCharSequence("?", length);
        properties.setSequenceAndAnnotations(charSequence, getSequenceAnnotations());
        return charSequence;
    }

    public String getSequenceString() {
        return getCharSequence().toString();
    }

    /**
     * Eg. <Seq_other-seqids><Seqid>gb|KT875220.1|</Seqid><Seqid>gi|906518179|</Seqid></Seq_other-seqids>
     */
    public List<String> getOtherSeqIds() {
        // Returns an empty list, never null, when the seqids element is absent. Each id is taken
        // with its whitespace normalized.
        Element seqIds = xmlElement.getChild(elementPrefix + "Seq_other-seqids");
        List<String> ids = new ArrayList<String>();
        if (seqIds == null) {
            return ids;
        }

        Iterator iter = seqIds.getChildren(elementPrefix + "Seqid").iterator();
        while (iter.hasNext()) {
            Element element = (Element) iter.next();
            ids.add(element.getTextNormalize());
        }
        return ids;
    }

    /**
     * Returns the text after the first '|' of the "gi|" seq id, or an empty string if there is none.
     */
    public String getGi() {
        // The "GI|" prefix test ignores case, and the first matching id wins.
        for (String element : getOtherSeqIds()) {
            if (element.toUpperCase().startsWith("GI|")) {
                return element.substring(element.indexOf("|")+1);
            }
        }
        return "";
    }

    /**
     * The source of the sequence.
     */
    public String getSource() {
        return xmlElement.getChildText(elementPrefix + "Seq_source");
    }

    // Extracts the text between the first pair of parentheses; for example, "Homo sapiens (human)"
    // gives "human". A start of 0 means no "(" was found. Without a pair, the whole source is
    // returned unless it equals the organism, in which case the result is null.
    private String getCommonName() {
        String source = getSource();
        if(source == null) {
            return null;
        }
        int start = source.indexOf("(") + 1;
        int end = source.indexOf(")", start);
        if(start == 0 || end == -1) {
            if(source.equals(getOrganism())) {
                return null;
            }
            return source;
        }
        return source.substring(start, end);
    }

    public String getOrganism() {
        return xmlElement.getChildText(elementPrefix + "Seq_organism");
    }

    protected String getTaxonomy() {
        return xmlElement.getChildText(elementPrefix + "Seq_taxonomy");
    }

    public String getMoleculeType() {
        return GenBankSequenceDocument.readMoleculeType(xmlElement.getChild(elementPrefix + "Seq_moltype"));
    }

    /**
     * Returns "circular" or "linear" when set locally, otherwise the topology from the XML
     * (its "value" attribute, or its text).
     */
    public String getTopology() {
        // A locally set circularity overrides the XML. Otherwise the "value" attribute is
        // preferred over the element text.
        if (properties.hasSetCircular()) {
            return properties.isCircular() ? "circular" : "linear";
        } else {
            Element topology = xmlElement.getChild(elementPrefix + "Seq_topology");
            if (topology == null) {
                return null;
            }
            String value = topology.getAttributeValue("value");
            return value == null ? xmlElement.getChildText(elementPrefix + "Seq_topology") : value;
        }
    }

    public String getAccession() {
        return getAccessionMarked(false);
    }

    // An accession in the override properties is returned as is and never gets the " (modified)"
    // mark. The mark is added only to the XML accession, and only when a custom name is stored.
    public String getAccessionMarked(boolean includeModified) {
        {
            String accession = properties.getProperty(DocumentField.ACCESSION_FIELD.getCode());
            if(accession != null) {
                return accession;
            }
        }
        String accession = getPrimaryAccession();
        if(accession == null) {
            return null;
        }
        if(includeModified && hasCustomName()) {
            accession += " (modified)";
        }
        return accession;

    }

    // Falls back to the accession-version element when there is no primary accession.
    String getPrimaryAccession() {
        String accession = xmlElement.getChildText(elementPrefix + "Seq_primary-accession");
        if (accession == null) {
            accession = xmlElement.getChildText(elementPrefix + "Seq_accession-version");
        }
        return accession;
    }

    // True for any stored name, including names set by markModified or by the truncation prefix.
    public boolean hasCustomName() {
        return properties.getName() != null;
    }

    private static Date parseDate(String dateString) {
        if (dateString == null) {
            return null;
        }
        try {
            synchronized (dateFormat) {
                return dateFormat.parse(dateString);
            }
        } catch (ParseException ignored) {
        }
        return null;
    }

    public List<SequenceAnnotation> getSequenceAnnotations() {
        return properties.getSequenceAnnotations();
    }

    private void updateAnnotations() {
        List<SequenceAnnotation> sequenceAnnotations = new ArrayList<SequenceAnnotation>();
        // The parser receives the sequence length only for circular sequences and -1 otherwise.
        // The result replaces the stored annotation list completely, and any extraAnnotation is
        // placed last.
        FeatureParser featureParser = new FeatureParser(isCircular() ? this.getSequenceLength() : -1, elementPrefix, getAccession());
        addFeatures(featureParser, sequenceAnnotations);
        if (extraAnnotation != null) {
            sequenceAnnotations.add(extraAnnotation);
        }
        properties.setAnnotations(sequenceAnnotations);
    }

    // Adds nothing when there is no feature table. Features that the parser returns as null are
    // skipped.
    public void addFeatures(FeatureParser parser, List<SequenceAnnotation> sequenceAnnotations) {
        Element featureTable = xmlElement.getChild(elementPrefix + "Seq_feature-table");
        if (featureTable != null) {
            List<Element> featureNodes = featureTable.getChildren(elementPrefix + "Feature");
            for (Element elem : featureNodes) {
                addFeature(elem, parser, sequenceAnnotations);
            }
        }
    }

    // Returns null for any code not listed here.
    public Object getFieldValue(String code) {
        if(code.equals("gid")) {
            return getGi();
        }
        if(code.equals(DocumentField.ORGANISM_FIELD.getCode())) {
            return getOrganism();
        }
        if(code.equals(DocumentField.MOLECULE_TYPE_FIELD.getCode())) {
            return getMoleculeType();
        }
        if(code.equals(DocumentField.TAXONOMY_FIELD.getCode())) {
            return getTaxonomy();
        }
        if(code.equals(DocumentField.COMMON_NAME_FIELD.getCode())) {
            return getCommonName();
        }
        if(code.equals(DocumentField.ACCESSION_FIELD.getCode())) {
            return getAccessionMarked(true);
        }
        if(code.equals(PluginDocument.MODIFIED_DATE_FIELD.getCode())) {
            return getModifiedDate();
        }
        // Uses the transl_table of the first CDS whose value parses as an integer and maps to a
        // known code; for example, "11" is looked up with GeneticCode.valueOf(11). Non-numeric
        // values and unknown codes move on to the next CDS. If no CDS qualifies, the universal
        // code is reported.
        if(code.equals(DocumentField.GENETIC_CODE_FIELD.getCode())) {
            for (SequenceAnnotation annotation : getSequenceAnnotations()) {
                    if (annotation.getType().equals("CDS")) {
                        String qualifierValue = annotation.getQualifierValue("transl_table");
                        if (qualifierValue != null && qualifierValue.length() > 0) {
                            GeneticCode geneticCode;
                            try {
                                geneticCode = GeneticCode.valueOf(Integer.parseInt(qualifierValue));
                            } catch (NumberFormatException e) {
                                continue;
                            }
                            if (geneticCode == null) {
                                continue;
                            }
                           return geneticCode.getDescription();
                        }
                    }
            }
            return GeneticCode.UNIVERSAL.getDescription();
        }
        return null;
    }

    // Gives package code the live storage object itself, so changes made through it affect this
    // document directly.
    SequencePropertiesStorage getProperties() {
        return properties;
    }

    public boolean isCircular() {
        if (properties.hasSetCircular()) {
            return properties.isCircular();
        } else {
            return "circular".equals(getTopology());
        }
    }

    public List<DocumentField> getDisplayableFields() {
        return GenBankSequenceDocument.getGenBankDisplayableFields();
    }

    // Only keyword elements are offered as extra searchable text; every other element is excluded.
    public AdditionalSearchContent.Result[] getSearchContent() {
        AdditionalSearchContent.Result contents = AdditionalSearchContent.Utilities.textFromElement(xmlElement, new AdditionalSearchContent.Utilities.FilterElement() {
            public AdditionalSearchContent.Utilities.Filter exclude(org.jdom.Element element) {
                if (element.getName().equals(elementPrefix + "Seq_keyword")) {
                    return AdditionalSearchContent.Utilities.Filter.USE;
                }
                return AdditionalSearchContent.Utilities.Filter.EXCLUDE;
            }
        });
        return new AdditionalSearchContent.Result[]{contents};
    }

    // Field initializers run before constructor bodies regardless of their position in the file,
    // so this is ready when the constructor calls setElement.
    private SequencePropertiesStorage properties = new SequencePropertiesStorage();

    // When the new sequence equals the current one, only the annotations are replaced; otherwise
    // sequence and annotations are stored together. In both cases markModified runs afterwards.
    public void setSequenceAndAnnotations(CharSequence sequence, List<SequenceAnnotation> annotations) {
        if(sequence.equals(getCharSequence())) {
            properties.setAnnotations(annotations);
        }
        else {
            properties.setSequenceAndAnnotations(sequence, annotations);
        }
        markModified();
    }

    public void setAnnotations(List<SequenceAnnotation> annotations) {
        properties.setAnnotations(annotations);
        markModified();
    }

    private void markModified() {

        String prefix = "modified ";
        String suffix = " (modified)";



        // Acts only while no name is stored. For example, "AB123" becomes "AB123 (modified)". A
        // name already starting with "modified " or ending with " (modified)" is stored unchanged.
        // Once stored, hasCustomName is true and later calls do nothing.
        if(properties.getName() == null) {
            String newName = getName();
            if(!newName.startsWith(prefix) && !newName.endsWith(suffix)) {
                newName += suffix;
            }
            properties.setName(newName);
        }
    }

    public void setCircular(boolean circular) {
        properties.setCircular(circular);
        markModified();
    }
}
