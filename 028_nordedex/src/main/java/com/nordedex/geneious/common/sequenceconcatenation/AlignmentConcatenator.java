/*
 * Adapts sequence alignments to the shared concatenation steps of AbstractSequenceConcatenator.
 * Each input document is unwrapped into an alignment, its rows are exposed as a sequence list, and
 * rows that need filling are made as all-gap sequences of the matching residue type. The collected
 * rows are finally wrapped into one new alignment document under a unique name.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

import jebl.evolution.sequences.SequenceType;

/**
 * Concatenates sequence alignments
 */
class AlignmentConcatenator extends AbstractSequenceConcatenator<SequenceAlignmentDocument>{

    AlignmentConcatenator(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        super(documents);
    }

    @Override
    protected SequenceAlignmentDocument wrapDocuments(List<SequenceDocument> sequences) {
        // The alignment constructor takes an array, so the joined rows are copied into one of
        // exactly their size.
        SequenceDocument[] sequencesArray = sequences.toArray(new SequenceDocument[sequences.size()]);
        return new DefaultAlignmentDocument(sequencesArray, null, null,
                DocumentUtilities.getUniqueNameForDocument("Concatenated alignments"));
    }

    @Override
    protected SequenceAlignmentDocument[] convertDocuments(AnnotatedPluginDocument[] documents) throws DocumentOperationException {

        SequenceAlignmentDocument[] toReturn = new SequenceAlignmentDocument[documents.length];
        for(int i = 0; i < documents.length; i++) {
            // Each input must hold an alignment, because this cast throws for any other document
            // type.
            toReturn[i] = (SequenceAlignmentDocument) documents[i].getDocument();
        }
        return toReturn;
    }

    @Override
    protected List<SequenceDocument> getDocuments(SequenceAlignmentDocument doc) {
        return doc.getSequences();
    }

    @Override
    protected SequenceDocument createDocument(SequenceType type, int length) {
        // Only an amino acid type gives protein gaps; any other type, including null, gives a
        // nucleotide gap row of the requested length.
        return (type == SequenceType.AMINO_ACID) ? SequenceOfGaps.createAminoAcid(length, "", "") :
                SequenceOfGaps.createNucleotide(length, "", "");
    }

    @Override
    protected int getOffset(SequenceAlignmentDocument document) {
        // The alignment width is read from its first row, so the alignment needs at least one
        // sequence.
        return document.getSequence(0).getSequenceLength();
    }
}
