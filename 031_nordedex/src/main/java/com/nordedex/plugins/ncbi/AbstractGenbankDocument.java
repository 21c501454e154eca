/*
 * Wraps one GenBank XML record (a jdom Element of GBSeq children) as a sequence document, reading
 * name, definition, sequence text, creation date and identifiers straight from named child
 * elements on each call. The feature table is turned into annotations only on the first
 * getSequenceAnnotations call, which builds the cached list that parseFeature appends to.
 * getFieldValue maps the public field codes to private readers, and getDisplayableFields
 * advertises those codes, adding an E value field only when a BLAST hit element was supplied.
 * Search text is the record's element text minus the feature table and the raw sequence.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.core.URN;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.SequenceDocument;
import com.nordedex.geneious.publicapi.sequence.DefaultSequenceAnnotation;
import com.nordedex.geneious.publicapi.sequence.Sequence;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public abstract class AbstractGenbankDocument implements SequenceDocument, AdditionalSearchContent{

    private Element hitElement; // populated only for documents returned by blast search
    /**
     * The GBSeq record that every getter reads from; it stays null after the no-argument
     * constructor until fromElement is called.
     */
    private Element rootElement;

    /**
     * Shared by all instances and used by parseDate for dates in the form day-abbreviated
     * month-four digit year.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");

    public AbstractGenbankDocument(){

    }

    public AbstractGenbankDocument(Element interestingXMLDataXML){
        this.rootElement = interestingXMLDataXML;
    }

    /**
     * Supplying the BLAST hit element is what makes the E value field appear in
     * getDisplayableFields and lets readEValue work.
     */
    public AbstractGenbankDocument(Element interestingXMLDataXML, Element blastHitElement) {
        this(interestingXMLDataXML);
        this.hitElement = blastHitElement;
    }

    /**
     * Returns the same element that fromElement stores, so the record round-trips without
     * conversion.
     */
    public Element toElement() {
        return rootElement;
    }

    public void fromElement(Element fragmentElement) {
        this.rootElement = fragmentElement;
    }

    /**
     * Null means the feature table has not been parsed yet; getSequenceAnnotations creates it
     * before any call to parseFeature.
     */
    private List<DefaultSequenceAnnotation> sequenceAnnotations = null;

    /**
     * Builds one annotation from a GBFeature element and appends it to sequenceAnnotations, so the
     * list must already exist; features with a missing or empty key are dropped, and the key is
     * both the type and, with underscores as spaces, the name.
     */
    private void parseFeature(Element feature) {

        String keyText = feature.getChildText("GBFeature_key");
        if (keyText == null) return;
        if (keyText.length() == 0) return;

        DefaultSequenceAnnotation addedAnnotation = new DefaultSequenceAnnotation(keyText.replaceAll("_", " "), keyText);

        Element intervalsElement = feature.getChild("GBFeature_intervals");
        // With no intervals element the annotation spans the whole sequence, from 1 to the length
        // of the sequence string.
        if (intervalsElement == null) {
            addedAnnotation.addInterval(1, getSequenceString().length());
        }
        else {
            for(Object xmlObject : intervalsElement.getChildren("GBInterval")) {
                if(!(xmlObject instanceof Element)) {
                    continue;
                }
                Element interval = (Element) xmlObject;
                String fromString = interval.getChildText("GBInterval_from");
                String toString = interval.getChildText("GBInterval_to");

                // process annotations of single base
                String singleString = interval.getChildText("GBInterval_point");
                // A point interval becomes a one-base interval, and only when the position is
                // positive.
                if(singleString != null){
                    int singlePoint = Integer.parseInt(singleString);
                    if ( singlePoint > 0 ) {
                        addedAnnotation.addInterval(singlePoint, singlePoint);
                    }
                }
                // process annotations of ranges of bases
                if ((fromString != null)&&(toString != null)){
                    try {
                        int from = Integer.parseInt(fromString);
                        int to = Integer.parseInt(toString);
                        // Ranges with a non-positive bound are skipped; from and to are passed in
                        // their given order, so from may be larger than to.
                        if ((from > 0)&&(to > 0)) addedAnnotation.addInterval(from, to);
                    } catch (NumberFormatException e){
                        Logs.c("number format exception parsing '"+fromString + "," + toString + "'");
                    }
                }
            }// end foreach interval element
        } //end intervals Element exists

        // name parsing
        String shortDescription = "";
        String exonNumber = "";
        Element qualifiersElement = feature.getChild("GBFeature_quals");
        if(qualifiersElement != null){

            for(Object xmlObject : qualifiersElement.getChildren("GBQualifier")){
                if(!(xmlObject instanceof Element)) {
                    continue;  
                }
                Element qualifier = (Element) xmlObject;
                String qualifierName = qualifier.getChildText("GBQualifier_name");
                String qualifierValue = qualifier.getChildText("GBQualifier_value");

                if ((qualifierName != null)&&(qualifierName.length() > 0)){
                    addedAnnotation.addQualifier(qualifierName, qualifierValue);

                    // grab short description from various fields in order of precedence
                    if ((qualifierName.toLowerCase().equals("sec_str_type"))||
                        ((qualifierName.toLowerCase().equals("region_name")))||
                        ((qualifierName.toLowerCase().equals("product")))||
                        ((qualifierName.toLowerCase().equals("gene")) && (shortDescription.equals("")))){
                            shortDescription = qualifierValue;
                    }
                    else if ((qualifierName.toLowerCase().equals("number"))&&(keyText.toLowerCase().equals("exon"))){
                        exonNumber = qualifierValue;
                    }
                }
            } // end for each qualifier

            // The key is appended unless the description already contains it, ignoring case, or
            // both contain "rna": key CDS with product "kinase" gives "kinase CDS", while key mRNA
            // with description "tRNA-Leu" stays unchanged.
            if (((!shortDescription.toLowerCase().contains("rna")) || (!keyText.toLowerCase().contains("rna"))) &&
                 !shortDescription.toLowerCase().contains(keyText.toLowerCase()))
            {
                if (!shortDescription.equals("")) shortDescription += " ";
                shortDescription += keyText;
            }
            // For an exon with number 3 and no other description, the empty description first
            // becomes "exon" and then "exon 3".
            if (!exonNumber.equals("")) shortDescription += " " + exonNumber;

            if (!shortDescription.equals("")){
                addedAnnotation.setShortDescription(shortDescription.replaceAll("_", " "));
            }

        }// end if qualifierElement is not null

        // Features without a qualifiers element are still added, but with no short description
        // set.
        this.sequenceAnnotations.add(addedAnnotation);
    }

    public URN getURN() {
        // The identity is built from getGID, so it is only as specific as the gi number found.
        return new URN("sequence", "genbank", getGID());
    }

    public Date creationDate() {
        return parseDate(rootElement.getChildText("GBSeq_create-date"));
    }

    public String getName() {
        return rootElement.getChildText("GBSeq_locus");
    }

    public String getDescription() {
        return rootElement.getChildText("GBSeq_definition");
    }

    public String getSequenceString() {
        String sequenceString = rootElement.getChildText("GBSeq_sequence");
        if ( sequenceString == null ) sequenceString = "";
        return sequenceString;
    }

    /**
     * Scans the other-seqids entries for ones starting with "gi" and keeps the text after the
     * first "|", so "gi|12345" gives "12345"; the last match wins, and the result is empty when
     * none match.
     */
    public String getGID(){
        String GID = "";
        Element otherSeqIdElement = rootElement.getChild("GBSeq_other-seqids");
        for (Object o : otherSeqIdElement.getChildren("GBSeqid")) {
            Element seqIdElement = (Element) o;
            String seqID = seqIdElement.getTextNormalize();
            if (seqID.startsWith("gi")) {
                GID = seqID.substring(seqID.indexOf("|")+1);
            }
        }
        return GID;
    }

    private String readOrganism(){
        return (rootElement.getChildText("GBSeq_organism"));
    }

    private String readMolType(){
        return rootElement.getChild("GBSeq_moltype").getAttributeValue("value");
    }

    private String readAccession(){
        return (rootElement.getChildText("GBSeq_primary-accession"));
    }


    public final String toHTML() {
        return Sequence.Utils.toHTMLFragment(this);
    }


    /**
     * Unparseable text yields null instead of an exception.
     */
    private static Date parseDate(String dateString) {
        try {
            return dateFormat.parse(dateString);
        } catch (ParseException e) {
            return null;
        }
    }

    public List getSequenceAnnotations() {
        // Parsed once and cached; a record without a feature table caches an empty list.
        if (sequenceAnnotations == null) {
            sequenceAnnotations = new ArrayList<DefaultSequenceAnnotation>();

            Element featureElement = rootElement.getChild("GBSeq_feature-table");
            if(featureElement != null) {
                for(Object xmlObject : featureElement.getChildren("GBFeature")) {
                    if(!(xmlObject instanceof Element)) {
                        continue;
                    }
                    parseFeature((Element) xmlObject);
                }
            }
        }

        return sequenceAnnotations;
    }

    // Field codes understood by getFieldValue
    public static final String GID_FIELD = "gid";
    public static final String ORGANISM_FIELD = "organism";
    public static final String MOL_TYPE_FIELD = "molType";
    public static final String ACCESSION_FIELD = "accession";
    public static final String EVALUE_FIELD = "evalue";

    /**
     * Codes are compared exactly and case-sensitively; any unknown code returns null.
     */
    public Object getFieldValue(String fieldCode) {
        if(fieldCode.equals(GID_FIELD)) {
            return getGID();
        }
        else if(fieldCode.equals(ORGANISM_FIELD)){
            return readOrganism();
        }
        else if(fieldCode.equals(MOL_TYPE_FIELD)){
            return readMolType();
        }
        else if(fieldCode.equals(ACCESSION_FIELD)){
            return readAccession();
        }
        else if(fieldCode.equals(EVALUE_FIELD)) {
            return readEValue();
        }
        return null;
    }

    /**
     * Reads the e value from the first HSP of the hit element
     * @return the e value from the hit element
     */
    private double readEValue() {
        // Only the first Hsp of the hit is read, and its text is parsed as a double.
        Element parent = hitElement.getChild("Hit_hsps");
        Element childHsp = (Element)parent.getChild("Hsp");
        return Double.parseDouble(childHsp.getChildText("Hsp_evalue"));
        
    }

    public String getSummary() {
        return Sequence.Utils.toSummary(this);
    }

    public List getDisplayableFields(){

        List fields = new ArrayList();

        // These four string fields are always offered, whether or not the document came from a
        // BLAST search.
        fields.addAll(Arrays.asList(
            DocumentField.createStringField("GID", "The genbank ID of the sequence", GID_FIELD ),
            DocumentField.createStringField("Organism", "The organism of the sequence", ORGANISM_FIELD ),
            DocumentField.createStringField("Molecule Type", "The molecule type of the sequence", MOL_TYPE_FIELD ),
            DocumentField.createStringField("Accession", "sequence accession", ACCESSION_FIELD )
        ));

        if(hitElement != null) {
            DocumentField evalueField = DocumentField.createDoubleField("E Value", "E Value", EVALUE_FIELD);
            // Make not visible in table by default
            evalueField.setTemporary(true);
            fields.add(evalueField);
        }
        return fields;
    }

    public AdditionalSearchContent.Result[] getSearchContent() {
        // The feature table and raw sequence subtrees are skipped entirely, so only the remaining
        // element text is indexed, returned as a single result.
        AdditionalSearchContent.Result docResult = AdditionalSearchContent.Utilities.textFromElement(rootElement, new AdditionalSearchContent.Utilities.FilterElement() {
            public AdditionalSearchContent.Utilities.Filter exclude(Element e) {
                String name = e.getName();
                if(name.equals("GBSeq_feature-table") || name.equals("GBSeq_sequence")) {
                    return AdditionalSearchContent.Utilities.Filter.EXCLUDE_ALL;
                }
                return AdditionalSearchContent.Utilities.Filter.USE;
            }
        });
        return new AdditionalSearchContent.Result[] { docResult };
    }
}
