/*
 * Defines the per-column test that decides which alignment columns are removed, plus two shared
 * helpers for filters that classify columns from one derived sequence. Subclasses implement
 * isStripped, consensusOf builds that sequence once, and stateAt turns one of its characters into
 * a jebl State.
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

abstract class ColumnFilter {

    /**
     * Text naming the kind of column; it is placed into the error raised when no column is
     * stripped.
     */
    final String label;

    ColumnFilter(String label) {
        this.label = label;
    }

    /**
     * Column is a 0-based alignment index; true means the column is removed.
     */
    abstract boolean isStripped(int column) throws DocumentOperationException;

    protected static SequenceDocument consensusOf(SequenceAlignmentDocument alignment) {
        ConsensusOptions options = new ConsensusOptions(false, alignment.isFreeEndGapAlignment(), false);
        options.a(100);
        options.e(false);
        options.a(false);
        return c.a(alignment, options, ProgressListener.EMPTY);
    }

    /**
     * Sequence types other than amino acid or nucleotide throw rather than return null; column
     * must be within the sequence length or charAt throws.
     */
    protected static State stateAt(SequenceDocument consensus, int column) throws DocumentOperationException {
        SequenceType sequenceType = SequenceUtilities.getSequenceType(consensus);
        char charState = consensus.getCharSequence().charAt(column);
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
