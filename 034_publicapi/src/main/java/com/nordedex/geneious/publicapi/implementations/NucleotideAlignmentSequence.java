/*
 * Nucleotide form of AlignmentSequence. Each constructor passes its arguments unchanged to the
 * superclass: the short form takes the stored sequence and its gapped alignment characters, the
 * long form also passes the referenced document's URN, revision, orientation and list index, and
 * the Element form reads from XML.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

class NucleotideAlignmentSequence extends AlignmentSequence implements NucleotideSequenceDocument {

    public NucleotideAlignmentSequence(DefaultNucleotideSequence sequenceStoredInAlignmentDocument, CharSequence alignmentSequence, URN referencedDocumentUrn, int referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom, boolean isReferencingDocumentReversed, int sequenceIndexInReferencedSequenceListDocument) {
        super(sequenceStoredInAlignmentDocument, alignmentSequence, referencedDocumentUrn, referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom, isReferencingDocumentReversed, sequenceIndexInReferencedSequenceListDocument);
    }

    public NucleotideAlignmentSequence(DefaultNucleotideSequence sequenceStoredInAlignmentDocument, CharSequence alignmentSequence) {
        super(sequenceStoredInAlignmentDocument, alignmentSequence);
    }

    public NucleotideAlignmentSequence(Element e) throws XMLSerializationException {
        super(e);
    }

    @Override
    protected SequenceType getSequenceType() {
        // Fixes the type to jebl's nucleotide constant for every instance, whichever constructor
        // built it.
        return SequenceType.NUCLEOTIDE;
    }
}
