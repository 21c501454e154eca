/*
 * Turns one dbSNP "Rs" XML record into a short nucleotide sequence: the upper-cased 5' flank, one
 * IUPAC code for the observed alleles, then the 3' flank, with a "Polymorphism" annotation over
 * the code. fromXML reads two record layouts, told apart by an "Rs_sequence" child. It takes the
 * creation date, or the update date if that is missing. Edits to sequence, annotations,
 * circularity and fields go into a SequencePropertiesStorage that getters check first; toXML
 * writes it back into the held source element.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.SequencePropertiesStorage;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.Namespace;

public class NucleotideSnpDocument implements EditableSequenceDocument, NucleotideSequenceDocument {

    /**
     * The record element is kept and returned by toXML, so saved XML is the record plus the
     * override child.
     */
    private Element source;
    private String refseqId;
    private Date created;
    private String residues;
    private SequenceAnnotation annotation;
    private static final String KEY_OVERRIDE_PROPERTIES = "GeneiousOverrideProperties";

    /**
     * Values parsed from the record; getFieldValue prefers overrideProperties over these.
     */
    private Map<String, Object> fields = new HashMap<String, Object>();
    private SequencePropertiesStorage overrideProperties = new SequencePropertiesStorage();

    /**
     * A record with neither date throws AssertionError, not XMLSerializationException.
     */
    public NucleotideSnpDocument(Element source) throws XMLSerializationException {
        fromXML(source);
    }

    public static NucleotideSnpDocument createFromNcbiXml(Element ncbiDocument) {
        try {
            return new NucleotideSnpDocument(ncbiDocument);
        } catch (XMLSerializationException e) {
            // The checked exception is wrapped so callers need not handle it. AssertionError for a
            // missing date passes through unwrapped.
            throw new RuntimeException(e);
        }
    }

    public NucleotideSnpDocument() {

    }

    /**
     * SimpleDateFormat is not thread-safe, so getDate locks on this shared instance while parsing.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");


    public void fromXML(Element source) throws XMLSerializationException {
        this.source = source;
        // Old-layout records return early, so molecule type, alleles, class and type fields are
        // not set for them.
        if(isOldVersion(source)) {
            fromXmlOldVersion(source);
            return;
        }
        // Child lookups use the record's own namespace, as the record's children are expected to
        // share it.
        Namespace realNameSpace =  source.getNamespace();
        refseqId = source.getAttributeValue("rsId");

        String alleles = null;
        Element seq = source.getChild("Sequence", realNameSpace);
        if (seq != null) {
            String prefix = seq.getChildText("Seq5", realNameSpace);
            if (prefix != null) {
                prefix = prefix.toUpperCase();
            }
            alleles = seq.getChildText("Observed", realNameSpace);
            String postfix = seq.getChildText("Seq3", realNameSpace);
            if (postfix != null) {
                postfix = postfix.toUpperCase();
            }
            // If any of the three parts is absent, residues and annotation stay unset and
            // getCharSequence falls back to an empty sequence.
            if (prefix != null && alleles != null && postfix != null) {
                String code;
                // Each two-allele pair maps to its IUPAC code in either order. Anything else, such
                // as three alleles like "A/C/T", becomes "N" unless one allele is "-".
                if (alleles.equals("C/T") || alleles.equals("T/C")) {
                    code = "Y";
                } else if (alleles.equals("A/T") || alleles.equals("T/A")) {
                    code = "W";
                } else if (alleles.equals("G/C") || alleles.equals("C/G")) {
                    code = "S";
                } else if (alleles.equals("G/T") || alleles.equals("T/G")) {
                    code = "K";
                } else if (alleles.equals("A/G") || alleles.equals("G/A")) {
                    code = "R";
                } else if (alleles.equals("C/A") || alleles.equals("A/C")) {
                    code = "M";
                } else {
                    if (oneIsGap(alleles)) {
                        // a gap allele takes up no residue
                        code = "";
                    } else {
                        code = "N";
                    }
                }
                // Prefix "ACG", alleles "C/T" and postfix "TTA" give "ACGYTTA".
                residues = prefix + code + postfix;
                annotation = new SequenceAnnotation(alleles, "Polymorphism");
                // Positions are 1-based. With a 3-base prefix and a one-letter code, the interval
                // is 4 to 4; with the empty gap code it is 4 to 3.
                annotation.addInterval(new SequenceAnnotationInterval(prefix.length() + 1, prefix.length() + code.length(), SequenceAnnotationInterval.Direction.none));
            }
            // Restores edits saved by toXML, looked up without a namespace. This happens only when
            // a Sequence child exists.
            Element overrideProperties = source.getChild(KEY_OVERRIDE_PROPERTIES);
            if (overrideProperties != null) {
                this.overrideProperties.fromXML(overrideProperties);
            }
        }

        // Tries the Create date first, then Update; getDate returns null for a missing element, so
        // both lookups are safe to chain.
        Element create = source.getChild("Create", realNameSpace);
        if (create != null) {
            created = getDate(create);
        }
        if (created == null) {
            Element update = source.getChild("Update", realNameSpace);
            created = getDate(update);
        }
        if (created == null) {
            throw new AssertionError(this.refseqId + " had no date");
        }

        // setFieldValue also stores each parsed value in overrideProperties, so it is written out
        // again by toXML.
        setFieldValue(DocumentField.MOLECULE_TYPE_FIELD.getCode(), source.getAttributeValue("molType"));
        setFieldValue(ALLELES_CODE, alleles);
        setFieldValue(SNP_CLASS_CODE, source.getAttributeValue("snpClass"));
        setFieldValue(SNP_TYPE_CODE, source.getAttributeValue("snpType"));
    }

    /**
     * The older layout is recognised only by an "Rs_sequence" child in the record's namespace.
     */
    private static boolean isOldVersion(Element source) {
        Namespace realNameSpace =  source.getNamespace();
        Element seq = source.getChild("Rs_sequence", realNameSpace);
        return seq != null;
    }

    /**
     * The older layout keeps each part in a prefixed child element and dates as child text, not
     * attributes. The residue and annotation rules match fromXML.
     */
    private void fromXmlOldVersion(Element source) throws XMLSerializationException {
        Namespace realNameSpace =  source.getNamespace();

        Element seq = source.getChild("Rs_sequence", realNameSpace);
        if (seq != null) {
            String prefix = seq.getChildText("Rs_sequence_seq5", realNameSpace);
            if (prefix != null) {
                prefix = prefix.toUpperCase();
            }
            String alleles = seq.getChildText("Rs_sequence_observed", realNameSpace);
            String postfix = seq.getChildText("Rs_sequence_seq3", realNameSpace);
            if (postfix != null) {
                postfix = postfix.toUpperCase();
            }
            if (prefix != null && alleles != null && postfix != null) {
                String code;
                if (alleles.equals("C/T") || alleles.equals("T/C")) {
                    code = "Y";
                } else if (alleles.equals("A/T") || alleles.equals("T/A")) {
                    code = "W";
                } else if (alleles.equals("G/C") || alleles.equals("C/G")) {
                    code = "S";
                } else if (alleles.equals("G/T") || alleles.equals("T/G")) {
                    code = "K";
                } else if (alleles.equals("A/G") || alleles.equals("G/A")) {
                    code = "R";
                } else if (alleles.equals("C/A") || alleles.equals("A/C")) {
                    code = "M";
                } else {
                    if (oneIsGap(alleles)) {
                        // a gap allele takes up no residue
                        code = "";
                    } else {
                        code = "N";
                    }
                }
                residues = prefix + code + postfix;
                annotation = new SequenceAnnotation(alleles, "Polymorphism");
                annotation.addInterval(new SequenceAnnotationInterval(prefix.length() + 1, prefix.length() + code.length(), SequenceAnnotationInterval.Direction.none));
            }
            Element overrideProperties = source.getChild(KEY_OVERRIDE_PROPERTIES);
            if (overrideProperties != null) {
                this.overrideProperties.fromXML(overrideProperties);
            }

        }

        Element create = source.getChild("Rs_create", realNameSpace);
        if (create != null) {
            String dateString = create.getChildText("Rs_create_date", realNameSpace);
            if (dateString != null) {
                // A new format per call needs no lock; unparseable text leaves created null so the
                // update date is tried next.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    created = dateFormat.parse(dateString);
                } catch (ParseException e) {
                }
            }
        }
        if (created == null) {
            Element update = source.getChild("Rs_update", realNameSpace);
            if (update != null) {
                String dateString = update.getChildText("Rs_update_date", realNameSpace);
                if (dateString != null) {
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        created = dateFormat.parse(dateString);
                    } catch (ParseException e) {
                    }
                }
            }
        }

        // refseqId is assigned only after the date check, so the error message reads the id from
        // the record directly.
        if (created == null) {
            throw new AssertionError(source.getChildText("Rs_rsId", realNameSpace) + " had no date");
        }
        this.refseqId = source.getChildText("Rs_rsId", realNameSpace);
    }

    /**
     * Returns null for a missing element, an absent or empty date attribute, or text that fails to
     * parse, so fromXML can fall back to the next date.
     */
    private static Date getDate(Element create) {
        if (create == null) {
            return null;
        }
        String date = create.getAttributeValue("date");
        if (date == null || "".equals(date)) {
            return null;
        }
        try {
            synchronized (dateFormat) {
                return dateFormat.parse(date);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Splits on "/": "-/AT" gives true and "A/T" gives false.
     */
    private boolean oneIsGap(String consensus) {
        String[] parts = consensus.split("/");
        for (String part : parts) {
            if (part.equals("-")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Storing the value in both maps makes it visible at once through getFieldValue and saved by
     * toXML.
     */
    public void setFieldValue(String code, String value) {
        fields.put(code, value);
        overrideProperties.setProperty(code, value);
    }

    /**
     * Returns null for a document built with the no-argument constructor and never loaded.
     * Otherwise the source element is changed in place.
     */
    public Element toXML() {
        if(source == null) {
            return null;
        }
        if(source.getChild(KEY_OVERRIDE_PROPERTIES) != null) {
            // Any earlier override child is removed first, so repeated calls leave one copy.
            source.removeChild(KEY_OVERRIDE_PROPERTIES);
        }
        Element overrideProperties = this.overrideProperties.toXML(KEY_OVERRIDE_PROPERTIES);
        if(overrideProperties != null) {
            source.addContent(overrideProperties);
        }
        return source;
    }

    public String getName() {
        return refseqId != null ? refseqId : "Untitled";
    }

    /**
     * Lists molecule type and the three SNP codes, the same keys fromXML sets.
     */
    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> fields = new ArrayList<DocumentField>();
        fields.add(DocumentField.MOLECULE_TYPE_FIELD);
        fields.add(DocumentField.createStringField("Alleles", "List of alleles observed in this SNP", ALLELES_CODE));
        fields.add(DocumentField.createStringField("SNP Class",
                "One of: snp, in-del, heterozygous, microsatellite, named-locus, no-variation, mixed or multinucleotide-polymorphism",
                SNP_CLASS_CODE));
        fields.add(DocumentField.createStringField("SNP Type",
                "One of: notwithdrawn, artifact, gene-duplication, duplicate-submission, notspecified, ambiguous-location or low-map-quality",
                SNP_TYPE_CODE));
        return fields;
    }

    private static final String ALLELES_CODE = "alleles";
    private static final String SNP_CLASS_CODE = "snpClass";
    private static final String SNP_TYPE_CODE = "snpType";

    public final String getSequenceString() {
        return getCharSequence().toString();
    }

    /**
     * An overridden sequence wins; otherwise the parsed residues are used, or an empty sequence
     * when none were built.
     */
    public SequenceCharSequence getCharSequence() {
        SequenceCharSequence sequence = overrideProperties.getCharSequence();
        if(sequence == null) {
            sequence = SequenceCharSequence.valueOf(residues == null ? "" : residues);
        }
        return sequence;
    }

    public final int getSequenceLength() {
        return getCharSequence().length();
    }

    /**
     * Overridden annotations win; otherwise a new list holds the single parsed annotation.
     */
    public List<SequenceAnnotation> getSequenceAnnotations() {
        if(overrideProperties.getSequenceAnnotations() != null) {
            return overrideProperties.getSequenceAnnotations();
        }
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        annotations.add(annotation);
        return annotations;
    }

    public Object getFieldValue(String code) {
        if(overrideProperties.getProperty(code) != null) {
            return overrideProperties.getProperty(code);
        }
        return fields.get(code);
    }

    /**
     * The URN is built from refseqId.
     */
    public URN getURN() {
        return new URN("sequence", "snp", refseqId);
    }

    public Date getCreationDate() {
        // Falls back to the epoch (new Date(0)) when no date was read, for example after the
        // no-argument constructor.
        return created == null ? new Date(0) : created;
    }

    public String getDescription() {
        return null;
    }

    public String toHTML() {
        String html = "";
        // The NCBI link is added only when an id is known; the sequence fragment always follows.
        if(refseqId != null) {
            html += "<h3><a href=\"http://www.ncbi.nlm.nih.gov/SNP/snp_ref.cgi?rs=" + refseqId + "\">View full report on NCBI website (opens browser)</a></h3>";   
        }
        html += SequenceUtilities.toHTMLFragment(this, null);
        return html;
    }

    /**
     * Edits go only to overrideProperties, leaving the parsed residues unchanged; toXML saves them
     * with the record.
     */
    public void setSequenceAndAnnotations(CharSequence sequence, List<SequenceAnnotation> annotations) {
        overrideProperties.setSequenceAndAnnotations(sequence, annotations);
    }

    public void setAnnotations(List<SequenceAnnotation> annotations) {
        overrideProperties.setAnnotations(annotations);
    }

    public boolean isCircular() {
        return overrideProperties.isCircular();
    }

    public void setCircular(boolean circular) {
        overrideProperties.setCircular(circular);
    }
}
