package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

/**
 * Tests whether a site should be stripped from an alignment, or whether it should be retained.
 * 
 */
abstract class SiteFilter {

    final String name;

    /**
     * Whether this site should be stripped.
     *
     * @param site the index of the site to test. Indexed from 0, so valid index values are [0, alignment length - 1]
     * @return true to strip this site, otherwise false.
     * @throws DocumentOperationException if some error occurs determining whether the site should be stripped
     */
    abstract boolean isStripped(int site) throws DocumentOperationException ;

    SiteFilter(String name) {
        this.name = name;
    }

    /**
     * Creates a consensus for the alignment
     * @param alignment - the alignment to create the consensus for
     * @return a consensus created from the given alignment
     * @throws DocumentOperationException if there are problems creating the consensus
     */
    protected static SequenceDocument consensusOf(SequenceAlignmentDocument alignment) throws DocumentOperationException {
        ConsensusOptions optionClone = new ConsensusOptions(alignment);
        optionClone.c(100);
        optionClone.i(false);
        optionClone.a(false);
        return com.nordedex.geneious.common.consensusSequence.g.a(alignment, optionClone, ProgressListener.EMPTY);
    }

    /**
     * Returns the {@link jebl.evolution.sequences.State} associated with the given site. The sequence must be
     * either amino acid or nucleotide.
     *
     * @param sequence the sequence to return the state from
     * @param site the site index to return the state at
     * @return the State at this site
     * @throws DocumentOperationException if the sequence type is neither amino acid nor nucleotide
     */
    protected static State stateAt(SequenceDocument sequence, int site) throws DocumentOperationException {

        // The type is read from each sequence on every call. Callers that loop over many sites pay
        // this cost per site.
        SequenceType sequenceType = SequenceUtilities.getSequenceType(sequence);
        char c = sequence.getCharSequence().charAt(site);
        if(sequenceType == SequenceType.AMINO_ACID) {
            return AminoAcids.getState(c);
        } else if(sequenceType == SequenceType.NUCLEOTIDE) {
            return Nucleotides.getState(c);
        } else {
            throw new DocumentOperationException("Invalid sequenceType: " + sequenceType);
        }
    }
}
