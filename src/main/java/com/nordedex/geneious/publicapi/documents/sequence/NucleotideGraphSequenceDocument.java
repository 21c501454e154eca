package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * A NucleotideSequenceDocument that also contains a NucleotideGraph.
 */
public interface NucleotideGraphSequenceDocument extends NucleotideSequenceDocument, NucleotideGraph {

}
