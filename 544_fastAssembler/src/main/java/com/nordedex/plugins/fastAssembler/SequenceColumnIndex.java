/*
 * Indexes the gapped sequences of an alignment by column so that lookups touch only sequences
 * whose span (from the end of the leading gaps to the start of the trailing gaps) can cover a
 * column. Columns are grouped into buckets of bucketWidth, and each bucket lists the indices of
 * the sequences whose span touches any of its columns. Queries filter a bucket's candidates by
 * exact span. Editing methods mutate stored sequences in place, then pass the bucket range taken
 * before the edit to updateBuckets so the lists stay consistent.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.contig.SequenceCharSequenceWithGaps;
import com.nordedex.utilities.IntArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SequenceColumnIndex {
    private final SequenceCharSequenceWithGaps[] sequences;
    private final List<IntArray> buckets;
    private final int bucketWidth;

    /**
     * Example: a longest sequence of 250 with width 100 gives buckets 0 to 2, and a span from
     * column 120 to 180 is listed only in bucket 1.
     */
    public SequenceColumnIndex(SequenceCharSequenceWithGaps[] sequences, int bucketWidth) {
        this.sequences = sequences;
        this.bucketWidth = bucketWidth;
        int maxLength = 0;
        for (SequenceCharSequenceWithGaps sequence : sequences) {
            maxLength = Math.max(maxLength, sequence.length());
        }
        // With no sequences maxLength stays 0, and toBucket(-1) truncates toward zero, giving one
        // bucket for widths above 1.
        final int lastBucket = toBucket(maxLength - 1);
        buckets = new ArrayList<IntArray>(lastBucket);
        for (int i = 0; i <= lastBucket; i++) {
            buckets.add(new IntArray(1));
        }
        for (int i = 0; i < sequences.length; i++) {
            SequenceCharSequenceWithGaps sequence = sequences[i];
            int firstBucket = firstBucket(sequence);
            int lastBucket2 = lastBucket(sequence);
            for (int b = firstBucket; b <= lastBucket2; b++) {
                buckets.get(b).add(i);
            }
        }
    }

    public SequenceCharSequenceWithGaps getSequence(int index) {
        return sequences[index];
    }

    public int size() {
        return sequences.length;
    }

    /**
     * Keeps index i only when leading gaps <= column < trailing gap start. Example: leading 5 and
     * trailing start 20 admit columns 5 to 19. With width 1 every candidate must pass, and a
     * failure throws.
     */
    public int[] getSequenceIndicesAt(int column) {
        IntArray indices = getBucket(column);
        IntArray copy = new IntArray(indices.length);
        for (int i = 0; i < indices.length; i++) {
            int index = indices.array[i];
            SequenceCharSequenceWithGaps sequence = sequences[index];
            if (sequence.getLeadingGapsLength() <= column && sequence.getTrailingGapsStartIndex() > column) {
                copy.add(index);
            } else if (bucketWidth == 1) {
                throw new IllegalStateException(); // should not happen
            }
        }
        return copy.trimmedArray();
    }

    public int[] getSequenceIndicesInRange(int start, int end) {
        return findIndices(start, end, true);
    }

    /**
     * Candidates from several buckets are merged through a set because a sequence appears in every
     * bucket it spans, so the result order follows set iteration. checkOverlap true keeps any
     * overlap with start to end: a span 5 to 19 and range 18 to 30 qualify. false keeps only spans
     * that contain the whole range.
     */
    private int[] findIndices(int start, int end, boolean checkOverlap) {
        int startBucket = toBucket(start);
        int endBucket = toBucket(end);
        IntArray indices;
        if (startBucket == endBucket) {
            indices = getBucket(start);
        } else {
            Set<Integer> set = new HashSet<Integer>();
            for (int b = startBucket; b <= endBucket; b++) {
                IntArray bucket = buckets.get(b);
                for (int i = 0; i < bucket.length; i++) {
                    set.add(bucket.array[i]);
                }
            }
            indices = new IntArray(set.size());
            for (Integer index : set) {
                indices.add(index);
            }
        }
        IntArray copy = new IntArray(indices.length);
        for (int i = 0; i < indices.length; i++) {
            int index = indices.array[i];
            SequenceCharSequenceWithGaps sequence = sequences[index];
            if (checkOverlap) {
                if (sequence.getLeadingGapsLength() <= end && sequence.getTrailingGapsStartIndex() > start) {
                    copy.add(index);
                } else if (bucketWidth == 1) {
                    throw new IllegalStateException(); // should not happen
                }
            } else {
                if (sequence.getLeadingGapsLength() <= start && sequence.getTrailingGapsStartIndex() > end) {
                    copy.add(index);
                }
            }
        }
        return copy.trimmedArray();
    }

    private IntArray getBucket(int column) {
        return buckets.get(toBucket(column));
    }

    /**
     * True only when sequence 0 and every candidate in the column's bucket hold '-' there;
     * sequences outside that bucket are not read.
     */
    public boolean isGapColumn(int column) {
        if (sequences[0].charAt(column) != '-') {
            return false;
        }
        IntArray indices = getBucket(column);
        for (int i = 0; i < indices.length; i++) {
            int index = indices.array[i];
            SequenceCharSequenceWithGaps sequence = sequences[index];
            if (sequence.charAt(column) != '-') {
                return false;
            }
        }
        return true;
    }

    // Moves the selected region of the sequence by the given offset
    public SequenceCharSequenceWithGaps shiftSequence(int seqIndex, int selectedStart, int offset, int selectedLength) {
        return shiftSequenceGaps(seqIndex, selectedStart, selectedStart + offset, selectedLength);
    }

    // Moves the selected region of the sequence with a given index to newStart.
    public SequenceCharSequenceWithGaps shiftSequenceGaps(int seqIndex, int selectedStart, int newStart, int selectedLength) {
        SequenceCharSequenceWithGaps sequence = sequences[seqIndex];
        int firstBucket = firstBucket(sequence);
        int lastBucket = lastBucket(sequence);
        if (selectedStart == newStart) {
            return sequence;
        }
        if (selectedStart < newStart) {
            // Shifting right
            int offset = newStart - selectedStart;
            // Walks from the right end of the selection backwards, so each column moves into space
            // that has already been vacated.
            for (int i = 0; i < selectedLength; i++) {
                int oldPos = selectedStart + selectedLength - 1 - i;
                int newPos = newStart + selectedLength - 1 - i;
                // A gap column is moved by inserting at the destination and then removing at the
                // source.
                if (sequence.isGap(oldPos)) {
                    sequence.insertGapMutable(newPos);
                    sequence.deleteGapMutable(oldPos);
                } else if (oldPos == sequence.getTrailingGapsStartIndex() - 1) {
                    // Shift trailing gaps
                    sequence.trailingGapsLength -= offset;
                    // The residue just before the trailing gaps moves right by shortening the
                    // trailing gaps by offset and adding offset gaps at the last internal
                    // position.
                    sequence.gaps = sequence.gaps.addGap(sequence.internalSequence.length() - 1, offset);
                } else {
                    int offset2 = offset;
                    // While the residue sits right after the leading gaps and is followed by a
                    // gap, the leading gaps grow by one and one internal gap is removed. Any
                    // offset left over is handled by moveGapsLeft.
                    while (offset2 > 0 && oldPos == sequence.getLeadingGapsLength() && sequence.isGap(oldPos + 1)) {
                        // Shift first leading gap
                        ++sequence.leadingGapsLength;
                        sequence.gaps = sequence.gaps.deleteGap(1);
                        ++oldPos;
                        --offset2;
                    }
                    if (offset2 > 0) {
                        sequence.gaps = sequence.gaps.moveGapsLeft(oldPos - sequence.leadingGapsLength + offset2, offset2);
                    }
                }
            }
        } else {
            // Shifting left
            int offset = selectedStart - newStart;
            // Mirrors the right shift, walking from the left end so columns move into vacated
            // space.
            for (int i = 0; i < selectedLength; i++) {
                int oldPos = selectedStart + i;
                int newPos = newStart + i;
                if (sequence.isGap(oldPos)) {
                    sequence.deleteGapMutable(oldPos);
                    sequence.insertGapMutable(newPos);
                } else if (oldPos == sequence.leadingGapsLength) {
                    // Shift leading gaps
                    sequence.leadingGapsLength -= offset;
                    sequence.gaps = sequence.gaps.addGap(1, offset);
                } else {
                    int offset2 = offset;
                    // While the residue sits just before the trailing gaps and is preceded by a
                    // gap, the trailing gaps grow by one and the last internal gap is removed. Any
                    // remainder goes to moveGapsRight.
                    while (offset2 > 0 && oldPos == sequence.getTrailingGapsStartIndex() - 1 && sequence.isGap(oldPos - 1)) {
                        // Shift last trailing gap
                        ++sequence.trailingGapsLength;
                        sequence.gaps = sequence.gaps.deleteGap(sequence.getInternalCharSequenceLength() - sequence.gaps.getTotalLengthOfGaps() - 1);
                        --oldPos;
                        --offset2;
                    }
                    if (offset2 > 0) {
                        sequence.gaps = sequence.gaps.moveGapsRight(newPos - sequence.leadingGapsLength, offset2);
                    }
                }
            }
        }
        sequences[seqIndex] = sequence;
        updateBuckets(seqIndex, firstBucket, lastBucket);
        return sequence;
    }

    /**
     * Removes gap columns from position up to, but not including, position + length. The bucket
     * range is taken before the edit for updateBuckets.
     */
    public void deleteGaps(int seqIndex, int position, int length) {
        SequenceCharSequenceWithGaps sequence = sequences[seqIndex];
        int firstBucket = firstBucket(sequence);
        int lastBucket = lastBucket(sequence);
        sequences[seqIndex].deleteGapsMutable(position, position + length);
        updateBuckets(seqIndex, firstBucket, lastBucket);
    }

    /**
     * Applies the same column range to every sequence, each updating its own buckets.
     */
    public void deleteGapsInAll(int position, int length) {
        for (int seqIndex = 0; seqIndex < sequences.length; seqIndex++) {
            deleteGaps(seqIndex, position, length);
        }
    }

    /**
     * Touches only buckets that entered or left the span. Example: old 2 to 5 and new 3 to 7
     * removes bucket 2 and adds 6 and 7. For disjoint ranges, old 2 to 3 and new 6 to 8, the
     * min/max clamps remove 2 to 3 and add 6 to 8 without overlap.
     */
    private void updateBuckets(int seqIndex, int oldFirstBucket, int oldLastBucket) {
        int newFirstBucket = firstBucket(sequences[seqIndex]);
        int newLastBucket = lastBucket(sequences[seqIndex]);
        if (newFirstBucket < oldFirstBucket) {
            for (int bucket = newFirstBucket; bucket <= Math.min(oldFirstBucket - 1, newLastBucket); bucket++) {
                addToBucket(bucket, seqIndex);
            }
        }
        if (newFirstBucket > oldFirstBucket) {
            for (int bucket = oldFirstBucket; bucket <= Math.min(oldLastBucket, newFirstBucket - 1); bucket++) {
                removeFromBucket(bucket, seqIndex);
            }
        }
        if (newLastBucket > oldLastBucket) {
            for (int bucket = Math.max(oldLastBucket + 1, newFirstBucket); bucket <= newLastBucket; bucket++) {
                addToBucket(bucket, seqIndex);
            }
        }
        if (newLastBucket < oldLastBucket) {
            for (int bucket = Math.max(newLastBucket + 1, oldFirstBucket); bucket <= oldLastBucket; bucket++) {
                removeFromBucket(bucket, seqIndex);
            }
        }
    }

    /**
     * Removes the first match by overwriting it with the last entry and shrinking, so bucket order
     * is not kept. An absent index leaves the bucket unchanged.
     */
    private void removeFromBucket(int bucket, int seqIndex) {
        IntArray array = buckets.get(bucket);
        for (int i = 0; i < array.length; i++) {
            if (array.array[i] == seqIndex) {
                array.array[i] = array.array[array.length - 1];
                --array.length;
                return;
            }
        }
    }

    private void addToBucket(int bucket, int seqIndex) {
        buckets.get(bucket).add(seqIndex);
    }

    private int firstBucket(SequenceCharSequenceWithGaps sequence) {
        return toBucket(sequence.getLeadingGapsLength());
    }

    private int lastBucket(SequenceCharSequenceWithGaps sequence) {
        return toBucket(sequence.getTrailingGapsStartIndex() - 1);
    }

    /**
     * Integer division: with width 100, column 250 falls in bucket 2.
     */
    private int toBucket(int column) {
        return column / bucketWidth;
    }
}
