/*
 * Wraps a DefaultAminoAcidSequence as an alignment sequence. The constructors pass everything to
 * AlignmentSequence, either from a sequence plus details of the referenced document or from saved
 * XML.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

/**
 * Class to let AminoAcidSequences be saved to alignments.
 */
class AminoAcidAlignmentSequence extends AlignmentSequence implements AminoAcidSequenceDocument {

    public AminoAcidAlignmentSequence(DefaultAminoAcidSequence sequence, URN referencedDocumentUrn, int referencedDocumentRevisionNumber, boolean referencedDocumentReversed, int referencedDocumentIndex) {
        super(sequence, referencedDocumentUrn, referencedDocumentRevisionNumber, referencedDocumentReversed, referencedDocumentIndex);
    }

    public AminoAcidAlignmentSequence(Element xml) throws XMLSerializationException {
        super(xml);
    }
    
    /**
     * Fixes the sequence type to amino acid for every instance, which the superclass obtains
     * through this override.
     */
    @Override
    protected SequenceType getSequenceType() {
        return SequenceType.AMINO_ACID;
    }

}
