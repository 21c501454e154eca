/*
 * Holds one NCBI BLAST hit and keeps whether its summary is protein or nucleotide so that it
 * survives saving. The sequence type is taken from the program's summary type at construction,
 * written to XML as an "isProtein" element, and read back in fromXML before the base class parses
 * the rest. It also derives an organism name from the hit description and shows it as an extra
 * field, and builds a GenBank URN from the hit's accession.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.blast.SummaryDocumentType;
import com.nordedex.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

/**
 * A document representing an NCBI blast hit.
 *
 */
public class NcbiBlastHitDocument extends AbstractBlastHitDocument {
    /**
     * Null for a document loaded from XML that has no isProtein element.
     */
    private SequenceType sequenceType;
    
    @SuppressWarnings("unused") //needed for XMLSerialization
    public NcbiBlastHitDocument() {
    }

    /**
     * The accession is the text of the hit element's Hit_accession child, or null if that child is
     * absent.
     */
    @Override
    protected String getAccession(Element hit) {
        return hit.getChildText("Hit_accession");
    }

    public NcbiBlastHitDocument(Element hit, int databaseRank, String hitId, int hitNumber, BlastProgram blastProgram, int resultsPerDatabase) throws HitRetrievalException {
        super(hit, databaseRank, hitId, hitNumber, SummaryDocumentType.forSequenceType(blastProgram.summarySequenceType), blastProgram, resultsPerDatabase);
        sequenceType = blastProgram.summarySequenceType;
    }

    public NcbiBlastHitDocument(Element hit, SequenceSelectionWithDocuments sequenceSelection, SequenceDocument databaseSequence, String querySequenceId, int databaseRank, BlastProgram blastProgram, int resultsPerDatabase) throws HitRetrievalException {
        super(hit, sequenceSelection, databaseSequence, querySequenceId, databaseRank, SummaryDocumentType.forSequenceType(blastProgram.summarySequenceType), blastProgram, resultsPerDatabase);
        sequenceType = blastProgram.summarySequenceType;
    }

    /**
     * The element is added only if the base XML does not already hold one and the type is known,
     * so the output never has two; it reads "true" for amino acid and "false" otherwise.
     */
    @Override
    public Element toXML() {
        Element root = super.toXML();
        if(root.getChild("isProtein") == null && sequenceType != null) {
            Utilities.addTextElement(root, "isProtein", Boolean.valueOf(sequenceType == SequenceType.AMINO_ACID).toString());
        }
        return root;
    }

    /**
     * Returns null when the element is missing; any text other than "true", ignoring case, means
     * nucleotide.
     */
    private static SequenceType parseSequenceType(Element root) {
        Element child = root.getChild("isProtein");
        if(child == null) {
            return null;
        }
        if(Boolean.valueOf(child.getText())) {
            return SequenceType.AMINO_ACID;
        } else {
            return SequenceType.NUCLEOTIDE;
        }
    }

    /**
     * The organism is computed from the description each time it is asked for rather than stored.
     */
    @Override
    public Object getFieldValue(String code) {
         if(code.equals(DocumentField.ORGANISM_FIELD.getCode())) {
             return getOrganism();
         }
        return super.getFieldValue(code);
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> fields = new ArrayList<DocumentField>();
        fields.addAll(super.getDisplayableFields());
        fields.add(DocumentField.ORGANISM_FIELD);
        return fields;
    }

    /**
     * The sequence type must be read first because the base reader needs the matching summary
     * type, or null when the type is unknown.
     */
    @Override
    public void fromXML(Element rootElement) throws XMLSerializationException {
        sequenceType = parseSequenceType(rootElement);
        super.readXML(rootElement, sequenceType == null ? null : SummaryDocumentType.forSequenceType(parseSequenceType(rootElement)));
    }

    /**
     * Takes the text inside the first square brackets, drops anything from the first '(' on, and
     * keeps the first two words. For "protein X [Escherichia coli K-12]" that gives "Escherichia
     * coli". Without brackets the whole description is used unless the database holds amino acid
     * sequences, in which case the result is null. A description starting with "PREDICTED:" keeps
     * one more word, so "PREDICTED: Pan troglodytes gene" gives "PREDICTED: Pan troglodytes". Text
     * with no space after the first character gives null.
     */
    public String getOrganism() {
        String description = getDescription();
        int leftBracket = description.indexOf("[");
        int rightBracket = description.indexOf("]");
        if(leftBracket >= 0 && rightBracket > leftBracket) {
            description = description.substring(leftBracket+1, rightBracket);
        }
        else if(getBlastProgram() != null && getBlastProgram().databaseSequenceType == SequenceType.AMINO_ACID) {
            return null;
        }
        int firstBracket = description.indexOf('(');
        if(firstBracket >= 0) {
            description = description.substring(0, firstBracket);
        }
        int space = description.indexOf(' ');
        if(space > 0) {
            int space2 = description.indexOf(' ', space+1);
            if(description.startsWith("PREDICTED:")) {
                space2 = description.indexOf(' ', space2 +1);
            }
            // With exactly two words there is no second space, so the whole trimmed text is
            // returned.
            if(space2 > 0) {
                return description.substring(0, space2);
            }
            else {
                return description;
            }
        }

        return null;
    }

    /**
     * No URN is made when the hit has no accession or an empty one.
     */
    public URN getURN() {
    	String accession = getAccession(getHitElement());
        if(accession == null || accession.length() == 0) {
            return null;
        }
        return new URN("blast", "genbank", accession);

    }
}
