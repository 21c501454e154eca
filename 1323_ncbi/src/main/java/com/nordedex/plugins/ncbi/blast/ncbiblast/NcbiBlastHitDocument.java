/*
 * A BLAST hit document for NCBI results that records whether the hit sequences are protein or
 * nucleotide and exposes an organism field taken from the hit description. The constructors take
 * the sequence type from the program's summary type. toXML writes it as an isProtein child, and
 * fromXML reads that child back to choose the alphabet before the superclass loads the rest.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.blast.SequenceAlphabet;
import com.nordedex.utilities.ElementUtilities;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class NcbiBlastHitDocument extends AbstractBlastHitDocument {
    /**
     * Null after fromXML when the stored element has no isProtein child.
     */
    private SequenceType sequenceType;
    private static final String IS_PROTEIN_KEY = "isProtein";

    /**
     * Leaves all state unset until fromXML fills it.
     */
    public NcbiBlastHitDocument() {
    }

    public NcbiBlastHitDocument(Element hsp, AbstractBlastHitDocument.SequenceInfo queryBlasted, String hitId, int alignmentLength, BlastProgram program, int frame) throws HitRetrievalException {
        super(hsp, queryBlasted, hitId, alignmentLength, SequenceAlphabet.forSequenceType(program.summarySequenceType), program, frame, readHitDescription(hsp));
        this.sequenceType = program.summarySequenceType;
    }

    public NcbiBlastHitDocument(Element hsp, SequenceSelectionWithDocuments queryBlasted, SequenceDocument hit, String hitId, int alignmentLength, BlastProgram program, int frame) throws HitRetrievalException {
        super(hsp, queryBlasted, hit, hitId, alignmentLength, SequenceAlphabet.forSequenceType(program.summarySequenceType), program, frame, readHitDescription(hsp));
        this.sequenceType = program.summarySequenceType;
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType type) {
        // Requires at least Version6_0, or the superclass's version if that is later.
        Geneious.MajorVersion my = Geneious.MajorVersion.max(new Geneious.MajorVersion[]{Geneious.MajorVersion.Version6_0, super.getVersionSupport(type)});
        return my;
    }

    @Override
    public Element toXML(Geneious.MajorVersion version, ProgressListener progressListener) {
        Element element = super.toXML(version, progressListener);
        // Adds the flag only when the superclass has not already written one and the type is
        // known; it is "true" only for AMINO_ACID.
        if (element.getChild(IS_PROTEIN_KEY) == null && sequenceType != null) {
            ElementUtilities.setChild(element, IS_PROTEIN_KEY, Boolean.valueOf(sequenceType == SequenceType.AMINO_ACID).toString());
        }
        return element;
    }

    /**
     * Maps the isProtein child to a sequence type: missing gives null, "true" gives AMINO_ACID,
     * and any other text gives NUCLEOTIDE.
     */
    private static SequenceType readAccession(Element element) {
        final Element isProtein = element.getChild(IS_PROTEIN_KEY);
        return isProtein == null ? null : (Boolean.valueOf(isProtein.getText()) ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE);
    }

    @Override
    public Object getFieldValue(String code) {
        // The organism value is recomputed from the description on every request; all other codes
        // go to the superclass.
        if (code.equals(DocumentField.ORGANISM_FIELD.getCode())) {
            return isQueryLinked();
        }
        return super.getFieldValue(code);
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> ret = new ArrayList<DocumentField>(super.getDisplayableFields());
        // The organism column is appended after the superclass fields.
        ret.add(DocumentField.ORGANISM_FIELD);
        return ret;
    }

    public void fromXML(Element element) throws XMLSerializationException {

        sequenceType = readAccession(element);
        // A null type leads to a null alphabet being passed to the superclass loader.
        super.loadFromXML(element, sequenceType == null ? null : SequenceAlphabet.forSequenceType(readAccession(element)));
    }

    /**
     * Extracts the organism name from the hit description: the text in square brackets if present,
     * otherwise the leading words of the description.
     *
     * @return the organism name, or null if none could be found or the description has no brackets
     *         and the database was a protein database
     */
    public String isQueryLinked() {
        String description = getDescription();
        int bracketStart = description.indexOf("[");
        int bracketEnd = description.indexOf("]");

        // Bracketed text wins for any program. Without brackets, only a program whose database
        // type is AMINO_ACID gives null; others parse the whole description.
        if (bracketStart >= 0 && bracketEnd > bracketStart) {
            description = description.substring(bracketStart + 1, bracketEnd);
        } else if (getProgram() == null || getProgram().databaseSequenceType != SequenceType.AMINO_ACID) {
            //nucleotide or unknown
        } else {
            return null;
        }

        // Drops everything from the first '('. For example, "Escherichia coli (strain K12)"
        // becomes "Escherichia coli " before the word split below.
        int parenthesesStart = description.indexOf('(');
        if (parenthesesStart >= 0) {
            description = description.substring(0, parenthesesStart);
        }

        // Keeps the first two words. In "Escherichia coli " the spaces fall at 11 and 16, which
        // gives "Escherichia coli". A single word, or text starting with a space, gives null.
        int spaceIndex = description.indexOf(' ');
        if (spaceIndex > 0) {
            spaceIndex = description.indexOf(' ', spaceIndex + 1);
            int substringStartIndex = 0;
            // A "PREDICTED:" prefix takes one more word, so "PREDICTED: Pan troglodytes gene"
            // gives "PREDICTED: Pan troglodytes".
            if (description.startsWith("PREDICTED:")) {
                spaceIndex = description.indexOf(' ', spaceIndex + 1);
            }

            // With no second space, the text is already two words, such as "Mus musculus", and is
            // returned whole.
            if (spaceIndex > 0) {
                return description.substring(substringStartIndex, spaceIndex);
            } else {
                return description;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns a URN based on the GI number and the genbank service
     */
    @Override
    public URN getURN() {
        String gi = extractGi(getHitId());
        // A hit id with no GI gives no URN, rather than a URN with an empty key.
        if (gi == null || gi.length() == 0) {
            return null;
        }
        return new URN("blast", "genbank", gi);
    }
}
