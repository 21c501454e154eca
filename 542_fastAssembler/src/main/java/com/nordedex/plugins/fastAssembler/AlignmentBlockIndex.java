/*
 * Keeps a set of aligned sequences together with a block index. Columns are grouped into blocks of
 * blockSize, and each block's bucket lists the indices of the sequences whose span [start, end)
 * touches that block. Queries by column or by column range read only the matching buckets, then
 * filter those candidates by each sequence's exact start and end. The methods that move gaps or
 * extend sequences first record the sequence's start and end blocks, then call updateBuckets so
 * the buckets match the new span. A span change made on an object returned by getSequence does not
 * update the buckets.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.alignment.AlignedSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.utilities.IntList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlignmentBlockIndex {
    private final AlignedSequence[] sequences;
    // One bucket per block of columns, listing the sequences that overlap that block.
    private final List<IntList> blockBuckets;
    /**
     * Number of columns per bucket. It must be positive because bucketIndex divides by it. With a
     * value of 1 each bucket is a single column, and the query methods treat any candidate that
     * does not cover the column as an error.
     */
    private final int blockSize;

    public AlignmentBlockIndex(SequenceCharSequence[] sequences, int blockSize) {
        this(wrapSequences(sequences), blockSize);
    }

    /**
     * Wraps each raw sequence in a new AlignedSequence and keeps the array order, so indices match
     * the input.
     */
    private static AlignedSequence[] wrapSequences(SequenceCharSequence[] sequences) {
        AlignedSequence[] wrapped = new AlignedSequence[sequences.length];
        for (int i = 0; i < sequences.length; i++) {
            wrapped[i] = new AlignedSequence(sequences[i]);
        }
        return wrapped;
    }

    public AlignmentBlockIndex(AlignedSequence[] sequences, int blockSize) {
        this.sequences = sequences;
        this.blockSize = blockSize;
        int maxLength = 0;
        for (AlignedSequence sequence : sequences) {
            maxLength = Math.max(maxLength, sequence.getLength());
        }
        // Buckets are sized from the longest sequence. A maxLength of 120 with blockSize 50 gives
        // last = 119 / 50 = 2, so buckets 0, 1 and 2 are created. The ArrayList argument is only
        // an initial capacity.
        int last = bucketIndex(maxLength - 1);
        blockBuckets = new ArrayList<IntList>(last);
        for (int i = 0; i <= last; i++) {
            blockBuckets.add(new IntList(1));
        }
        // Each sequence index is added to every bucket from the block of its first column to the
        // block of its last column. A sequence that spans several blocks therefore appears once in
        // each of them.
        for (int i = 0; i < sequences.length; i++) {
            AlignedSequence sequence = sequences[i];
            int first = startBucket(sequence);
            int end = endBucket(sequence);
            for (int bucket = first; bucket <= end; bucket++) {
                blockBuckets.get(bucket).add(i);
            }

        }
    }

    public AlignedSequence getSequence(int index) {
        return sequences[index];
    }

    public int getSequenceCount() {
        return sequences.length;
    }

    /**
     * Returns the indices of sequences with start <= position < end. Candidates come only from the
     * position's bucket. They are then filtered by exact bounds, because a bucket holds every
     * sequence that touches any column of its block.
     */
    public int[] getCoveringIndices(int position) {
        IntList bucket = getBucket(position);
        IntList result = new IntList(bucket.size);
        
        for (int i = 0; i < bucket.size; i++) {
            int idx = bucket.values[i];
            AlignedSequence sequence = sequences[idx];
            if (sequence.getStart() <= position && sequence.getEnd() > position) {
                result.add(idx);
            } else if(blockSize == 1) {
                throw new IllegalStateException();
            }
        }
        return result.toArray();
    }

    /**
     * Returns sequences that span the whole range, meaning their start <= start and their
     * exclusive end > end.
     */
    public int[] getIndicesInRange(int start, int end) {
        return collectIndicesInRange(start, end, false);
    }

    /**
     * Returns sequences that overlap the range at any column, meaning their start <= end and their
     * end > start; both range bounds are treated as inclusive.
     */
    public int[] getIndicesInRangeStrict(int start, int end) {
        return collectIndicesInRange(start, end, true);
    }

    private int[] collectIndicesInRange(int start, int end, boolean strict) {
        int firstBucket = bucketIndex(start);
        int lastBucket = bucketIndex(end);
        IntList candidates;
        // When both ends fall in the same block, that bucket is used directly. Otherwise the
        // buckets are merged through a HashSet, because a sequence spanning several blocks is
        // listed in each one; the merged order is whatever the set yields.
        if (firstBucket == lastBucket) {
            candidates = getBucket(start);
        } else {
            Set<Integer> set = new HashSet<Integer>();
            for (int i = firstBucket; i <= lastBucket; i++) {
                IntList bucket = blockBuckets.get(i);
                for (int j = 0; j < bucket.size; j++) {
                    set.add(bucket.values[j]);
                }
            }
            candidates = new IntList(set.size());
            for (Integer integer : set) {
                candidates.add(integer);
            }

        }
        IntList result = new IntList(candidates.size);
        for (int i = 0; i < candidates.size; i++) {
            int idx = candidates.values[i];
            AlignedSequence sequence = sequences[idx];
            if (strict) {
                if (sequence.getStart() <= end && sequence.getEnd() > start) {
                    result.add(idx);
                } else if(blockSize == 1) {
                    throw new IllegalStateException();
                }
            } else if (sequence.getStart() <= start && sequence.getEnd() > end) {
                result.add(idx);
            }
        }
        return result.toArray();
    }

    private IntList getBucket(int position) {
        return blockBuckets.get(bucketIndex(position));
    }

    /**
     * Returns true only if sequence 0 and every sequence in the position's bucket have '-' at that
     * column. Sequence 0 is checked first as a quick exit, and it is checked even when it is not
     * in that bucket.
     */
    public boolean isGapColumn(int position) {
        if (sequences[0].charAt(position) != '-') {
            return false;
        }
        IntList bucket = getBucket(position);
        for (int i = 0; i < bucket.size; i++) {
            int idx = bucket.values[i];
            if (sequences[idx].charAt(position) != '-') {
                return false;
            }
        }
        return true;
    }

    public AlignedSequence shiftSequence(int index, int from, int length, int count) {
        // Converts a length into an exclusive end column, so from 10 with length 3 gives to 13.
        return shiftSequenceRegion(index, from, from + length, count);
    }

    /**
     * Moves columns from to from + count - 1 of one sequence by to - from places, handling one
     * column at a time as either a gap or a residue. It then repairs the buckets.
     */
    public AlignedSequence shiftSequenceRegion(int index, int from, int to, int count) {
        AlignedSequence sequence = sequences[index];

        // The old block range must be read before the sequence is edited, because updateBuckets
        // compares it with the range after the edit.
        final int oldStart = startBucket(sequence);
        final int oldEnd = endBucket(sequence);

        // Equal positions mean nothing moves, so neither the sequence nor the buckets change.
        if (from == to) {
            return sequence;
        } else if (from < to) {
            int shift = to - from;
            // Moving right, columns are taken from the rightmost one down, so a moved column never
            // lands on one not yet processed. For from 4, to 6 and count 3, the pairs are 6→8, 5→7
            // and 4→6.
            for (int i = 0; i < count; i++) {
                int from2 = from + count - 1 - i;
                int to2 = to + count - 1 - i;
                if (sequence.isGap(from2)) {
                    sequence.insertGap(to2);
                    sequence.removeGap(from2);
                } else if (from2 == sequence.getEnd() - 1) {
                    sequence.end -= shift;
                    sequence.gaps = sequence.gaps.expandAt(sequence.residues.length() - 1, shift);
                } else {
                    int remaining = shift;
                    // While the residue sits in the first column and is followed by a gap, start
                    // advances by one column and a leading gap is dropped, using up one step of
                    // the shift. Whatever shift remains is applied by shifting the gaps right.
                    while (remaining > 0 && from2 == sequence.getStart() && sequence.isGap(from2 + 1)) {
                        sequence.start++;
                        remaining--;
                        from2++;
                        sequence.gaps = sequence.gaps.shrinkAt(1);
                    }
                    if (remaining > 0) {
                        sequence.gaps = sequence.gaps.shiftRight(from2 - sequence.start + remaining, remaining);
                    }
                }
            }
        } else { // to < from
            int shift = from - to;
            // Moving left, columns are taken in ascending order, mirroring the rightward case. For
            // from 6, to 4 and count 3, the pairs are 6→4, 7→5 and 8→6.
            for (int i = 0; i < count; i++) {
                int from2 = from + i;
                int to2 = to + i;
                if (sequence.isGap(from2)) {
                    sequence.removeGap(from2);
                    sequence.insertGap(to2);
                } else if (from2 == sequence.start) {
                    sequence.start -= shift;
                    sequence.gaps = sequence.gaps.expandAt(1, shift);
                } else {
                    int remaining = shift;
                    // Mirrors the rightward loop. While the residue is the last column and has a
                    // gap before it, end grows by one and one trailing gap is dropped; the rest of
                    // the shift moves gaps left from to2.
                    while (remaining > 0 &&
                           from2 == sequence.getEnd() - 1 &&
                           sequence.isGap(from2 - 1))
                    {
                        sequence.end++;
                        remaining--;
                        from2--;
                        sequence.gaps = sequence.gaps.shrinkAt(sequence.getGappedLength() - sequence.gaps.size() - 1);
                    }
                    if (remaining > 0) {
                        sequence.gaps = sequence.gaps.shiftLeft(to2 - sequence.start, remaining);
                    }
                }
            }
        }
        sequences[index] = sequence;
        updateBuckets(index, oldStart, oldEnd);
        return sequence;
    }

    /**
     * Inserts length gap columns at position in one sequence, then moves its bucket entries to
     * match its new span.
     */
    public void extendSequence(int index, int position, int length) {
        AlignedSequence sequence = sequences[index];
        int oldStart = startBucket(sequence);
        int oldEnd = endBucket(sequence);
        sequences[index].insertGaps(position, position + length);
        updateBuckets(index, oldStart, oldEnd);
    }

    /**
     * Calls extendSequence on every sequence in index order, so each one gets its own bucket
     * update.
     */
    public void extendAllSequences(int position, int length) {
        for (int index = 0; index < sequences.length; index++) {
            extendSequence(index, position, length);
        }        
    }

    /**
     * Adds or removes only the blocks where the old and new block ranges differ, instead of
     * rebuilding the buckets. The min/max bounds stop a block from being touched twice: old 2..3
     * and new 6..8 remove 2..3 and add 6..8, while old 2..5 and new 4..7 remove 2..3 and add 6..7.
     */
    private void updateBuckets(int index, int oldStart, int oldEnd) {
        int newStart = startBucket(sequences[index]);
        int newEnd = endBucket(sequences[index]);

        if (newStart < oldStart) {
            for (int k = newStart; k <= Math.min(oldStart - 1, newEnd); k++) {
                addToBucket(k, index);
            }
        }
        if (newStart > oldStart) {
            for (int k = oldStart; k <= Math.min(oldEnd, newStart - 1); k++) {
                removeFromBucket(k, index);
            }
        }
        if (newEnd > oldEnd) {
            for (int k = Math.max(oldEnd + 1, newStart); k <= newEnd; k++) {
                addToBucket(k, index);
            }
        }
        if (newEnd < oldEnd) {
            for (int k = Math.max(newEnd + 1, oldStart); k <= oldEnd; k++) {
                removeFromBucket(k, index);
            }
        }
    }

    /**
     * Swaps the last entry into the removed slot, so bucket order is not kept. Only the first
     * match is removed, and an index that is absent leaves the bucket unchanged.
     */
    private void removeFromBucket(int bucket, int index) {
        IntList list = blockBuckets.get(bucket);
        for (int k = 0; k < list.size; k++) {
            if (list.values[k] == index) {
                list.values[k] = list.values[list.size - 1];
                list.size--;
                return;
            }
        }
    }

    private void addToBucket(int bucket, int index) {
        blockBuckets.get(bucket).add(index);
    }

    private int startBucket(AlignedSequence sequence) {
        return bucketIndex(sequence.getStart());
    }

    /**
     * Ends are exclusive, so the last occupied column, end - 1, decides the last block.
     */
    private int endBucket(AlignedSequence sequence) {
        return bucketIndex(sequence.getEnd() - 1);
    }

    /**
     * Integer division maps a column to its block; with blockSize 50, column 120 is in block 2.
     */
    private int bucketIndex(int position) {
        return position / blockSize;
    }

    /**
     * Prints a ruler of column numbers every ten columns, sized from sequence 0's gapped length.
     * It then prints each sequence's gapped text, prefixed with its index right-aligned in five
     * characters.
     */
    public void dumpAlignment() {
        int length = sequences[0].getGappedSequence().length();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i+= 10) {
            String s = i + "";            
            builder.append(s);
            // Pads each label to width ten so the labels line up over columns 0, 10, 20 and so on.
            for (int j = 0; j < 10 - s.length(); j++) {
                builder.append(" ");
            }
        }
        com.nordedex.geneious.common.debug.Debug.print("     : " + builder);
        for(int i = 0; i < sequences.length; i++) {
            com.nordedex.geneious.common.debug.Debug.printf("%5d: %s", i, sequences[i].getGappedSequence().toString());   
        }
    }
}
