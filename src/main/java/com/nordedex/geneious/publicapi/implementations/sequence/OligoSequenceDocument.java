package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

import java.util.Date;

/**
 * A nucleotide sequence that is an oligonucleotide: a primer or probe.
 */
public class OligoSequenceDocument extends DefaultNucleotideSequence {

    /**
     * For XML deserialization only.
     */
    public OligoSequenceDocument() {
    }

    public OligoSequenceDocument(String name, String description, CharSequence residues, Date creationDate) {
        super(name, description, residues, creationDate);
    }

    /**
     * Makes an oligo from a copy of the sequence (name, description, residues, annotations), created now.
     */
    public OligoSequenceDocument(NucleotideSequenceDocument sequence) {
        super(sequence, new Date());
    }
}
