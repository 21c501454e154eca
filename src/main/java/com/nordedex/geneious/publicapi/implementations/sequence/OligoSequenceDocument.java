package com.nordedex.geneious.publicapi.implementations.sequence;

/**
 * A nucleotide sequence that is an oligonucleotide: a primer or probe.
 */
public class OligoSequenceDocument extends DefaultNucleotideSequence {

    /**
     * For XML deserialization only.
     */
    public OligoSequenceDocument() {
    }
}
