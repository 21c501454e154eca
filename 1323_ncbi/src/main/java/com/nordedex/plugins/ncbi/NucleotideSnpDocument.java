/*
 * Turns a SNP record held as a JDOM element into an editable nucleotide sequence document. fromXML
 * handles two element layouts, with and without the Rs_ prefix. Each builds the displayed sequence
 * from three parts: the text before the variant, one IUPAC ambiguity code (or nothing for an
 * insertion/deletion), and the text after it. It also annotates that middle stretch. Later edits
 * and extra properties live in a SequencePropertiesStorage whose sequence and annotations take
 * precedence over the parsed ones once set. toXML writes that storage back into the same element,
 * so a reload restores it.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.SequencePropertiesStorage;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.Namespace;

public class NucleotideSnpDocument implements XMLSerializable.OldVersionCompatible, EditableSequenceDocument, NucleotideSequenceDocument, SequenceTrack.Manager.Provider {

    /**
     * The element last passed to fromXML. toXML changes and returns this same object, so it stays
     * null for a document built with the no-arg constructor until fromXML runs.
     */
    private Element xmlElement;

    private String rsId;

    /**
     * Taken from the create date, or else the update date. fromXML fails when neither yields a
     * date.
     */
    private Date creationDate;

    /**
     * Left null when the flank before, the observed alleles or the flank after is missing;
     * getCharSequence then falls back to an empty sequence.
     */
    private String sequence;

    /**
     * Null in the same cases as sequence. getSequenceAnnotations adds it to a fresh list only
     * while the properties storage holds no annotations.
     */
    private SequenceAnnotation polymorphismAnnotation;

    private static final String OVERRIDE_PROPERTIES_ELEMENT = "GeneiousOverrideProperties";

    /**
     * Holds user edits, the override properties and the snpClass/alleles/snpType/molecule type
     * values that getFieldValue reads back.
     */
    private SequencePropertiesStorage propertiesStorage = new SequencePropertiesStorage();

    public NucleotideSnpDocument(Element documentElement) throws XMLSerializationException {
        fromXML(documentElement);
    }

    /**
     * Wraps the checked XMLSerializationException in a RuntimeException for callers that cannot
     * declare it.
     */
    public static NucleotideSnpDocument fromElementOrThrow(Element documentElement) {
        try {
            return new NucleotideSnpDocument(documentElement);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    public NucleotideSnpDocument() {
    }

    /**
     * Shared by every instance, which is why parseDate locks it: SimpleDateFormat keeps mutable
     * parse state and is not thread-safe.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public void fromXML(Element element) throws XMLSerializationException {
        this.xmlElement = element;

        // Records that have an Rs_sequence child are parsed entirely by fromRsXML. The rest of
        // this method handles the unprefixed layout, where the id and dates come from attributes.
        if(hasRsSequence(element)) {
            fromRsXML(element);
            return;
        }

        Namespace ns = element.getNamespace();

        rsId = element.getAttributeValue("rsId");

        Element sequenceElement = element.getChild("Sequence", ns);
        String alleles = null;
        if(sequenceElement != null) {
            //build the displayed sequence and the variant type
            String seq5 = sequenceElement.getChildText("Seq5", ns);
            if(seq5 != null) {
                seq5 = seq5.toUpperCase();
            }

            alleles = sequenceElement.getChildText("Observed", ns);

            String seq3 = sequenceElement.getChildText("Seq3", ns);
            if(seq3 != null) {
                seq3 = seq3.toUpperCase();
            }

            // Example: Seq5 "acg", Observed "C/T", Seq3 "ttg" gives the sequence "ACGYTTG". Both
            // flanks are upper-cased, but the alleles are matched exactly as given.
            if(seq5 != null && alleles != null && seq3 != null) {
                String polymorphism;
                // Each pair is accepted in either order, but only as an exact string. For example
                // "c/t", "C / T" or a three-way "A/C/G" falls through to the else branch.
                if(alleles.equals("C/T") || alleles.equals("T/C")) {
                    polymorphism = "Y";
                }
                else if(alleles.equals("A/T") || alleles.equals("T/A")) {
                    polymorphism = "W";
                }
                else if(alleles.equals("G/C") || alleles.equals("C/G")) {
                    polymorphism = "S";
                }
                else if(alleles.equals("G/T") || alleles.equals("T/G")) {
                    polymorphism = "K";
                }
                else if(alleles.equals("A/G") || alleles.equals("G/A")) {
                    polymorphism = "R";
                }
                else if(alleles.equals("C/A") || alleles.equals("A/C")) {
                    polymorphism = "M";
                }
                else {
                    // Insertions/deletions get no base at all, any other variation gets N
                    polymorphism = hasDashAllele(alleles) ? "" : "N";
                }
                sequence = seq5 + polymorphism + seq3;

                //the polymorphism itself must be highlighted (annotated)
                polymorphismAnnotation = new SequenceAnnotation(alleles, "Polymorphism");
                // Intervals are 1-based here. With a 3-letter Seq5 and code "Y" this covers 4..4.
                // For an indel the code is empty, giving 4..3, an interval whose end is one less
                // than its start, marking the join between the flanks.
                polymorphismAnnotation.addInterval(new SequenceAnnotationInterval(seq5.length()+1, seq5.length()+polymorphism.length(), SequenceAnnotationInterval.Direction.none));
            }

            // The override child is looked up without the namespace, matching how toXML adds it.
            Element overrides = element.getChild(OVERRIDE_PROPERTIES_ELEMENT);
            if(overrides != null) {
                propertiesStorage.fromXML(overrides);
            }
        }

        Element createElement = element.getChild("Create", ns);
        if(createElement != null) {
            creationDate = parseDate(createElement);
        }

        //fall back to the update date when there is no usable create date
        if(creationDate == null) {
            creationDate = parseDate(element.getChild("Update", ns));
        }

        if(creationDate == null) {
            throw new AssertionError(rsId + " had no date");
        }

        // Stored under the same codes that getDisplayableFields declares, so getFieldValue returns
        // these values for the displayed columns. A null value is passed on to the storage as is.
        setProperty("snpClass", element.getAttributeValue("snpClass"));
        setProperty("alleles", alleles);
        setProperty("snpType", element.getAttributeValue("snpType"));
        setProperty(DocumentField.MOLECULE_TYPE_FIELD.getCode(), element.getAttributeValue("molType"));
    }

    private static boolean hasRsSequence(Element element) {
        return element.getChild("Rs_sequence", element.getNamespace()) != null;
    }

    /**
     * Builds the sequence and annotation just as fromXML does. The dates, however, come from the
     * text of child elements rather than from a date attribute, and the id is read from Rs_rsId at
     * the end.
     */
    private void fromRsXML(Element element) throws XMLSerializationException {
        Namespace ns = element.getNamespace();

        Element sequenceElement = element.getChild("Rs_sequence", ns);
        if(sequenceElement != null) {
            //build the displayed sequence and the variant type
            String seq5 = sequenceElement.getChildText("Rs_sequence_seq5", ns);
            if(seq5 != null) {
                seq5 = seq5.toUpperCase();
            }

            String alleles = sequenceElement.getChildText("Rs_sequence_observed", ns);

            String seq3 = sequenceElement.getChildText("Rs_sequence_seq3", ns);
            if(seq3 != null) {
                seq3 = seq3.toUpperCase();
            }

            if(seq5 != null && alleles != null && seq3 != null) {
                String polymorphism;
                if(alleles.equals("C/T") || alleles.equals("T/C")) {
                    polymorphism = "Y";
                }
                else if(alleles.equals("A/T") || alleles.equals("T/A")) {
                    polymorphism = "W";
                }
                else if(alleles.equals("G/C") || alleles.equals("C/G")) {
                    polymorphism = "S";
                }
                else if(alleles.equals("G/T") || alleles.equals("T/G")) {
                    polymorphism = "K";
                }
                else if(alleles.equals("A/G") || alleles.equals("G/A")) {
                    polymorphism = "R";
                }
                else if(alleles.equals("C/A") || alleles.equals("A/C")) {
                    polymorphism = "M";
                }
                else {
                    // Insertions/deletions get no base at all, any other variation gets N
                    polymorphism = hasDashAllele(alleles) ? "" : "N";
                }
                sequence = seq5 + polymorphism + seq3;

                //the polymorphism itself must be highlighted (annotated)
                polymorphismAnnotation = new SequenceAnnotation(alleles, "Polymorphism");
                polymorphismAnnotation.addInterval(new SequenceAnnotationInterval(seq5.length()+1, seq5.length()+polymorphism.length(), SequenceAnnotationInterval.Direction.none));
            }

            Element overrides = element.getChild(OVERRIDE_PROPERTIES_ELEMENT);
            if(overrides != null) {
                propertiesStorage.fromXML(overrides);
            }
        }

        Element createElement = element.getChild("Rs_create", ns);
        if(createElement != null) {
            String dateString = createElement.getChildText("Rs_create_date", ns);
            if(dateString != null) {
                // Uses a new local format, so no locking is needed here. An unparseable date
                // leaves creationDate null and moves on to the update date.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    this.creationDate = format.parse(dateString);
                }
                catch (ParseException e) {
                    //do nothing
                }
            }
        }

        if(creationDate == null) {
            Element updateElement = element.getChild("Rs_update", ns);
            if(updateElement != null) {
                String dateString = updateElement.getChildText("Rs_update_date", ns);
                if(dateString != null) {
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        this.creationDate = format.parse(dateString);
                    }
                    catch (ParseException e) {
                        //do nothing
                    }
                }
            }
        }

        if(creationDate == null) {
            // The id is read directly here because rsId is not assigned until after this check.
            throw new AssertionError(element.getChildText("Rs_rsId", ns)+" had no date");
        }

        rsId = element.getChildText("Rs_rsId", ns);
    }

    /**
     * Any failure (absent element, absent or empty date attribute, parse exception) yields null
     * rather than throwing, so the caller can fall back to another date.
     */
    private static Date parseDate(Element element) {
        if(element == null) {
            return null;
        }
        String dateString = element.getAttributeValue("date");
        if(dateString == null || "".equals(dateString)) return null;
        try {
            synchronized(dateFormat) {
                return dateFormat.parse(dateString);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Splits on "/" and looks for an allele that is exactly "-". For example "A/-" gives true;
     * "A/--" and "A/G" give false.
     */
    private boolean hasDashAllele(String alleles) {
        String[] alleleStrings = alleles.split("/");

        for (String allele : alleleStrings) {
            if (allele.equals("-")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each property passes straight into the storage, which toXML serializes into the override
     * element.
     */
    public void setProperty(String key, String value) {
        this.propertiesStorage.setProperty(key, value);
    }

    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType type) {
        // Reports whichever is higher: Version6_0 or the version the properties storage needs.
        return Geneious.MajorVersion.max(Geneious.MajorVersion.Version6_0, propertiesStorage.getVersionSupport(type));
    }

    /**
     * Replaces any earlier override child with a fresh serialization of propertiesStorage, so
     * repeated calls never accumulate copies. Returns null when fromXML has never run.
     */
    public Element toXML(Geneious.MajorVersion version, ProgressListener progressListener) {
        if(xmlElement == null) {
            return null;
        }
        if(xmlElement.getChild(OVERRIDE_PROPERTIES_ELEMENT) != null) {
            xmlElement.removeChild(OVERRIDE_PROPERTIES_ELEMENT);
        }
        Element overrides = propertiesStorage.toXML(version, progressListener).setName(OVERRIDE_PROPERTIES_ELEMENT);
        xmlElement.addContent(overrides);
        return xmlElement;

    }

    public String getName() {
        // rsId stays null when the record carried no id.
        return rsId != null ? rsId : "Untitled";
    }

    /**
     * Builds a new list on each call. The field codes match the keys stored by fromXML, so
     * getFieldValue resolves them.
     */
    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> ret = new ArrayList<DocumentField>();

        ret.add(DocumentField.MOLECULE_TYPE_FIELD);

        ret.add(DocumentField.createStringField("Alleles", "List of alleles observed in this SNP", ALLELES_FIELD));

        ret.add(DocumentField.createStringField("SNP Class", "One of: snp, in-del, heterozygous, microsatellite, named-locus, no-variation, mixed or multinucleotide-polymorphism", SNP_CLASS_FIELD));

        ret.add(DocumentField.createStringField("SNP Type", "One of: notwithdrawn, artifact, gene-duplication, duplicate-submission, notspecified, ambiguous-location or low-map-quality", SNP_TYPE_FIELD));

        return ret;
    }

    private static final String ALLELES_FIELD = "alleles";
    private static final String SNP_CLASS_FIELD = "snpClass";
    private static final String SNP_TYPE_FIELD = "snpType";

    public final String getSequenceString() {
        return getCharSequence().toString();
    }

    /**
     * An edited sequence held in the storage wins. Otherwise the parsed sequence is used, or an
     * empty one when parsing could not build it.
     */
    public SequenceCharSequence getCharSequence() {
        SequenceCharSequence charSequence = propertiesStorage.getCharSequence();
        if(charSequence == null) {
            charSequence = SequenceCharSequence.valueOf(sequence != null ? sequence : "");
        }
        return charSequence;
    }

    public final int getSequenceLength() {
        return getCharSequence().length();
    }

    /**
     * Once setAnnotations or setSequenceAndAnnotations has stored a list, that list replaces the
     * parsed polymorphism annotation entirely.
     */
    public List<SequenceAnnotation> getSequenceAnnotations() {
        if (propertiesStorage.getSequenceAnnotations()!= null){
            return propertiesStorage.getSequenceAnnotations();
        }
        List<SequenceAnnotation> ret = new NullIgnoringList<SequenceAnnotation>();
        ret.add(polymorphismAnnotation);
        return ret;
    }

    public Object getFieldValue(String name) {
        // The modified flag is stored as text. Boolean.parseBoolean turns a missing value (null)
        // into false, which isModified relies on for documents that were never edited.
        if(name.equals(GenBankSequenceDocument.MODIFIED_FIELD.getCode())) {
            return Boolean.parseBoolean(propertiesStorage.getProperty(name));
        }
        return propertiesStorage.getProperty(name);
    }

    public URN getURN() {
        return new URN("sequence", "snp", rsId);
    }

    public Date getCreationDate() {
        // Returns the epoch instead of null for a document that has not been loaded.
        return creationDate == null ? new Date(0) : creationDate;
    }

    public String getDescription() {
        return null;
    }

    /**
     * When there is an id, the HTML adds a warning banner if the document has been edited, then a
     * link to the NCBI report for that id. The standard sequence fragment follows in every case.
     */
    public String toHTML() {
        String result = "";
        if (rsId != null){
            if (isModified()){
                result += "<p><img src='"+IconUtilities.createIconUrl(StandardIcons.warning.getIcons().getIcon16())+"'/>&nbsp;" +
                        "<i>This is a <b>modified version</b> of "+rsId+"</i></p><br>";
            }
            result += "<h3><a href=\"http://www.ncbi.nlm.nih.gov/SNP/snp_ref.cgi?rs="+rsId+"\">View full report on NCBI website (opens browser)</a></h3>";
        }
        return result + SequenceUtilities.toHTMLFragment(this, null);
    }
    /**
     * Marks the document modified before storing, so the flag is set even if the storage call
     * throws.
     */
    public void setSequenceAndAnnotations(CharSequence sequence, List<SequenceAnnotation> annotations) {
        markModified();
        propertiesStorage.setSequenceAndAnnotations(sequence, annotations);
    }

    public void setAnnotations(List<SequenceAnnotation> annotations) {
        markModified();
        propertiesStorage.setAnnotations(annotations);
    }

    protected void markModified() {
        setProperty(GenBankSequenceDocument.MODIFIED_FIELD.getCode(), "true");
    }

    private boolean isModified() {
        // Safe to unbox because getFieldValue always returns a Boolean for the modified field
        // code.
        return (Boolean)getFieldValue(GenBankSequenceDocument.MODIFIED_FIELD.getCode());
    }

    public boolean isCircular() {
        return propertiesStorage.isCircular();
    }

    public void setCircular(boolean circular) {
        propertiesStorage.setCircular(circular);
    }

    public SequenceTrack.Manager getTrackManager(final boolean makeEditable) {
        return propertiesStorage.getTrackManager(makeEditable);
    }

}
