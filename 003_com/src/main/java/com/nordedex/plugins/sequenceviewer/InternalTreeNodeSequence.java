package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;

import java.util.Date;

/** Sequence document for an internal node of a tree. */
abstract class InternalTreeNodeSequence extends DefaultSequenceDocument {

    /**
     * Description is empty and the creation date is the construction time.
     */
    protected InternalTreeNodeSequence(String name, SequenceCharSequence sequence) {
        super(name, "", sequence, new Date());
    }

    /** Get an internal tree node instance for nucleotide sequences. */
    static InternalTreeNodeSequence getNucleotideInstance(String name, SequenceCharSequence sequence) {
        return new InternalTreeNodeNucleotideSequence(name, sequence);
    }

    /** Get an internal tree node instance for amino acid sequences. */
    static InternalTreeNodeSequence getAminoAcidInstance(String name, SequenceCharSequence sequence) {
        return new InternalTreeNodeAminoAcidSequence(name, sequence);
    }

    /** {@link InternalTreeNodeSequence} specialized for amino acid sequences.
     */
    private final static class InternalTreeNodeAminoAcidSequence extends InternalTreeNodeSequence
            implements AminoAcidSequenceDocument {

        InternalTreeNodeAminoAcidSequence(String name, SequenceCharSequence sequence) {
            super(name, sequence);
        }
    }

    /** {@link InternalTreeNodeSequence} specialized for nucleotide sequences.
     */
    private final static class InternalTreeNodeNucleotideSequence extends InternalTreeNodeSequence
            implements NucleotideSequenceDocument {

        InternalTreeNodeNucleotideSequence(String name, SequenceCharSequence sequence) {
            super(name, sequence);
        }
    }
}
