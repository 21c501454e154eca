package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * Per-residue qualities and chromatogram traces of a nucleotide sequence (for example a sequencing
 * read). Residue indexes are 0-based and include gaps; nucleotide state numbers are the indexes of the
 * nucleotide states A, C, G, T.
 */
public interface NucleotideGraph {

    /**
     * @return the number of residues (including gaps) this graph covers.
     */
    int getSequenceLength();

    /**
     * @return true if {@link #getSequenceQuality(int)} can be called.
     */
    boolean hasSequenceQualities();

    /**
     * @return the quality of a residue, or Integer.MIN_VALUE if unknown (for example a gap).
     * @throws IndexOutOfBoundsException     if residueIndex is outside the sequence
     * @throws UnsupportedOperationException if this graph has no qualities
     */
    int getSequenceQuality(int residueIndex);

    /**
     * @return the number of positions in the chromatogram traces.
     */
    int getChromatogramLength();

    /**
     * @return true if this graph has a trace for the given nucleotide state.
     */
    boolean hasChromatogramValues(int nucleotideStateNumber);

    /**
     * @return the value of the trace of the given nucleotide state at a chromatogram position.
     * @throws IndexOutOfBoundsException if chromatogramPosition is outside the traces
     */
    int getChromatogramValue(int nucleotideStateNumber, int chromatogramPosition);

    /**
     * @return true if {@link #getChromatogramPositionForResidue(int)} can be called.
     */
    boolean hasChromatogramPositionsForResidues();

    /**
     * @return the chromatogram position of a residue, or Integer.MIN_VALUE if it has none (for example a gap).
     * @throws IndexOutOfBoundsException     if residueIndex is outside the sequence
     * @throws UnsupportedOperationException if this graph has no residue positions
     */
    int getChromatogramPositionForResidue(int residueIndex);
}
