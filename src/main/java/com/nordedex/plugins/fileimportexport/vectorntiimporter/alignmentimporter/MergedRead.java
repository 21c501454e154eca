/*
 * Holds one read's residues with optional residue positions, qualities and four chromatogram
 * channels, and joins several reads end to end with merge. Each per-read array is joined by
 * concat, which drops the whole merged array to null as soon as any non-empty read lacks that
 * data. toGraph wraps the result in a nucleotide graph whose per-residue arrays are trimmed or
 * zero-padded to the residue count and whose positions are clamped to the trace length.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;

import java.util.List;

/**
 * Merge a list of reads
 */
class MergedRead {
    /**
     * The constructor stores these arrays as given without copying them; any of the three arrays
     * may be null.
     */
    final CharSequence sequence;
    final int[] residuePositions;
    final int[] sequenceQualities;
    final int[][] chromatogramValues;

    MergedRead(CharSequence sequence, int[] residuePositions, int[][] chromatogramValues, int[] sequenceQualities) {
        this.sequence = sequence;
        this.residuePositions = residuePositions;
        this.chromatogramValues = chromatogramValues;
        this.sequenceQualities = sequenceQualities;
    }

    /**
     * A non-empty read built this way makes the merged positions, qualities and every channel null
     * when merged.
     */
    MergedRead(CharSequence sequence) {
        this(sequence, null, null, null);
    }

    /**
     * Through the helpers' actual contents, the positions argument receives concatenated residue
     * positions and the qualities argument receives concatenated qualities.
     */
    static MergedRead merge(List<MergedRead> reads) {
        return new MergedRead(
                concatResidues(reads),
                mergeQualities(reads),
                mergeChromatogramValues(reads),
                mergePositions(reads));
    }

    NucleotideGraph toGraph() {
        // No graph is built without positions; the chromatogram length is taken from channel 0.
        if (residuePositions == null) {
            return null;
        }
        return new ClampedNucleotideGraph(new DefaultNucleotideGraph(
                chromatogramValues,
                padTo(residuePositions),
                padTo(sequenceQualities),
                sequence.length(),
                chromatogramValues[0].length));
    }

    /**
     * Trims or zero-pads an array to the sequence length. For example, with length 5, a 7-element
     * array keeps its first 5 values, and a 3-element array gains two trailing zeros.
     */
    private int[] padTo(int[] positions) {
        if (positions == null) {
            return null;
        }
        int[] result = positions;
        if (positions.length > sequence.length()) {
            result = new int[sequence.length()];
            System.arraycopy(positions, 0, result, 0, sequence.length());
        } else if (positions.length < sequence.length()) {
            result = new int[sequence.length()];
            System.arraycopy(positions, 0, result, 0, positions.length);
        }
        return result;
    }

    /**
     * Delegates everything except residue positions, which it caps at the last trace index.
     */
    private class ClampedNucleotideGraph implements NucleotideGraph {
        final NucleotideGraph graph;

        ClampedNucleotideGraph(NucleotideGraph graph) {
            this.graph = graph;
        }

        public int getChromatogramValue(int nucleotideStateNumber, int graphPosition) throws IndexOutOfBoundsException {
            return graph.getChromatogramValue(nucleotideStateNumber, graphPosition);
        }

        public boolean hasChromatogramValues(int nucleotideStateNumber) {
            return graph.hasChromatogramValues(nucleotideStateNumber);
        }

        public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
            int position = graph.getChromatogramPositionForResidue(residueIndex);
            // For example, with a trace length of 100, a stored position of 120 is reported as 99.
            return position >= getChromatogramLength() ? getChromatogramLength() - 1 : position;
        }

        public boolean hasChromatogramPositionsForResidues() {
            return graph.hasChromatogramPositionsForResidues();
        }

        public int getSequenceQuality(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
            return graph.getSequenceQuality(residueIndex);
        }

        public boolean hasSequenceQualities() {
            return graph.hasSequenceQualities();
        }

        public int getSequenceLength() {
            return graph.getSequenceLength();
        }

        public int getChromatogramLength() {
            return graph.getChromatogramLength();
        }
    }

    /**
     * Collects sequenceQualities. Empty reads add nothing, and qualities that are null or all one
     * value make the merged result null.
     */
    private static int[] mergePositions(List<MergedRead> reads) {
        int[][] groups = new int[reads.size()][];
        for (int i = 0; i < reads.size(); ++i) {
            if (reads.get(i).sequence.length() == 0) {
                groups[i] = new int[0];
            } else if (reads.get(i).hasUniformQualities()) {
                groups[i] = null;
            } else {
                groups[i] = reads.get(i).sequenceQualities;
            }
        }
        return concat(groups);
    }

    /**
     * Collects residuePositions, then forces the result to be non-decreasing, because each read's
     * positions are copied without an offset. For example, [10, 20, 5, 30] becomes [10, 20, 20,
     * 30].
     */
    private static int[] mergeQualities(List<MergedRead> reads) {
        int[][] groups = new int[reads.size()][];
        for (int i = 0; i < reads.size(); ++i) {
            if (reads.get(i).sequence.length() == 0) {
                groups[i] = new int[0];
            } else if (reads.get(i).hasNoPositions()) {
                groups[i] = null;
            } else {
                groups[i] = reads.get(i).residuePositions;
            }
        }
        int[] result = concat(groups);
        if (result != null) {
            for (int i = 1; i < result.length; ++i) {
                if (result[i] < result[i - 1]) {
                    result[i] = result[i - 1];
                }
            }
        }
        return result;
    }

    /**
     * Null positions on a non-empty read count as none; otherwise, true only when every stored
     * position is zero.
     */
    private boolean hasNoPositions() {
        if (residuePositions == null) {
            return sequence.length() != 0;
        }
        for (int residuePosition : residuePositions) {
            if (residuePosition != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null qualities on a non-empty read count as uniform; so does an empty array, and so does an
     * array whose values are all equal.
     */
    private boolean hasUniformQualities() {
        if (sequenceQualities == null) {
            return sequence.length() != 0;
        }
        int value = -1;
        for (int quality : sequenceQualities) {
            if (value == -1) {
                value = quality;
            } else if (quality != value) {
                return false;
            }
        }
        return true;
    }

    private static int[][] mergeChromatogramValues(List<MergedRead> reads) {
        int[][] traces = new int[4][];
        for (int i = 0; i < 4; ++i) {
            traces[i] = mergeChannel(reads, i);
        }
        return traces;
    }

    /**
     * A non-empty read without traces leaves its slot null, so this channel's merged result is
     * null.
     */
    private static int[] mergeChannel(List<MergedRead> reads, int channel) {
        int[][] groups = new int[reads.size()][];
        for (int i = 0; i < reads.size(); ++i) {
            if (reads.get(i).sequence.length() == 0) {
                groups[i] = new int[0];
            } else if (reads.get(i).chromatogramValues != null) {
                groups[i] = reads.get(i).chromatogramValues[channel];
            }
        }
        return concat(groups);
    }

    private static String concatResidues(List<MergedRead> reads) {
        StringBuilder builder = new StringBuilder();
        for (MergedRead read : reads) {
            builder.append(read.sequence);
        }
        return builder.toString();
    }

    /**
     * Returns null when any group is null or the total size is zero. For example, [1, 2], [] and
     * [3] give [1, 2, 3], while [1, 2] and null give null.
     */
    private static int[] concat(int[][] groups) {
        int size = 0;
        for (int[] group : groups) {
            if (group == null) {
                return null;
            }
            size += group.length;
        }
        int[] result = new int[size];
        int offset = 0;
        for (int[] group : groups) {
            if (group != null) {
                System.arraycopy(group, 0, result, offset, group.length);
                offset += group.length;
            }
        }
        return size == 0 ? null : result;
    }
}
