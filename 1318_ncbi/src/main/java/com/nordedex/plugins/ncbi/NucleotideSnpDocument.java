/*
 * Represents one NCBI SNP record as an editable nucleotide sequence document. It reads either of
 * two XML layouts: one with a Sequence child and attributes, or one with Rs_ prefixed children.
 * From either layout it takes an ID, a creation date and a short sequence built as 5' flank, one
 * ambiguity code for the alleles, then 3' flank, with a Polymorphism annotation over the variant.
 * Field values and all user edits live in a SequencePropertiesStorage that takes priority over the
 * parsed sequence and annotation. toXML writes that storage into the original element under
 * GeneiousOverrideProperties, and fromXML reads it back when the sequence element is present, so
 * edits survive a save and reload.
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
     * The element the document was parsed from, kept so toXML can return it with the current
     * override properties. It stays null after the no-argument constructor, and toXML then returns
     * null.
     */
    private Element xmlElement;
    private String snpId;
    private Date creationDate;
    /**
     * This field and the annotation below stay null when the flank or allele text is missing.
     * getCharSequence then yields an empty sequence.
     */
    private String sequenceString;
    private SequenceAnnotation polymorphismAnnotation;
    private static final String OVERRIDE_PROPERTIES_TAG = "GeneiousOverrideProperties";
    /**
     * Holds field values and, once an edit is made, the edited sequence, annotations and circular
     * flag. Its contents override the parsed values and are what toXML writes out.
     */
    private SequencePropertiesStorage sequenceProperties = new SequencePropertiesStorage();
    private static final String ALLELES_FIELD_CODE = "alleles";
    private static final String SNP_CLASS_FIELD_CODE = "snpClass";
    private static final String SNP_TYPE_FIELD_CODE = "snpType";


    public NucleotideSnpDocument(Element e) throws XMLSerializationException {
        fromXML(e);
    }

    /**
     * Turns the checked XMLSerializationException into a RuntimeException for callers that cannot
     * declare it. An AssertionError from a record without a date passes through unchanged.
     */
    public static NucleotideSnpDocument fromElement(Element e) {
        try {
            return new NucleotideSnpDocument(e);
        } catch (XMLSerializationException e1) {
            throw new RuntimeException(e1);
        }
    }

    public NucleotideSnpDocument() {

    }

    /**
     * A single instance is shared by all documents, so parseDateAttribute synchronizes on it,
     * because SimpleDateFormat is not thread-safe.
     */
    private final static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * xmlElement is set before branching so both layouts keep it. Any element that has an
     * Rs_sequence child is read by fromRsXML, and only the rest are read below.
     */
    public void fromXML(Element e) throws XMLSerializationException {
        xmlElement = e;
        if(hasRsSequence(e)) {
            fromRsXML(e);
            return;
        }

        Namespace namespace = e.getNamespace();
        
        snpId = e.getAttributeValue("rsId");

        String allelesString = null;
        Element sequenceElement = e.getChild("Sequence", namespace);
        if (sequenceElement != null) {
            String seq5Str = sequenceElement.getChildText("Seq5", namespace);
            if (seq5Str != null) {
                seq5Str = seq5Str.toUpperCase();
            }
            allelesString = sequenceElement.getChildText("Observed", namespace);
            String seq3Str = sequenceElement.getChildText("Seq3", namespace);
            if (seq3Str != null) {
                seq3Str = seq3Str.toUpperCase();
            }
            String middle;
            // Example: Seq5 "acg", Observed "C/T" and Seq3 "tt" give "ACG" + "Y" + "TT" =
            // "ACGYTT", with an annotation from 4 to 4. Each two-allele pair is matched in either
            // order. The allele text is compared exactly and is not upper-cased, so "c/t" becomes
            // N.
            if (seq5Str != null && allelesString != null && seq3Str != null) {
                if (allelesString.equals("C/T") || allelesString.equals("T/C")) {
                    middle = "Y";
                } else if (allelesString.equals("A/T") || allelesString.equals("T/A")) {
                    middle = "W";
                } else if (allelesString.equals("G/C") || allelesString.equals("C/G")) {
                    middle = "S";
                } else if (allelesString.equals("G/T") || allelesString.equals("T/G")) {
                    middle = "K";
                } else if (allelesString.equals("A/G") || allelesString.equals("G/A")) {
                    middle = "R";
                } else if (allelesString.equals("C/A") || allelesString.equals("A/C")) {
                    middle = "M";
                } else {
                    // If any allele is exactly "-", no middle base is added. For "-/A" the flanks
                    // "ACG" and "TT" give "ACGTT", and the annotation interval runs from 4 to 3.
                    if(containsGapAllele(allelesString)) {
                        middle = "";
                    } else {
                        middle = "N";
                    }
                }
                sequenceString = seq5Str + middle + seq3Str;
                polymorphismAnnotation = new SequenceAnnotation(allelesString, "Polymorphism");
                polymorphismAnnotation.addInterval(new SequenceAnnotationInterval(seq5Str.length() + 1, seq5Str.length() + middle.length(), SequenceAnnotationInterval.Direction.none));
            }
            // The override element is looked up without a namespace, just as toXML does when it
            // removes and re-adds it.
            Element overrideElement = e.getChild(OVERRIDE_PROPERTIES_TAG);
            if(overrideElement != null) {
                sequenceProperties.fromXML(overrideElement);
            }
        }

        // The date comes from the date attribute of Create and falls back to Update. A missing or
        // unparseable date counts as absent.
        Element dateElement = e.getChild("Create", namespace);
        if (dateElement != null) {
            creationDate = parseDateAttribute(dateElement);
        }
        if (creationDate == null) {
            dateElement = e.getChild("Update", namespace);
            if (dateElement != null) {
                creationDate = parseDateAttribute(dateElement);
            }
        }

        // A record with neither date stops parsing with an AssertionError, which is an Error
        // rather than an XMLSerializationException.
        if(creationDate == null) {
            throw new AssertionError(snpId + " had no date");
        }
        // These are set after any override element was loaded, so on every load the record's
        // values replace stored values for these four fields. The Rs layout sets none of them.
        setProperty(SNP_CLASS_FIELD_CODE, e.getAttributeValue("snpClass"));
        setProperty(ALLELES_FIELD_CODE, allelesString);
        setProperty(SNP_TYPE_FIELD_CODE, e.getAttributeValue("snpType"));
        setProperty(DocumentField.MOLECULE_TYPE_FIELD.getCode(), e.getAttributeValue("molType"));
    }

    private static boolean hasRsSequence(Element e) {
        return e.getChild("Rs_sequence", e.getNamespace()) != null;
    }

    /**
     * Builds the sequence and annotation with the same allele-to-code rules as fromXML, but reads
     * Rs_ prefixed element names. Here dates come from child text instead of an attribute, and the
     * ID is taken from Rs_rsId only after a date has been found.
     */
    private void fromRsXML(Element e) throws XMLSerializationException {
        Namespace namespace = e.getNamespace();
        Element rsSequenceElement = e.getChild("Rs_sequence", namespace);
        if (rsSequenceElement != null) {
            String seq5Str = rsSequenceElement.getChildText("Rs_sequence_seq5", namespace);
            if (seq5Str != null) {
                seq5Str = seq5Str.toUpperCase();
            }
            String allelesString = rsSequenceElement.getChildText("Rs_sequence_observed", namespace);
            String seq3Str = rsSequenceElement.getChildText("Rs_sequence_seq3", namespace);
            if (seq3Str != null) {
                seq3Str = seq3Str.toUpperCase();
            }
            String middle;
            if (seq5Str != null && allelesString != null && seq3Str != null) {
                if (allelesString.equals("C/T") || allelesString.equals("T/C")) {
                    middle = "Y";
                } else if (allelesString.equals("A/T") || allelesString.equals("T/A")) {
                    middle = "W";
                } else if (allelesString.equals("G/C") || allelesString.equals("C/G")) {
                    middle = "S";
                } else if (allelesString.equals("G/T") || allelesString.equals("T/G")) {
                    middle = "K";
                } else if (allelesString.equals("A/G") || allelesString.equals("G/A")) {
                    middle = "R";
                } else if (allelesString.equals("C/A") || allelesString.equals("A/C")) {
                    middle = "M";
                } else {
                    if(containsGapAllele(allelesString)) {
                        middle = "";
                    } else {
                        middle = "N";
                    }
                }
                sequenceString = seq5Str + middle + seq3Str;
                polymorphismAnnotation = new SequenceAnnotation(allelesString, "Polymorphism");
                polymorphismAnnotation.addInterval(new SequenceAnnotationInterval(seq5Str.length() + 1, seq5Str.length() + middle.length(), SequenceAnnotationInterval.Direction.none));
            }
            Element overrideElement = e.getChild(OVERRIDE_PROPERTIES_TAG);
            if(overrideElement != null) {
                sequenceProperties.fromXML(overrideElement);
            }
        }

        Element rsCreateElement = e.getChild("Rs_create", namespace);
        if (rsCreateElement != null) {
            String createDate = rsCreateElement.getChildText("Rs_create_date", namespace);
            if(createDate != null) {
                // A fresh SimpleDateFormat is created for each parse, so the shared DATE_FORMAT
                // and its lock are not needed here.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    creationDate = dateFormat.parse(createDate);
                } catch (ParseException ignored) {}
            }
        }
        if (creationDate == null) {
            Element rsUpdateElement = e.getChild("Rs_update", namespace);
            if (rsUpdateElement != null) {
                String updateDate = rsUpdateElement.getChildText("Rs_update_date", namespace);
                if (updateDate != null) {
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        creationDate = dateFormat.parse(updateDate);
                    } catch (ParseException ignored) {
                    }
                }
            }
        }

        if(creationDate == null) {
            throw new AssertionError(e.getChildText("Rs_rsId", namespace) + " had no date");
        }

        snpId = e.getChildText("Rs_rsId", namespace);
    }

    /**
     * Returns null for a missing element, a missing or empty date attribute, or any parse failure.
     * fromXML can then fall back to the Update element.
     */
    private static Date parseDateAttribute(Element dateElement) {
        if(dateElement == null) {
            return null;
        }
        String dateAttribute = dateElement.getAttributeValue("date");
        if(dateAttribute != null && !"".equals(dateAttribute)) {
            try {
                synchronized (DATE_FORMAT) {
                    return DATE_FORMAT.parse(dateAttribute);
                }
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Splits the text on "/" and looks for an allele that is exactly "-". For example, "-/AT" has
     * a gap allele, while "A/-T" does not.
     */
    private boolean containsGapAllele(String allelesString) {
        String[] alleles = allelesString.split("/");
        for (String allele : alleles) {
            if(allele.equals("-")) {
                return true;
            }
        }
        return false;
    }

    public void setProperty(String fieldCode, String value) {
        sequenceProperties.setProperty(fieldCode, value);
    }



    /**
     * Serialises for the running major version with no progress reporting.
     */
    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(VersionSupportType versionSupportType) {
        // The result is never lower than version 6.0 and is raised further when the stored
        // properties need a newer version.
        return Geneious.MajorVersion.max(Geneious.MajorVersion.Version6_0, sequenceProperties.getVersionSupport(versionSupportType));
    }

    /**
     * Removes any previous override element before adding the current one, so repeated saves leave
     * a single copy. The returned element is the same object held in xmlElement, changed in place.
     */
    public Element toXML(Geneious.MajorVersion version, ProgressListener progressListener) {
        if(xmlElement == null) {
            return null;
        }

        if(xmlElement.getChild(OVERRIDE_PROPERTIES_TAG) != null) {
            xmlElement.removeChild(OVERRIDE_PROPERTIES_TAG);
        }
        Element overrideProperties = sequenceProperties.toXML(version, progressListener);
        overrideProperties.setName(OVERRIDE_PROPERTIES_TAG);
        xmlElement.addContent(overrideProperties);
        return xmlElement;
    }

    public String getName() {
        // Untitled is shown only when no ID was parsed, as after the no-argument constructor.
        return snpId != null ? snpId : "Untitled";
    }

    // Fields

    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> fields = new ArrayList<DocumentField>();
        fields.add(DocumentField.MOLECULE_TYPE_FIELD);
        fields.add(DocumentField.createStringField("Alleles", "List of alleles observed in this SNP", ALLELES_FIELD_CODE));
        fields.add(DocumentField.createStringField("SNP Class", "One of: snp, in-del, heterozygous, microsatellite, named-locus, no-variation, mixed or multinucleotide-polymorphism", SNP_CLASS_FIELD_CODE));
        fields.add(DocumentField.createStringField("SNP Type", "One of: notwithdrawn, artifact, gene-duplication, duplicate-submission, notspecified, ambiguous-location or low-map-quality", SNP_TYPE_FIELD_CODE));
        return fields;
    }

    public final String getSequenceString() {
        return getCharSequence().toString();
    }

    /**
     * An edited sequence in storage takes priority. Otherwise the parsed sequence is used, or an
     * empty one when none could be built.
     */
    public SequenceCharSequence getCharSequence() {
        SequenceCharSequence ss = sequenceProperties.getCharSequence();
        if(ss == null) {
            ss = SequenceCharSequence.valueOf(sequenceString != null ? sequenceString : "");
        }
        return ss;
    }

    public final int getSequenceLength() {
        return getCharSequence().length();
    }

    public List<SequenceAnnotation> getSequenceAnnotations() {
        // Stored annotations take priority, as the sequence does. Otherwise a new list is returned
        // holding the parsed polymorphism annotation.
        if(sequenceProperties.getSequenceAnnotations() != null) {
            return sequenceProperties.getSequenceAnnotations();
        }
        List<SequenceAnnotation> annotations = new NullIgnoringList<SequenceAnnotation>();
        annotations.add(polymorphismAnnotation);
        return annotations;
    }

    /**
     * The modified flag is stored as text and returned as a Boolean. It is false when unset,
     * because Boolean.parseBoolean(null) is false, which lets isModified cast the result directly.
     * Every other field is returned as its stored string.
     */
    public Object getFieldValue(String fieldCode) {
        if(fieldCode.equals(GenBankSequenceDocument.MODIFIED_FIELD.getCode())) {
            return Boolean.parseBoolean(sequenceProperties.getProperty(fieldCode));
        }
        return sequenceProperties.getProperty(fieldCode);
    }

    public URN getURN() {
        // Built from snpId, which is null until a record has been parsed.
        return new URN("sequence", "snp", snpId);
    }

    public Date getCreationDate() {
        // The epoch is returned only when no date was parsed, which happens only after the
        // no-argument constructor, because both parsers throw when they find no date.
        return creationDate == null ? new Date(0) : creationDate;
    }

    public String getDescription() {
        return null;
    }

    /**
     * The modified warning and the NCBI report link appear only when an ID is known. The HTML
     * fragment of the sequence is always appended.
     */
    public String toHTML() {
        String description = "";
        if(snpId != null) {
            if(isModified()){
                description += "<p><img src='" + IconUtilities.createIconUrl(StandardIcons.warning.getIcons().getIcon16()) + "'/>&nbsp;" + "<i>This is a <b>modified version</b> of "+snpId+"</i></p><br>";
            }
            description += "<h3><a href=\"" + NCBIProperties.getNcbiLocation() + "SNP/snp_ref.cgi?rs="+snpId+"\">View full report on NCBI website (opens browser)</a></h3>";
        }
        return description + SequenceUtilities.toHTMLFragment(this, null);
    }


    /**
     * Both setters flag the document as modified before storing the change. toHTML then shows the
     * modified-version warning, and the flag is saved along with the other properties.
     */
    public void setSequenceAndAnnotations(CharSequence newSequence, List<SequenceAnnotation> annotations) {
        markAsModified();
        sequenceProperties.setSequenceAndAnnotations(newSequence, annotations);
    }

    public void setAnnotations(List<SequenceAnnotation> annotations) {
        markAsModified();
        sequenceProperties.setAnnotations(annotations);
    }

    protected void markAsModified() {
        setProperty(GenBankSequenceDocument.MODIFIED_FIELD.getCode(), "true");
    }
    private boolean isModified() {
        Object value = getFieldValue(GenBankSequenceDocument.MODIFIED_FIELD.getCode());
        return (Boolean)value;
    }

    public boolean isCircular() {
        return sequenceProperties.isCircular();
    }

    public void setCircular(boolean circular) {
        sequenceProperties.setCircular(circular);
    }

    public SequenceTrack.Manager getTrackManager(boolean mayReturnNullIfNoTracks) {
        return sequenceProperties.getTrackManager(mayReturnNullIfNoTracks);
    }
}
