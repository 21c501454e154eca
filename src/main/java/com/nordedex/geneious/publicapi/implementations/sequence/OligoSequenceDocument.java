package com.nordedex.geneious.publicapi.implementations.sequence;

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
}
