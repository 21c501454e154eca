/*
 * Defines what every contig piece offers: its length, its accession and an equivalent annotation
 * interval.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

public abstract class ContigLocation {
    public abstract int getLength();

    public abstract String getAccession();

    /**
     * @return an equivalent annotation interval
     */
    public abstract SequenceAnnotationInterval toAnnotationInterval();
}
