/*
 * Exposes a byte array of per-residue quality values as a nucleotide graph with no chromatogram
 * data and no end gaps. Each byte is read as an unsigned value from 0 to 255.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

public class CompactQualityOnlyGraph implements ExtendedNucleotideGraph {

    final byte[] qualities;    

    public CompactQualityOnlyGraph(byte[] qualities) {
        this.qualities = qualities;
    }

    public boolean hasSequenceQualities() {
        return true;
    }

    public int getSequenceQuality(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Adding 256 before taking the modulo turns a negative signed byte into its unsigned
        // value, so -56 becomes 200; an out-of-range i fails on the array access.
        return (qualities[i] + 256)%256;
    }

    public int getSequenceLength() {
        return qualities.length;
    }

    public int getChromatogramLength() {
        return 0;
    }

    public int getChromatogramValue(int channel, int position) throws IndexOutOfBoundsException {
        // Callers must check hasChromatogramValues first; this graph has no chromatogram values.
        throw new UnsupportedOperationException("Must not be called since hasChromatogramValues() returned false for this class");
    }

    public boolean hasChromatogramValues(int i) {
        return false;
    }

    public int getChromatogramPositionForResidue(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException("Must not be called since  hasChromatogramPositionsForResidues() returned false for this class");
    }

    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    public int getLeadingGapsLength() {
        return 0;
    }

    public int getTrailingGapsLength() {
        return 0;
    }
}
