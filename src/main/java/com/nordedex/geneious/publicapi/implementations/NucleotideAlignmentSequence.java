/*
 * Nucleotide form of an alignment row, adding only a fixed sequence type to AlignmentSequence.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

class NucleotideAlignmentSequence extends AlignmentSequence implements NucleotideSequenceDocument {
    /**
     * The referenced-document arguments are handed unchanged to the superclass.
     */
    public NucleotideAlignmentSequence(DefaultNucleotideSequence document, URN referencedDocumentUrn, int referencedDocumentRevisionNumber, boolean referencedDocumentReversed, int referencedDocumentIndex) {
        super(document, referencedDocumentUrn, referencedDocumentRevisionNumber, referencedDocumentReversed, referencedDocumentIndex);
    }

    public NucleotideAlignmentSequence(Element xml) throws XMLSerializationException {
        super(xml);
    }

    @Override
    protected SequenceType getSequenceType() {
        return SequenceType.NUCLEOTIDE;
    }
}
