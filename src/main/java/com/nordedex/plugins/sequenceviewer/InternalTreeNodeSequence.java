/*
 * Wraps a name and a sequence as an in-memory sequence document whose date is its construction
 * time. The two static factories pick a private nucleotide or amino-acid subclass. These
 * subclasses add no code of their own, only NucleotideSequenceDocument or
 * AminoAcidSequenceDocument, so callers can tell the sequence kind by type.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;

import java.util.Date;

/**
 * Sequence document held in memory for an internal tree node
 */
abstract class InternalTreeNodeSequence extends DefaultSequenceDocument {

    protected InternalTreeNodeSequence(String name, SequenceCharSequence sequence) {
        // The superclass gets the name, an empty string, the sequence and the current time.
        super(name, "", sequence, new Date());
    }

    static InternalTreeNodeSequence createNucleotide(String name, SequenceCharSequence sequence) {
        return new InternalTreeNodeNucleotideSequence(name, sequence);
    }

    static InternalTreeNodeSequence createAminoAcid(String name, SequenceCharSequence sequence) {
        return new InternalTreeNodeAminoAcidSequence(name, sequence);
    }

    /**
     * Private, so instances come only from the factory methods and are typed by the interface they
     * implement.
     */
    private static final class InternalTreeNodeNucleotideSequence extends InternalTreeNodeSequence implements NucleotideSequenceDocument {

        InternalTreeNodeNucleotideSequence(String name, SequenceCharSequence sequence) {
            super(name, sequence);
        }

    }
    private static final class InternalTreeNodeAminoAcidSequence extends InternalTreeNodeSequence implements AminoAcidSequenceDocument {

        InternalTreeNodeAminoAcidSequence(String name, SequenceCharSequence sequence) {
            super(name, sequence);
        }

    }
}
