/*
 * Represents one hit from an NCBI BLAST result. It is built from a hit XML element, with or
 * without the query documents, or rebuilt from its own XML. The program's summary sequence type is
 * kept in a field and written to XML as an isProtein flag. fromXML reads that flag back and gives
 * the same type to the superclass. Besides the inherited fields, it offers an organism field
 * parsed from the hit description, and a URN built from the hit's GID.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BugAtNcbisEndException;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

public class NcbiBlastHitDocument extends AbstractBlastHitDocument {

    /**
     * Amino acid or nucleotide type of the program's summary. It is null after fromXML if the XML
     * had no isProtein element, and then toXML writes no flag.
     */
    private SequenceType summarySequenceType;
    private final static String IS_PROTEIN_KEY = "isProtein";


    public NcbiBlastHitDocument() {
    }

    @Override
    protected String getAccession(Element rootElement) {
        // The text of the Hit_accession child, which JDOM returns as null when that child is
        // absent.
        return rootElement.getChildText("Hit_accession");
    }

    public NcbiBlastHitDocument(Element element, int hitNumber, String hitQueryName,
                                int maxHits, BlastProgram program, int extendedRange) throws BugAtNcbisEndException {
        // Converts the program's jebl summary type to the plugin's own SequenceType for the
        // superclass, and keeps the jebl value below for serialisation.
        super(element, hitNumber, hitQueryName, maxHits,
                com.nordedex.plugins.ncbi.blast.SequenceType.fromJeblSequenceType((program.summarySequenceType)), program, extendedRange);
        summarySequenceType = program.summarySequenceType;
    }

    public NcbiBlastHitDocument(Element hitElement, AnnotatedPluginDocument queryDoc, SequenceDocument query,
                                String hitQueryName, int hitNumber, BlastProgram program, int extendedRange) throws BugAtNcbisEndException {
        super(hitElement, queryDoc, query, hitQueryName, hitNumber,
                com.nordedex.plugins.ncbi.blast.SequenceType.fromJeblSequenceType((program.summarySequenceType)), program, extendedRange);
        summarySequenceType = program.summarySequenceType;
    }

    /**
     * @return The XML representation of this MetaDataDocument. <br/>
     * Often there is not much to be serialised.
     */
    @Override
    public Element toXML() {
        Element toReturn = super.toXML();
        // The flag is added only once. A superclass XML that already holds isProtein is left
        // unchanged, and a null type writes nothing.
        if(toReturn.getChild(IS_PROTEIN_KEY) == null && summarySequenceType != null) { //this case is for when this is deserialised and reserialised without getting the amino acid info
            Utils.addTextElement(toReturn, IS_PROTEIN_KEY, (Boolean.valueOf(summarySequenceType == SequenceType.AMINO_ACID)).toString());
        }
        return toReturn;
    }

    private static SequenceType summaryResultType(Element rootElement) {
        Element isProtein = rootElement.getChild(IS_PROTEIN_KEY);
        if(isProtein == null) {
            return null;
        }
        // Boolean.valueOf is true only for the text "true", ignoring case, so any other text reads
        // as NUCLEOTIDE.
        return Boolean.valueOf(isProtein.getText()) ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
    }

    @Override
    public Object getFieldValue(String fieldCode){
        // The organism is parsed from the description on each request rather than stored.
        if(fieldCode.equals(DocumentField.ORGANISM_FIELD.getCode())) {
            return getOrganism();
        } else {
          return super.getFieldValue(fieldCode);
        }
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> displayableFields = new ArrayList<DocumentField>(super.getDisplayableFields());
        displayableFields.add(DocumentField.ORGANISM_FIELD);
        return displayableFields;
    }

    /**
     * Initializes this MetaDataDocument from the XML serialization
     *
     * @param e The XML serialization
     * @throws com.nordedex.geneious.publicapi.documents.XMLSerializationException
     *          if there is a problem deserializing
     */
    public void fromXML(Element e) throws XMLSerializationException {
        summarySequenceType = summaryResultType(e);
        // When the flag is missing, the superclass gets null instead of a guessed type.
        super.fromXML(e, summarySequenceType == null ? null : com.nordedex.plugins.ncbi.blast.SequenceType.fromJeblSequenceType(summaryResultType(e)));
    }

    /**
     * Takes the bracketed part of the description if there is one, otherwise the whole description
     * (except for amino acid databases, which give null). It then drops everything from the first
     * '(' and keeps at most the first two words. "Escherichia coli (strain K12)" gives
     * "Escherichia coli", and "actin [Homo sapiens]" gives "Homo sapiens". A text with no space,
     * or one that starts with a space, gives null.
     */
    public String getOrganism() {
        String description = getDescription();
        int openIndex = description.indexOf("[");
        int closeIndex = description.indexOf("]");
        if (openIndex >= 0 && closeIndex > openIndex) {
            description = description.substring(openIndex + 1, closeIndex);
        } else if (getProgram() != null && getProgram().databaseSequenceType == SequenceType.AMINO_ACID) {
            //protein descriptions without a bracketed organism are not parsed
            return null;
        }

        int potentialDescriptionIndex = description.indexOf('(');
        if (potentialDescriptionIndex >= 0) {
            description = description.substring(0, potentialDescriptionIndex);
        }

        int firstSpace = description.indexOf(' ');  // The genus
        if (firstSpace > 0) {
            int secondSpace = description.indexOf(' ', firstSpace + 1);  //  The species / sp / cf / sp.
            int start = 0;
            // Moves the cut one word further. "PREDICTED: Bombus terrestris transfer RNA" gives
            // "PREDICTED: Bombus terrestris", because the substring still starts at 0.
            if(description.startsWith("PREDICTED:")) {
                //use organism not predicted for predicted proteins i.e. PREDICTED: Bombus terrestris transfer RNA...
                secondSpace = description.indexOf(' ', secondSpace + 1);
            }
            if(secondSpace > 0) {
                return description.substring(start, secondSpace);
            }
            // Reached when there is no second space, e.g. "Homo sapiens" is returned whole.
            return description;
        }

        return null;
    }

    public URN getURN() {
        String gid = getGID(getId());
        // A null or empty GID gives no URN; otherwise the URN is namespaced blast/genbank with the
        // GID as its id.
        if (gid == null || gid.length() == 0) {
            return null;
        }
        return new URN("blast", "genbank", gid);
    }
}
