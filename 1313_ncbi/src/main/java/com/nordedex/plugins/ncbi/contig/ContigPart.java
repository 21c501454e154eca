/*
 * One piece of a contig, such as a referenced accession range or a gap, with its length, accession
 * and annotation interval.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

public abstract class ContigPart {

    public abstract int getLength();

    public abstract String getAccession();

    public abstract SequenceAnnotationInterval toAnnotationInterval();
}
