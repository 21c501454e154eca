/*
 * Nucleotide graph that also reports leading and trailing gap lengths.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

public interface ExtendedNucleotideGraph extends NucleotideGraph {

    public int getLeadingGapsLength();

    public int getTrailingGapsLength();

}
