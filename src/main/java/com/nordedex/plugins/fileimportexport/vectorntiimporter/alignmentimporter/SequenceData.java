/*
 * Holds a run of bases with optional trace data: per-residue chromatogram positions, per-residue
 * qualities and four chromatogram channels. merge joins a list of entries end to end; a kind of
 * trace data is dropped for the whole result when any non-empty entry lacks it or has no usable
 * values. toGraph turns an entry into a NucleotideGraph whose residue positions are clamped to the
 * chromatogram length. Entries with an empty sequence add nothing to any merged array but never
 * force it to null.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;

import java.util.List;

class SequenceData {
    final CharSequence sequence;
    /**
     * One position per residue, or null when there are none.
     */
    final int[] chromatogramPositions;
    final int[] sequenceQualities;
    final int[][] chromatogramValues;

    SequenceData(CharSequence sequence, int[] chromatogramPositions, int[][] chromatogramValues, int[] sequenceQualities) {
        this.sequence = sequence;
        this.chromatogramPositions = chromatogramPositions;
        this.chromatogramValues = chromatogramValues;
        this.sequenceQualities = sequenceQualities;
    }

    SequenceData(CharSequence bases) {
        this(bases, null, (int[][])null, null);

    }

    static SequenceData merge(List<SequenceData> editHistory) {
        // The second argument is the merged chromatogram positions built by mergeQualities, and
        // the fourth is the merged qualities built by mergeChromatogramPositions.
        return new SequenceData(
                mergeSequences(editHistory),
                mergeQualities(editHistory),
                mergeChromatogramValues(editHistory),
                mergeChromatogramPositions(editHistory)
        );
    }


    /**
     * Returns null when there are no positions; otherwise chromatogramValues must be non-null,
     * because the chromatogram length is taken from its first channel.
     */
    NucleotideGraph toGraph() {
        if(chromatogramPositions == null) {
            return null;
        }
        int[] qualities = sequenceQualities;
        // Qualities beyond the sequence length are dropped: five qualities for a three-base
        // sequence keep the first three.
        if(sequenceQualities != null && sequenceQualities.length > sequence.length()) {
            qualities = new int[sequence.length()];
            System.arraycopy(sequenceQualities, 0, qualities, 0, sequence.length());
        }
        return new ClippedNucleotideGraph(new DefaultNucleotideGraph(chromatogramValues, chromatogramPositions, qualities, sequence.length(), chromatogramValues[0].length));
    }

    /**
     * Passes every call through except getChromatogramPositionForResidue.
     */
    private class ClippedNucleotideGraph implements NucleotideGraph {
        final NucleotideGraph delegate;

        ClippedNucleotideGraph(NucleotideGraph delegate) {
            this.delegate = delegate;
        }

        public int getChromatogramValue(int i, int i1) throws IndexOutOfBoundsException {
            return delegate.getChromatogramValue(i, i1);
        }

        public boolean hasChromatogramValues(int i) {
            return delegate.hasChromatogramValues(i);
        }

        public int getChromatogramPositionForResidue(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
            int chromatogramPositionForResidue = delegate.getChromatogramPositionForResidue(i);
            // A position at or past the end is clamped to the last point: with a chromatogram
            // length of 500, a position of 512 becomes 499.
            return chromatogramPositionForResidue >= getChromatogramLength() ? getChromatogramLength() - 1 : chromatogramPositionForResidue;
        }

        public boolean hasChromatogramPositionsForResidues() {
            return delegate.hasChromatogramPositionsForResidues();
        }

        public int getSequenceQuality(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
            return delegate.getSequenceQuality(i);
        }

        public boolean hasSequenceQualities() {
            return delegate.hasSequenceQualities();
        }

        public int getSequenceLength() {
            return delegate.getSequenceLength();
        }

        public int getChromatogramLength() {
            return delegate.getChromatogramLength();
        }
    }


    /**
     * Concatenates each entry's qualities. An empty sequence adds an empty array, and an entry
     * whose qualities are null or all equal makes the whole result null. Example: [20, 31] and
     * [15] give [20, 31, 15], but [20, 31] and [30, 30] give null.
     */
    private static int[] mergeChromatogramPositions(List<SequenceData> editHistory) {
        int[][] arrays = new int[editHistory.size()][];
        for(int i = 0; i < editHistory.size(); i++) {
            if(editHistory.get(i).sequence.length() == 0) { // Special edge case
                arrays[i] = new int[0];
            } else if(editHistory.get(i).hasUniformQualities()) {
                arrays[i] = null;
            } else {
                arrays[i] = editHistory.get(i).sequenceQualities;
            }
        }
        return concatenate(arrays);
    }

    /**
     * Concatenates each entry's chromatogram positions, giving null if any non-empty entry has
     * null or all-zero positions. Any position lower than the one before it is then raised to
     * match. Example: [10, 20] and [5, 30] give [10, 20, 20, 30].
     */
    private static int[] mergeQualities(List<SequenceData> editHistory) {
        int[][] arrays = new int[editHistory.size()][];
        for(int i = 0; i < editHistory.size(); i++) {
            if(editHistory.get(i).sequence.length() == 0) { // Special edge case
                arrays[i] = new int[0];
            } else if(editHistory.get(i).hasAllZeroPositions()) {
                arrays[i] = null;
            } else {
                arrays[i] = editHistory.get(i).chromatogramPositions;
            }
        }
        int[] concatenated = concatenate(arrays);
        if(concatenated != null) {
            for(int i = 1; i < concatenated.length; i++) {
                if(concatenated[i] < concatenated[i - 1]) {
                    concatenated[i] = concatenated[i - 1]; // keep the positions non-decreasing
                }
            }
        }
        return concatenated;
    }

    /**
     * Null positions count as all zero for a non-empty sequence, and an empty array also counts as
     * all zero.
     */
    private boolean hasAllZeroPositions() {
        if(chromatogramPositions == null) {
            return sequence.length() != 0;
        }
        for(int pos : chromatogramPositions) {
            if(pos != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null qualities count as uniform for a non-empty sequence, and an empty array counts as
     * uniform too; -1 marks that no value has been seen yet.
     */
    private boolean hasUniformQualities() {
        if(sequenceQualities == null) {
            return sequence.length() != 0;
        }
        int uniformQuality = -1;
        for(int quality : sequenceQualities) {
            if(uniformQuality == -1) {
                uniformQuality = quality;
            } else if(quality != uniformQuality) {
                return false;
            }
        }
        return true;
    }

    /**
     * Always returns four slots, each of which may be null after merging.
     */
    private static int[][] mergeChromatogramValues(List<SequenceData> editHistory) {
        int[][] values = new int[4][];
        for(int i = 0; i < 4; i++) {
            values[i] = mergeChannel(editHistory, i);
        }
        return values;
    }

    private static int[] mergeChannel(List<SequenceData> editHistory, int channelNumber) {
        int[][] arrays = new int[editHistory.size()][];
        for(int i = 0; i < editHistory.size(); i++) {
            if(editHistory.get(i).sequence.length() == 0) { // Special edge case
                arrays[i] = new int[0];
            } else if(editHistory.get(i).chromatogramValues != null) {
                arrays[i] = editHistory.get(i).chromatogramValues[channelNumber];
            }
        }
        return concatenate(arrays);
    }


    private static String mergeSequences(List<SequenceData> editHistory) {
        StringBuilder sb = new StringBuilder();
        for(SequenceData editEntry : editHistory) {
            sb.append(editEntry.sequence);
        }
        return sb.toString();
    }

    /**
     * @param arrays The arrays to combine.
     * @return The passed in arrays combined into a single one - or null if any of the passed in arrays were null
     * or the combined length is zero.
     */
    private static int[] concatenate(int[][] arrays) {
        // Summing first lets the result be allocated once at its final size.
        int totalLength = 0;
        for(int[] arr : arrays) {
            if(arr == null) {
                return null;
            }
            totalLength += arr.length;
        }

        int[] value = new int[totalLength];
        // offset is where the next input array starts in the result.
        int offset = 0;
        for(int[] arr : arrays) {
            if(arr == null) {
                continue;
            }
            System.arraycopy(arr, 0, value, offset, arr.length);
            offset += arr.length;
        }
        return totalLength == 0 ? null : value;
    }



}
