package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

/**
 * Reverse complements the rows of an alignment so that they stay aligned: each row is first padded with
 * gaps to the length of the alignment, so that the column that was last becomes the first in every row.
 * Rows are checked with {@link #analyzeSourceSequence(SequenceDocument)} before any is changed.
 */
public class PublicAlignmentSequenceReverseComplementer {
    private final int alignmentLength;

    /**
     * @param alignmentLength the number of columns of the alignment
     * @param reference       the reference sequence of the alignment, or null; it must be reversible too
     * @throws DocumentOperationException if the reference cannot be reverse complemented
     */
    public PublicAlignmentSequenceReverseComplementer(int alignmentLength, SequenceDocument reference) throws DocumentOperationException {
        this.alignmentLength = alignmentLength;
        if (reference != null) {
            analyzeSourceSequence(reference);
        }
    }

    /**
     * @throws DocumentOperationException if the row cannot be reverse complemented: it is not a nucleotide
     *                                    sequence or it is longer than the alignment
     */
    public void analyzeSourceSequence(SequenceDocument sequence) throws DocumentOperationException {
        if (!(sequence instanceof NucleotideSequenceDocument)) {
            throw new DocumentOperationException("Only nucleotide sequences can be reverse complemented, but " + sequence.getName() + " is not one.");
        }
        if (sequence.getSequenceLength() > alignmentLength) {
            throw new DocumentOperationException(sequence.getName() + " is longer (" + sequence.getSequenceLength()
                    + ") than the alignment (" + alignmentLength + "), so it cannot be reverse complemented with it.");
        }
    }

    /**
     * @return a new sequence holding the reverse complement of the row, aligned to the reversed alignment,
     * with its annotations moved with their residues
     */
    public SequenceDocument getNewSequence(SequenceDocument sequence) {
        StringBuilder padded = new StringBuilder(alignmentLength).append(sequence.getCharSequence());
        while (padded.length() < alignmentLength) {
            padded.append('-');
        }
        CharSequence reversedRow = SequenceUtilities.reverseComplement(padded);
        SequenceDocument reversedResidues = SequenceExtractionUtilities.reverseComplement(sequence, false);
        return SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(reversedResidues, reversedRow);
    }
}
