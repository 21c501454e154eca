package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.Date;

import jebl.evolution.sequences.SequenceType;

/**
 * Creating sequences and reading their residues.
 */
public final class SequenceUtilities {
    private SequenceUtilities() {
    }

    /**
     * @return a new sequence document of the given type, e.g. nucleotide or amino acid
     */
    public static SequenceDocument createSequence(SequenceType sequenceType, String name, String description, String residues, Date created) {
        return com.nordedex.geneious.publicapi.utilities.SequenceUtilities.createSequenceDocument(sequenceType, name, description, residues, created);
    }

    /**
     * @return the residues of the sequence
     */
    public static CharSequence getCharSequence(SequenceDocument sequence) {
        return sequence.getCharSequence();
    }
}
