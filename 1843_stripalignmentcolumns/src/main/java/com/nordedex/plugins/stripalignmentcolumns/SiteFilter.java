/*
 * Provides the base for per-site tests over an alignment. Each subclass answers accepts for a
 * single column index. Two static helpers give subclasses a consensus sequence built from the
 * whole alignment and the jebl State found at one position of a sequence.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.f;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

abstract class SiteFilter {
    /**
     * Short phrase naming the criterion, such as "at least one gap".
     */
    final String description;

    SiteFilter(String description) {
        this.description = description;
    }

    /**
     * Returns whether the column at the 0-based siteIndex meets this filter's criterion;
     * implementations read data they gathered when built.
     */
    abstract boolean accepts(int siteIndex) throws DocumentOperationException;

    /**
     * Sets up ConsensusOptions for this alignment and hands them to the builder with an empty
     * progress listener, so no progress is reported while the consensus sequence is made.
     */
    protected static SequenceDocument getConsensusSequence(SequenceAlignmentDocument alignment) throws DocumentOperationException {
        ConsensusOptions options = new ConsensusOptions(alignment);
        options.c(100);
        options.i(false);
        options.a(false);
        return f.a(alignment, options, ProgressListener.EMPTY);
    }

    /**
     * Looks up the character at siteIndex in the amino-acid or nucleotide alphabet, chosen by the
     * sequence's type; any other type, null included, ends in DocumentOperationException.
     */
    protected static State getStateAt(SequenceDocument sequence, int siteIndex) throws DocumentOperationException {
        SequenceType sequenceType = SequenceUtilities.getSequenceType(sequence);
        char code = sequence.getCharSequence().charAt(siteIndex);
        final State state;
        if (sequenceType == SequenceType.AMINO_ACID) {
            state = AminoAcids.getState(code);
        } else if (sequenceType == SequenceType.NUCLEOTIDE) {
            state = Nucleotides.getState(code);
        } else {
            throw new DocumentOperationException("Invalid sequenceType: " + sequenceType);
        }
        return state;
    }
}
