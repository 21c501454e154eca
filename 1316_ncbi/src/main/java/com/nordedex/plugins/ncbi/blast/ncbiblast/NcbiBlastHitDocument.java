/*
 * Represents one hit from an NCBI BLAST result, built from a hit XML element either through a hit
 * loader or from a query selection. It keeps the program's summary sequence type, writes it into
 * its XML as an isProtein child and reads it back in fromXML. That way a reloaded document can
 * pass the matching sequence type mapping to the superclass. It also adds an organism field taken
 * from the hit description, and a blast URN built from the Hit_accession text.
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
import com.nordedex.plugins.ncbi.blast.SequenceTypeMapping;
import com.nordedex.utilities.GeneralUtilities;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

public class NcbiBlastHitDocument extends AbstractBlastHitDocument {

    /**
     * Null until a constructor or fromXML sets it; while it is null, toXML skips the isProtein
     * element.
     */
    private SequenceType sequenceType;

    public NcbiBlastHitDocument() {
    }

    @Override
    protected String getAccession(Element hitEl) {
        return hitEl.getChildText("Hit_accession");
    }



    public NcbiBlastHitDocument(Element hitEl, AbstractBlastHitDocument.HitLoader loader, String programName, int queryIndex, BlastProgram program, int number) throws HitRetrievalException {
        super(hitEl, loader, programName, queryIndex, SequenceTypeMapping.forSequenceType(program.summarySequenceType), program, number, readHitId(
                hitEl));
        this.sequenceType = program.summarySequenceType;

    }

    public NcbiBlastHitDocument(Element hitEl, SequenceSelectionWithDocuments sequencesForBQ, SequenceDocument query, String programName, int queryIndex, BlastProgram program, int number) throws HitRetrievalException {
        super(hitEl, sequencesForBQ, query, programName, queryIndex, SequenceTypeMapping.forSequenceType(
                program.summarySequenceType), program, number, readHitId(
                hitEl));
        this.sequenceType = program.summarySequenceType;
    }

    @Override
    public Element toXML() {
        Element xml = super.toXML();
        // An isProtein element already written by the superclass is left alone, so it is never
        // added twice.
        if (xml.getChild("isProtein") == null && sequenceType != null) {
            GeneralUtilities.addChildElement(xml, "isProtein", Boolean.valueOf(
                    sequenceType == SequenceType.AMINO_ACID).toString());
        }
        return xml;
    }

    private static SequenceType parseSequenceType(Element sequenceTypeElement) {
        Element isProteinElement = sequenceTypeElement.getChild("isProtein");
        if (isProteinElement == null) {
            return null;
        } else {
            // Boolean.valueOf gives true only for the text true in any letter case; any other
            // text, including empty, reads as nucleotide.
            return Boolean.valueOf(isProteinElement.getText()) ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
        }
    }

    @Override
    public Object getFieldValue(String code) {
        if(code.equals(DocumentField.ORGANISM_FIELD.getCode()))
            return getOrganism();
        return super.getFieldValue(code);
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> fields = new ArrayList<DocumentField>(super.getDisplayableFields());
        fields.add(DocumentField.ORGANISM_FIELD);
        return fields;
    }

    @Override
    public void fromXML(Element topElement) throws XMLSerializationException {
        // With no isProtein element the superclass gets a null mapping rather than a default one.
        this.sequenceType = parseSequenceType(topElement);
        super.readFromXML(topElement, sequenceType == null ? null : SequenceTypeMapping
                .forSequenceType(parseSequenceType(topElement)));
    }

    /**
     * Example: "hypothetical protein [Homo sapiens]" gives Homo sapiens from inside the brackets.
     * Without brackets, a protein database gives null. Otherwise the whole description is used,
     * cut before any '(' and then trimmed to its leading words.
     */
    public String getOrganism() {
        String description = getDescription();
        int indexOpen = description.indexOf("[");
        int indexClose = description.indexOf("]");
        if (indexOpen >= 0 && indexClose > indexOpen){
            description = description.substring(indexOpen + 1,indexClose);
        } else if (getProgram() != null && getProgram().databaseSequenceType == SequenceType.AMINO_ACID) {
            return null;
        }
        int firstBracket = description.indexOf('(');
        if(firstBracket >= 0) {
            description = description.substring(0, firstBracket);
        }
        int positionOfFirstSpace = description.indexOf(' ');
        // Keeps the first two words, or three when the text starts with PREDICTED:, because start
        // stays 0. For example, "PREDICTED: Mus musculus gene" is cut at the space at index 23,
        // giving PREDICTED: Mus musculus. A single word, or text that starts with a space, gives
        // null.
        if(positionOfFirstSpace > 0) {
            int positionOfSecondSpace = description.indexOf(' ', positionOfFirstSpace + 1);
            int start = 0;
            if(description.startsWith("PREDICTED:")) {
                positionOfSecondSpace = description.indexOf(' ', positionOfSecondSpace+1);
            }
            if(positionOfSecondSpace > 0) {
                return description.substring(start, positionOfSecondSpace);
            }
            return description;
        }
        return null;
    }

    public URN getURN() {
        String accession = getAccession(getHitElement());
        // A hit with a missing or empty accession has no URN, so callers get null.
        if(accession == null || accession.length() == 0) return null;
        return new URN("blast", "genbank", accession);
    }
}
