package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * A document containing a nucleotide (DNA or RNA) sequence.
 */
public interface NucleotideSequenceDocument extends SequenceDocument {
}
