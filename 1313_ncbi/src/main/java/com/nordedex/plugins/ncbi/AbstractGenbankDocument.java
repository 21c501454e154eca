/*
 * Presents a GenBank or INSD XML sequence record as an editable sequence document. Record fields
 * are read from a private copy of the record element, using child names built from the database
 * prefix ("GB" or "INSD"), then "Seq", then a suffix such as "_locus". Edits to the name,
 * sequence, annotations, circularity or tracks go into a SequencePropertiesStorage, whose values
 * take precedence over the record's own values in the getters. toXML writes those overrides and
 * any extra annotation into a copy of the record, and fromXML reads them back. Annotations are
 * rebuilt from the record's feature table and the extra annotation, which requires initFromElement
 * to have set the element and prefix first.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.fileimportexport.genbank.GenBankFeatureConverter;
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

/**
 * Base class for sequence documents backed by a GenBank XML record.
 */
public abstract class AbstractGenbankDocument  implements AdditionalSearchContent, Renamable, XMLSerializable.OldVersionCompatible,
       EditableSequenceDocument, SequenceDocument, SequenceTrack.Manager.Provider
{

    /**
     * Part of the element names of sequence record fields, following the database prefix.
     */
    public static final String SEQ_PREFIX = "Seq";
    /**
     * Element name used by GenBank to encode the references to a sequence
     */
    public static final String REFERENCE_TAG = "Reference";
    /**
     * Element name under reference to hold author sub-elements
     */
    public static final String AUTHOR_TAG = "Author";
    /**
     * Element name used by GenBank to encode a sequence feature
     */
    public static final String FEATURE_TAG = "Feature";

    /**
     * Element name used by GenBank to define an interval for an annotation
     */
    public static final String INTERVAL_TAG = "Interval";

    /**
     * Prefix for records whose root element is named "GBSeq", giving child names such as
     * "GBSeq_locus"; detectDatabasePrefix chooses INSD_DATABASE for any other root name.
     */
    public static final String GB_DATABASE = "GB";
    public static final String INSD_DATABASE = "INSD";

    /**
     * The format dates from GenBank are in.
     */
    public static final String DATE_FORMAT_PATTERN = "dd-MMM-yyyy";

    /**
     * Child element name under which toXML serializes extraAnnotation and from which fromXML
     * restores it.
     */
    public static final String EXTRA_ANNOTATION_ELEMENT = "extraAnnotation";

    /**
     * Field code that getFieldValue answers with getGi.
     */
    private static final String GID_FIELD = "gid";
    /**
     * Property key in the storage: markModified sets it to "true", and isModified parses it.
     */
    private static final String MODIFIED_PROPERTY = "hasBeenModified";

    /**
     * SimpleDateFormat is not thread-safe, so parseDate synchronizes on this shared instance.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(DATE_FORMAT_PATTERN);

    /**
     * Checked by resolveName after a stored name and before the name chosen through NameField.
     */
    private String customName = null;

    /**
     * Additional annotation added after the record's features; its first interval also becomes part of the URN.
     */
    protected SequenceAnnotation extraAnnotation;

    /**
     * Written into the XML as a "summaryId" child by toXML and read back by fromXML; it is null
     * when that child is absent.
     */
    private String summaryId;

    public String getDatabasePrefix() {
        return databasePrefix;
    }

    /**
     * Set only by initFromElement. Every record getter concatenates it into element names, so it
     * must be set before any of them is called.
     */
    protected String databasePrefix;

    /**
     * initFromElement renames the document "Truncated <name>" when the sequence length equals this
     * value.
     */
    private int truncatedLength = 0;

    /**
     * The XML element of the record this document is built from.
     */
    protected volatile Element gbseqElement;

    /**
     * Leaves gbseqElement and databasePrefix unset, so fromXML must run before any getter.
     */
    public AbstractGenbankDocument(){}

    /**
     * @param gbseq root element of the record's XML, may be null
     * @param truncatedLength a sequence of this length is named as truncated
     */
    public AbstractGenbankDocument(Element gbseq, int truncatedLength) {
        // Assigned before initFromElement, because initFromElement compares the sequence length
        // against it.
        this.truncatedLength = truncatedLength;
        if(gbseq != null) {
            // This order is required: refreshAnnotations reads the feature table and the prefix,
            // which initFromElement sets.
            initFromElement(gbseq);
            refreshAnnotations();
        }
    }

    /**
     * Returns seq unchanged unless the molecule type contains "RNA" in any case. An RNA sequence
     * is converted and stored in properties, so later getCharSequence calls return the stored
     * sequence and do not reread the XML.
     */
    private String toRnaIfNeeded(String seq) {
        if(getMoleculeType().toUpperCase().contains("RNA")) {
            CharSequence rna = SequenceUtilities.asRna(seq);
            properties.setSequenceAndAnnotations(rna, getSequenceAnnotations());
            return rna.toString();
        }

        return seq;
    }

    @Override
    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    /**
     * Starts at Version6_0 and raises the result to whatever the storage needs, and to the
     * annotation type's requirement when an extra annotation exists.
     */
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionType) {
        Geneious.MajorVersion version = Geneious.MajorVersion.Version6_0;
        if(properties != null) {
            version = Geneious.MajorVersion.max(version, properties.getVersionSupport(versionType));
        }
        if(extraAnnotation != null) {
            version = Geneious.MajorVersion.max(version, SequenceAnnotation.getVersionSupportStatic(versionType));
        }

        return version;
    }

    /**
     * Works on a clone. Old override and extra-annotation children are removed first so that
     * repeated calls do not stack duplicates, then fresh ones are appended. The result replaces
     * gbseqElement, so the returned element is the document's live record.
     */
    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        Element gbseq = (Element)gbseqElement.clone();
        gbseq.removeChild(OVERRIDE_PROPERTIES_ELEMENT);
        gbseq.removeChild(EXTRA_ANNOTATION_ELEMENT);
        // Renames the storage's XML so that fromXML can find it with
        // getChild(OVERRIDE_PROPERTIES_ELEMENT).
        Element overrides = properties.toXML(majorVersion, ProgressListener.EMPTY).setName(OVERRIDE_PROPERTIES_ELEMENT);
        if(overrides != null) {
            gbseq.addContent(overrides);
        }
        if(extraAnnotation != null) {
            gbseq.addContent(
                XMLSerializer.classToXML(majorVersion, EXTRA_ANNOTATION_ELEMENT, extraAnnotation, ProgressListener.EMPTY));
        }
        // A summaryId already present in the record is kept, and the field's value is not written
        // over it.
        if(summaryId != null && gbseq.getChildText("summaryId") == null) {
            Utils.addTextChild(gbseq, "summaryId", summaryId);
        }
        gbseqElement = gbseq;
        return gbseq;
    }

    /**
     * Takes the same path as construction, then restores the stored overrides. When no annotations
     * were stored, the annotations are regenerated from the feature table. If the extra annotation
     * fails to deserialize, the stack trace is printed and extraAnnotation keeps its previous
     * value.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        initFromElement(element);
        properties.fromXML(element.getChild(OVERRIDE_PROPERTIES_ELEMENT));
        if(properties.getSequenceAnnotations() == null) {  //only bother generating these annotations if the annotations haven't been overridden.
            Element extraAnnotationElement = element.getChild(EXTRA_ANNOTATION_ELEMENT);
            if(extraAnnotationElement != null) {
                try {
                    extraAnnotation = XMLSerializer.classFromXML(extraAnnotationElement, SequenceAnnotation.class);
                } catch (XMLSerializationException e) {
                    e.printStackTrace();
                }
            }
            refreshAnnotations();
        }
        summaryId = element.getChildText("summaryId");
    }

    /**
     * Only a root named exactly "GBSeq" maps to "GB"; any other name, including a misspelled one,
     * maps to "INSD".
     */
    private static String detectDatabasePrefix(Element element) {
        return "GBSeq".equals(element.getName()) ? GB_DATABASE : INSD_DATABASE;
    }

    /**
     * Clones the element so that later changes to the caller's element do not reach this document.
     * The length check calls loadSequence, which may already store an RNA or placeholder sequence
     * in properties.
     */
    private void initFromElement(Element element) {
        databasePrefix = detectDatabasePrefix(element);
        gbseqElement = (Element)element.clone();

        if(getSequenceLength() == truncatedLength) {
            properties.setName("Truncated " + getName());
        }
    }

    /**
     * Features the converter turns into null are skipped silently.
     */
    private void addAnnotation(Element feature, GenBankFeatureConverter converter, List<SequenceAnnotation> annotations) {
        SequenceAnnotation annotation = converter.toAnnotation(feature);
        if(annotation != null) {
            annotations.add(annotation);
        }
    }

    /**
     * Uses the GI and falls back to the accession when there is no GI. With an extra annotation,
     * the ends of its first interval are appended: GI "12345" with an interval from 10 to 20 gives
     * "12345-10-20".
     */
    @Override
    public URN getURN() {
        String identifier = getGi();
        if(identifier.isEmpty()) {
            identifier = getAccession();
        }
        if(extraAnnotation != null) {
            // Expects the extra annotation to have at least one interval; get(0) throws on an
            // empty list.
            SequenceAnnotationInterval interval = extraAnnotation.getIntervals().get(0);
            identifier += "-" + interval.getFrom() + "-" + interval.getTo();
        }

        return new URN("sequence", "genbank", identifier);
    }

    @Override
    public Date getCreationDate() {
        // Reads "<prefix>Seq_create-date". The result is null when the child is missing or does
        // not parse with DATE_FORMAT_PATTERN.
        return parseDate(gbseqElement.getChildText(databasePrefix + SEQ_PREFIX + "_"+"create-date"));
    }

    public Date getUpdateDate() {
        return parseDate(gbseqElement.getChildText(databasePrefix + SEQ_PREFIX + "_"+"update-date"));
    }

    /**
     * The stored name takes precedence over every other source in resolveName and is persisted by
     * toXML. It does not call markModified.
     */
    public void setName(String name) { properties.setName(name); }


    @Override
    public String getName() {
        return resolveName();
    }

    /**
     * Tries, in order: the stored name, customName, then the field chosen by the NameField
     * preference. The locus is used whenever that result is null or empty, and the locus itself
     * may be null. With the organismAccession preference, organism "Homo sapiens" and accession
     * "X1" give "Homo sapiens - X1".
     */
    private String resolveName() {
        String name = properties.getName();
        if(name != null) {
            return name;
        }
        if(customName != null) {
            return customName;
        }
        switch(NameField.getNameField()) {
            case accession:
                name = getAccession();
                // An empty accession falls back to the GI, which is "" when absent, so the locus
                // fallback below can still apply.
                if(name == null || name.equals("")) {
                    name = getGi();
                }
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
                // If either part is missing, the name is left null so that the locus is used.
                if(getOrganism() == null || getAccession() == null) {
                    name = null;
                }
                else{
                    name = getOrganism()+" - "+getAccession();
                }
                break;
        }
        if(name==null || name.equals("")) {
            name = getLocus();
        }
        return name;
    }

    private String getLocus() {
        return gbseqElement.getChildText(databasePrefix + SEQ_PREFIX + "_locus");
    }

    @Override
    public String getDescription() {
        return gbseqElement.getChildText(databasePrefix + SEQ_PREFIX + "_"+"definition");
    }

    @Override
    public final SequenceCharSequence getCharSequence() {
        // A stored sequence wins: one that was edited, converted to RNA, or filled with
        // placeholders. A plain DNA sequence is not stored, so it is reread from the XML on every
        // call.
        if(properties.getCharSequence() != null) {
            return properties.getCharSequence();
        }
        return SequenceCharSequence.valueOf(loadSequence());
    }

    @Override
    public int getSequenceLength() {
        return getCharSequence().length();
    }

    /**
     * Uses the sequence text when present. Without it, uses the declared length: length "5" gives
     * "?????", which is stored. A missing or non-numeric length gives "", which is not stored.
     */
    protected CharSequence loadSequence() {
        String sequence = gbseqElement.getChildText(databasePrefix + SEQ_PREFIX + "_"+"sequence");
        if(sequence != null) {
            return toRnaIfNeeded(sequence);
        }
        String length = gbseqElement.getChildText(databasePrefix + SEQ_PREFIX + "_"+"length");
        if(length == null) {
            return "";
        }
        int l;
        try {
            l = Integer.parseInt(length);
        } catch (NumberFormatException e) {
            return "";
        }
        CharSequence unknownNucleotideSeq = CharSequenceUtilities.repeatedCharSequence("?", l);
        properties.setSequenceAndAnnotations(unknownNucleotideSeq, getSequenceAnnotations());
        return unknownNucleotideSeq;
    }

    @Override
    public String getSequenceString() {
        return getCharSequence().toString();
    }

    /**
     * @return the normalized text of each of the record's other sequence ids, used by {@link #getGi}
     */
    public List<String> getOtherSeqIds() {
        Element otherSeqIds = gbseqElement.getChild(databasePrefix + SEQ_PREFIX +"_other-seqids");
        List<String> ids = new ArrayList<String>();
        if(otherSeqIds == null) {
            return ids;
        }
        List<Element> seqIds = otherSeqIds.getChildren(databasePrefix + SEQ_PREFIX +"id");
        for(Element element : seqIds) {
            ids.add(element.getTextNormalize());
        }
        return ids;
    }

    /**
     * Returns the text after the first "|" of the first id starting with "GI|" in any case, so
     * "gi|12345" gives "12345". It never returns null; the result is "" when there is no GI id.
     */
    public String getGi() {
        List<String> otherSeqIds = getOtherSeqIds();
        for (String otherSeqId : otherSeqIds) {
            if (otherSeqId.toUpperCase().startsWith("GI|")) {//"GI|12345"
                return otherSeqId.substring(otherSeqId.indexOf("|") + 1);
            }
        }
        return "";
    }

    public String getSource() {
        return gbseqElement.getChildText(databasePrefix + SEQ_PREFIX + "_"+"source");
    }

    /**
     * Takes the text inside the first pair of parentheses in the source, so "Mus musculus (house
     * mouse)" gives "house mouse". Without parentheses, the whole source is returned, or null when
     * it equals the organism.
     */
    private String getCommonName() {
        String source = getSource();
        if(source == null) {
            return null;
        }
        int openParentheses = source.indexOf("(");//the species common name appears sometimes in parentheses to the right of the organism string
        // When there is no "(", the search starts at index 0, but the check below still fails
        // because openParentheses is -1.
        int closeParentheses = source.indexOf(")",openParentheses+1);
        if(openParentheses!=-1 && closeParentheses!=-1) {
            return source.substring(openParentheses+1,closeParentheses);
        }
        if(source.equals(getOrganism())) {
            return null;
        }
        return source;
    }

    public String getOrganism() {
        return gbseqElement.getChildText(databasePrefix + SEQ_PREFIX + "_"+"organism");
    }

    protected String getTaxonomy() {
        return gbseqElement.getChildText(databasePrefix + SEQ_PREFIX + "_"+"taxonomy");
    }

    public String getMoleculeType() {
        return GenBankSequenceDocument.moleculeTypeFromElement(gbseqElement.getChild(databasePrefix + SEQ_PREFIX + "_"+"moltype"));
    }

    /**
     * A circularity flag in the storage yields "circular" or "linear". Otherwise the record's
     * topology element supplies its "value" attribute, or its text when that attribute is absent.
     * The result is null when the element is missing.
     */
    public String getTopology() {
        if(properties.hasSetCircular()) {
            return properties.isCircular() ? "circular" : "linear";
        }
        Element topology = gbseqElement.getChild(databasePrefix + SEQ_PREFIX + "_"+"topology");
        if(topology == null) {
            return null;
        }
        String attributeValue = topology.getAttributeValue("value");
        return attributeValue == null ? gbseqElement.getChildText(databasePrefix + SEQ_PREFIX + "_"+"topology") : attributeValue;
    }


    /**
     * An accession stored in properties overrides the record's value.
     */
    public String getAccession() {
        String accession = properties.getProperty(DocumentField.ACCESSION_FIELD.getCode());
        if (accession != null) {
            return accession;
        }
        return getPrimaryAccession();
    }

    /**
     * Reads only the record and ignores any stored override; "accession-version" is used when
     * "primary-accession" is absent.
     */
    String getPrimaryAccession() {
        String accession = gbseqElement.getChildText(databasePrefix + SEQ_PREFIX + "_"+"primary-accession");
        if (accession == null) {
            accession = gbseqElement.getChildText(databasePrefix + SEQ_PREFIX + "_"+"accession-version");
        }
        return accession;
    }

    /**
     * False unless the stored flag parses as true.
     */
    public boolean isModified() {
        String modified = properties.getProperty(MODIFIED_PROPERTY);
        if(modified != null) {
            return Boolean.parseBoolean(modified);
        }
        return false;
    }

    /**
     * Returns null for a null string or one that fails to parse.
     */
    private static Date parseDate(String date) {
        if(date==null) {
            return null;
        }
        try {
            synchronized (DATE_FORMAT) {
                return DATE_FORMAT.parse(date);
            }
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public List<SequenceAnnotation> getSequenceAnnotations() {
        return properties.getSequenceAnnotations();
    }

    /**
     * Replaces the stored annotations with the converted features followed by the extra
     * annotation. The converter receives the sequence length only for circular sequences, and -1
     * otherwise. This writes to properties directly, so it does not mark the document modified.
     */
    private void refreshAnnotations() {
        List<SequenceAnnotation> annotationsList = new ArrayList<SequenceAnnotation>();
        GenBankFeatureConverter gb_annot = new GenBankFeatureConverter(isCircular() ? getSequenceLength() : -1, databasePrefix, getAccession());
        addFeatureAnnotations(gb_annot, annotationsList);
        if(extraAnnotation != null) {
            annotationsList.add(extraAnnotation);
        }
        properties.setAnnotations(annotationsList);

    }

    /**
     * Appends one annotation for each "<prefix>Feature" child of the feature table, for example
     * "GBFeature". It does nothing when the table is missing, and the converter supplied by the
     * caller decides what each feature becomes.
     */
    public void addFeatureAnnotations(GenBankFeatureConverter converter, List<SequenceAnnotation> annotations) {
        Element features = gbseqElement.getChild(databasePrefix + SEQ_PREFIX + "_"+"feature-table");
        if(features != null) {
            for(Element feature : (List<Element>)features.getChildren(databasePrefix + FEATURE_TAG))
                addAnnotation(feature, converter, annotations);
        }        
    }

    @Override
    public Object getFieldValue(String fieldCodeName) {
        if(fieldCodeName.equals(GID_FIELD)) {
            return getGi();
        }
        if(fieldCodeName.equals(DocumentField.ORGANISM_FIELD.getCode())) {
            return getOrganism();
        }
        if(fieldCodeName.equals(DocumentField.MOLECULE_TYPE_FIELD.getCode())) {
            return getMoleculeType();
        }
        if(fieldCodeName.equals(DocumentField.TAXONOMY_FIELD.getCode())) {
            return getTaxonomy();
        }
        if(fieldCodeName.equals(DocumentField.COMMON_NAME_FIELD.getCode())) {
            return getCommonName();
        }
        if(fieldCodeName.equals(DocumentField.ACCESSION_FIELD.getCode())) {
            return getAccession();
        }
        if(fieldCodeName.equals(PluginDocument.MODIFIED_DATE_FIELD.getCode())) {
            return getUpdateDate();
        }
        if(fieldCodeName.equals(DocumentField.GENETIC_CODE_FIELD.getCode())) {
            for(SequenceAnnotation annotation : getSequenceAnnotations()) {
                if(annotation.getType().equals("CDS")) {
                    String table = annotation.getQualifierValue("transl_table");
                    if(table!=null && table.length()>0) {
                        try{
                            GeneticCode code = GeneticCode.valueOf(Integer.parseInt(table));
                            if(code == null) {
                                continue;
                            }
                            return code.getDescription();
                        }catch(NumberFormatException e) {
                            //ignore, it just means this suggested genetic code was invalid
                        }
                    }
                }
            }
            return GeneticCode.UNIVERSAL.getDescription();
        }
        return null;
    }

    SequencePropertiesStorage getPropertiesStorage() {
        return properties;
    }

    @Override
    public boolean isCircular() {
        if(properties.hasSetCircular()) {
            return properties.isCircular();
        }
        return "circular".equals(getTopology());
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        return GenBankSequenceDocument.getDefaultDisplayableFields();
    }

    /**
     * Passes a filter that marks "<prefix>Seq_keyword" elements USE and every other element
     * EXCLUDE.
     */
    public Result[] getSearchContent() {
        Result result = Utilities.textFromElement(gbseqElement,
                new Utilities.FilterElement() {
                    public Utilities.Filter exclude(Element element) {
                        if(element.getName().equals(databasePrefix + SEQ_PREFIX + "_"+"keyword")) {
                            return Utilities.Filter.USE;
                        }
                        return Utilities.Filter.EXCLUDE;
                    }
                });
        return new Result[]{result};
    }

    /**
     * Holds every user override. Being initialized at its declaration, it exists before the
     * constructor body calls initFromElement.
     */
    private SequencePropertiesStorage properties = new SequencePropertiesStorage();

    public static final String OVERRIDE_PROPERTIES_ELEMENT = "GeneiousOverrideProperties";

    /**
     * When the new sequence equals the current one, only the annotations are replaced, and the
     * sequence is not stored again. Either way, the document is marked modified.
     */
    public void setSequenceAndAnnotations(CharSequence sequence, List<SequenceAnnotation> annotations) {
        if(sequence.equals(getCharSequence())) {
            properties.setAnnotations(annotations);
        }
        else{
            properties.setSequenceAndAnnotations(sequence, annotations);
        }
        markModified();
    }

    @Override
    public void setAnnotations(List<SequenceAnnotation> annotations) {
        properties.setAnnotations(annotations);
        markModified();
    }

    private void markModified() {
        properties.setProperty(MODIFIED_PROPERTY, "true");
    }

    public void setCircular(boolean isCircular) {
        properties.setCircular(isCircular);
        markModified();
    }

    /**
     * Asking for a manager that must not be null marks the document modified; a call that accepts
     * null leaves the flag alone.
     */
    public SequenceTrack.Manager getTrackManager(boolean mayReturnNullIfNoTracks) {
        if(!mayReturnNullIfNoTracks) {
            markModified();
        }
        return properties.getTrackManager(mayReturnNullIfNoTracks);
    }
}
