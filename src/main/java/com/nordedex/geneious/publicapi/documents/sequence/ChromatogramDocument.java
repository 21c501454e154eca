package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * A special type of NucleotideGraphSequenceDocument for chromatograms.
 */
@Deprecated
public interface ChromatogramDocument extends NucleotideGraphSequenceDocument {
}
