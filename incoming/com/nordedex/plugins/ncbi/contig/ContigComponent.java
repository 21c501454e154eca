package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

/**
 * One component of a contig layout: a range of a named sequence or a gap.
 */
public abstract class ContigComponent {

    public abstract int getLength();

    /** @return the name (accession) of the component's sequence, or null for a gap */
    public abstract String getName();

    /** @return where the component lies in the assembled sequence */
    public abstract SequenceAnnotationInterval getInterval();

    /** @return the accession of the component's sequence, the same as {@link #getName()} */
    public String getAccession() {
        return getName();
    }
}
