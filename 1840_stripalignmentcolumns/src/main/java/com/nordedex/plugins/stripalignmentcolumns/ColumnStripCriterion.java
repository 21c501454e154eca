/*
 * Defines the per-column test that decides whether an alignment column is removed, plus two static
 * helpers for its implementations. consensusOf reduces an alignment to one SequenceDocument by
 * passing ConsensusOptions built for that alignment to c.a. stateAt maps the character at a column
 * of such a sequence to a jebl State, choosing the amino-acid or nucleotide alphabet from the
 * sequence's type.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.c;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

abstract class ColumnStripCriterion {
    /**
     * Short phrase naming the rule, fixed at construction; the implementations pass wording such
     * as "nothing but gaps" or "at least 40% gaps".
     */
    final String description;

    ColumnStripCriterion(String description) {
        this.description = description;
    }

    /**
     * @param columnIndex the index of the column being considered for removal
     * @return true if the column at the specified index needs to be removed from the alignment
     * @throws DocumentOperationException
     */
    abstract boolean isStripped(int columnIndex) throws DocumentOperationException;

    protected static SequenceDocument consensusOf(SequenceAlignmentDocument alignment1) throws DocumentOperationException {
        ConsensusOptions consensusOptions = new ConsensusOptions(alignment1);
        consensusOptions.a(100);
        consensusOptions.e(false);
        consensusOptions.a(false);
        return c.a(alignment1, consensusOptions, ProgressListener.EMPTY);
    }

    /**
     * The index is zero-based into the character sequence, so it must be below the sequence
     * length; any type other than amino acid or nucleotide, including null, throws instead of
     * guessing an alphabet.
     */
    protected static State stateAt(SequenceDocument consensus, int index) throws DocumentOperationException {
        SequenceType sequenceType = SequenceUtilities.getSequenceType(consensus);

        char charState = consensus.getCharSequence().charAt(index);
        State state;
        if(sequenceType == SequenceType.AMINO_ACID) {
            state = AminoAcids.getState(charState);
        }
        else if(sequenceType == SequenceType.NUCLEOTIDE) {
            state = Nucleotides.getState(charState);
        }
        else {
            throw new DocumentOperationException("Invalid sequenceType: " + sequenceType);
        }
        return state;
    }

}
