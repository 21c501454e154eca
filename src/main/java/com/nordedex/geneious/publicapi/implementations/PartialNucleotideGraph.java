/*
 * Presents one interval of a base nucleotide graph as a graph of its own, optionally
 * reverse-complemented and optionally with gaps removed. The constructor turns the interval's
 * 1-based inclusive bounds into a chromatogram window, graphStartPosition inclusive to
 * graphEndPosition exclusive, placing each edge halfway between neighbouring residues' trace
 * positions. Accessors map requested indices back to the base: residue indices are mirrored when
 * reversed, then sent through SequenceGapInformation when gaps are removed, then shifted by
 * sequenceIndexOffset; trace positions are mirrored inside the window and shifted by
 * graphStartPosition.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import jebl.evolution.sequences.Nucleotides;

class PartialNucleotideGraph implements NucleotideGraph {
    private final NucleotideGraph base;
    /**
     * True only when reversal is allowed and the interval runs right to left.
     */
    final boolean doReverseComplement;
    private final int graphStartPosition;
    private final int graphEndPosition;
    private final int sequenceIndexOffset;
    private final int sequenceLength;
    private boolean removeGaps;
    private final SequenceGapInformation sequenceGapInformation;
    /**
     * Set when no residue in the interval has a trace position; value and position queries then
     * report nothing.
     */
    private boolean consistsEntirelyOfGaps = false;

    public PartialNucleotideGraph(CharSequence sequence, NucleotideGraph nucleotideGraph, SequenceAnnotationInterval interval, boolean allowReverseComplement, boolean removeGaps) {
        base = nucleotideGraph;
        doReverseComplement = allowReverseComplement && interval.getDirection().equals(SequenceAnnotationInterval.Direction.rightToLeft);
        // Interval bounds are 1-based and inclusive, so minimum 3 and maximum 7 take indices 2 to
        // 6, five characters.
        CharSequence extractionSequence = sequence.subSequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex());
        sequenceGapInformation = removeGaps ? new SequenceGapInformation(extractionSequence) : null;
        sequenceLength = extractionSequence.length();
        this.removeGaps = removeGaps;

        // sequence indices (not chromatogram positions) used when finding the extraction start and end positions
        int start = interval.getMinimumIndex() - 1;
        // Inclusive 0-based index of the last residue in the interval.
        int end = interval.getMaximumIndex() - 1;
        sequenceIndexOffset = start;
        if(base.hasChromatogramPositionsForResidues()) {
            // shrink start and end so that they do not lie on residues without a chromatogram position
            if(start == 0) {
                // we want that first sequence character to be included, so the minimum chromatogram position is position 0
                graphStartPosition = 0;
            } else {
                // Advances start past residues with a negative trace position so the window begins
                // at a residue that has one.
                while(start < end && base.getChromatogramPositionForResidue(start) < 0) {
                    ++start;
                }
                // Reaching end with still no position means the whole interval lacks positions;
                // both final window fields get -1 before the early return.
                if(start == end && base.getChromatogramPositionForResidue(start) < 0) {
                    consistsEntirelyOfGaps = true;
                    graphStartPosition = -1;
                    graphEndPosition = -1;
                    return;
                }
                // work out the arithmetic mean between the position of the residue identified by the extraction start
                // index and the residue *before* that
                int p = base.getChromatogramPositionForResidue(start - 1) >= 0 ? start - 1 : start;
                graphStartPosition = (base.getChromatogramPositionForResidue(start) +
                                        base.getChromatogramPositionForResidue(p)) / 2;
            }
            // An interval reaching the base's last residue takes the chromatogram to its end.
            if(end == base.getSequenceLength() - 1) {
                // we want that last sequence character to be included
                graphEndPosition = base.getChromatogramLength();
            } else {
                int tend = end + 1;
                // find the next residue in the base sequence after the end index that has a chromatogram position
                while(tend < base.getSequenceLength() && base.getChromatogramPositionForResidue(tend) == Integer.MIN_VALUE) {
                    ++tend;
                }
                while(start < end && base.getChromatogramPositionForResidue(end) < 0) {
                    --end;
                }
                // When start was 0 it was never advanced, so this is the check that catches an
                // interval with no positions in that case.
                if(end == start && base.getChromatogramPositionForResidue(end) < 0) {
                    consistsEntirelyOfGaps = true;
                    graphEndPosition = -1;
                    return;
                }
                if(tend == base.getSequenceLength()) {
                    // we just go to the end of the chromatogram anyway
                    graphEndPosition = base.getChromatogramLength();
                } else {
                    // Exclusive end one past the midpoint to the next positioned residue, capped
                    // at the trace length: positions 200 and 220 give 210 + 1 = 211.
                    graphEndPosition = Math.min((base.getChromatogramPositionForResidue(end) +
                                                base.getChromatogramPositionForResidue(tend)) / 2 + 1, base.getChromatogramLength());
                }
            }
            if(graphStartPosition > graphEndPosition) {
                throw new RuntimeException("graphStartPosition (" + graphStartPosition + ") > graphEndPosition (" + graphEndPosition + ")");
            }
        } else {
            // Without per-residue positions no window can be placed, so the chromatogram length is
            // 0.
            graphStartPosition = 0;
            graphEndPosition = 0;
        }
    }

    public int getChromatogramLength() {
        return graphEndPosition - graphStartPosition;
    }

    public int getSequenceLength() {
        // With gaps removed only non-gap characters of the interval count.
        return removeGaps ? sequenceGapInformation.getUngappedSequenceLength() : sequenceLength;
    }

    public boolean hasChromatogramValues(int nucleotideStateNumber) {
        if(consistsEntirelyOfGaps) {
            return false;
        }
        if(doReverseComplement) {
            // A reversed view reads the complementary base trace: asking for one state returns the
            // trace of its complement.
            nucleotideStateNumber = getComplementaryStateNumber(nucleotideStateNumber);
        }
        return base.hasChromatogramValues(nucleotideStateNumber);
    }

    public int getChromatogramValue(int nucleotideStateNumber, int graphPosition) {
        if(doReverseComplement) {
            nucleotideStateNumber = getComplementaryStateNumber(nucleotideStateNumber);
            // Mirrors the position inside the window, so position 0 reads the window's last
            // sample.
            graphPosition = getChromatogramLength() - 1 - graphPosition;
        }
        return base.getChromatogramValue(nucleotideStateNumber, graphStartPosition + graphPosition);
    }

    private int getComplementaryStateNumber(int nucleotideStateNumber) {
        return Nucleotides.getComplementaryState(Nucleotides.getState(nucleotideStateNumber)).getIndex();
    }

    public boolean hasChromatogramPositionsForResidues() {
        return !consistsEntirelyOfGaps && base.hasChromatogramPositionsForResidues();
    }

    public int getChromatogramPositionForResidue(final int residueIndex) {
        // The bound is the ungapped length when gaps are removed.
        if(residueIndex < 0 || residueIndex >= getSequenceLength()) {
            throw new IndexOutOfBoundsException("index=" + residueIndex + " out of range. Expected in range 0<=index<" +
                                                getSequenceLength());
        }
        int index = residueIndex;
        if(doReverseComplement) {
            // reverse the sequence for complement
            index = getSequenceLength() - 1 - index;
        }
        if(removeGaps) {
            index = sequenceGapInformation.getGappedIndex(index);
        }
        int positionInBase = base.getChromatogramPositionForResidue(index + sequenceIndexOffset);
        // The no-position marker is returned as is, not shifted into the window.
        if(positionInBase == Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        // Makes the base position relative to the window start, then mirrors it within the window
        // when reversed.
        final int result = positionInBase - graphStartPosition;
        if(doReverseComplement) {
            // reverse the result for complement
            return getChromatogramLength() - 1 - result;
        }
        return result;
    }

    public boolean hasSequenceQualities() {
        return !consistsEntirelyOfGaps && base.hasSequenceQualities();
    }

    public int getSequenceQuality(int residueIndex) {
        // Same index mapping as getChromatogramPositionForResidue, but without its range check.
        if(doReverseComplement) {
            // reverse the sequence for complement
            residueIndex = getSequenceLength() - 1 - residueIndex;
        }
        if(removeGaps) {
            residueIndex = sequenceGapInformation.getGappedIndex(residueIndex);
        }
        return base.getSequenceQuality(residueIndex + sequenceIndexOffset);
    }
}
