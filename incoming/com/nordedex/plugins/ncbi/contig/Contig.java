package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

/**
 * One piece of a contig: a range of another sequence (or a gap) and where it lies in the assembled sequence.
 */
public abstract class Contig {

    public abstract int getLength();

    /** @return the accession of the piece's sequence, or null for a gap */
    public abstract String getAccession();

    /** @return where the piece lies in the assembled sequence */
    public abstract SequenceAnnotationInterval getInterval();
}
