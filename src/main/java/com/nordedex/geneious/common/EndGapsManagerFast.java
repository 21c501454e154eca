/*
 * Indexes which sequences of an equal-length alignment are outside their end gaps at a given
 * column. Columns are grouped into power-of-two blocks, and each block holds the indexes of the
 * sequences whose span between leading and trailing end gaps touches it. A query checks only that
 * block's list against each sequence's exact span. The index is built once, in the constructor,
 * from the end gaps the sequences have at that time.
 */
package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class EndGapsManagerFast {
    /**
     * blocks[b] lists, in increasing order, the indexes of the sequences whose non-end-gap span
     * overlaps block b.
     */
    private int[][] blocks;
    private SequenceCharSequence[] sequences;
    /**
     * A column's block is column >> blockShift.
     */
    private final int blockShift;
    private final int s2;

    /**
     * @param sequences sequences that must all have the same length.
     * @param blockSize the number of columns per block; it is rounded down to the next lowest power of 2.
     */
    public EndGapsManagerFast(SequenceCharSequence[] sequences, int blockSize) {
        this(sequences, blockSize, sequences.length);
    }

    /**
     * Only the first s2 entries of sequences are indexed; any later entries are ignored.
     */
    public EndGapsManagerFast(SequenceCharSequence[] sequences, int blockSize, int s2) {
        this.sequences = sequences;
        this.s2 = s2;
        // Floor of log2(blockSize): a blockSize of 100 gives 6, i.e. blocks of 64 columns. A
        // blockSize of 1 or less ends as shift 0, since the log is then 0, -infinity or NaN.
        int shr = (int)(Math.log(blockSize)/Math.log(2));
        if(shr < 0) {
            shr = 0;
        }
        this.blockShift = shr;

        // sequences[0] sets the reference length, so at least one sequence is needed.
        int length = sequences[0].length();

        int blockCount = toBlockIndex(length-1);

        int[] seqCounts = new int[blockCount+1];

        // First pass counts how many sequences touch each block, so each block array can be
        // allocated at its exact size.
        for(int i=0; i<s2; i++) {
            SequenceCharSequence s = sequences[i];
            if(s.length() != length) {
                throw new IllegalArgumentException("All sequences must have equal length, but sequence[0].length()=" + length + " and sequence[" + i + "].length()=" + s.length());
            }
            int firstBlock = toBlockIndex(s.getLeadingGapsLength());
            int lastBlock = toBlockIndex(s.getTrailingGapsStartIndex()-1);
            for(int j=firstBlock; j<=lastBlock; j++) {
                seqCounts[j]++;
            }
        }

        this.blocks = new int[blockCount+1][];

        for(int i=0; i<=blockCount; i++) {
            this.blocks[i] = new int[seqCounts[i]];
            // The counts are reused as fill cursors in the second pass.
            seqCounts[i] = 0;
        }

        // Second pass fills each block in increasing sequence order.
        for(int i=0; i<s2; i++) {
            SequenceCharSequence s = sequences[i];
            int firstBlock = toBlockIndex(s.getLeadingGapsLength());
            int lastBlock = toBlockIndex(s.getTrailingGapsStartIndex()-1);
            for(int j=firstBlock; j<=lastBlock; j++) {
                int next = seqCounts[j]++;
                blocks[j][next] = i;
            }
        }
    }

    /**
     * True when column lies at or after the leading gaps and before the start of the trailing
     * gaps.
     */
    private boolean coversColumn(int sequenceIndex, int column) {
        SequenceCharSequence s = sequences[sequenceIndex];
        return column >= s.getLeadingGapsLength() && column < s.getTrailingGapsStartIndex();
    }

    /**
     * @param column the index of a column in an alignment
     * @return an array of those sequence indexes, such that {@link SequenceCharSequence#charAt(int)} does not return an end gap.
     */
    public int[] getSequencesCoveringArray(int column) {
        // Column must lie within the alignment, or the block lookup throws. Two passes over the
        // block, one to size the result exactly and one to fill it; order follows the block list,
        // so the indexes come out increasing.
        int[] inBlock = blocks[toBlockIndex(column)];
        int count = 0;
        for(int i : inBlock) {
            if(coversColumn(i, column)) {
                count++;
            }
        }
        int[] covering = new int[count];
        count = 0;
        for(int i : inBlock) {
            if(coversColumn(i, column)) {
                covering[count++] = i;
            }
        }
        return covering;
    }
    
    /**
     * Each iterator() call starts a fresh scan.
     */
    public Iterable<Integer> getSequencesCoveringIterable(final int column) {
        return new Iterable<Integer>() {
            public Iterator<Integer> iterator() {
                return getSequencesCoveringIterator(column);
            }
        };
    }

    public Iterator<Integer> getSequencesCoveringIterator(final int column) {
        final int[] sequenceIndexes = blocks[toBlockIndex(column)];
        return new Iterator<Integer>() {
            // index always rests on the next covering entry or at the array end; the initializer
            // moves it from -1 to the first match.
            int index = -1;
            {
                advance();
            }
            public boolean hasNext() {
                return index < sequenceIndexes.length;
            }

            private void advance() {
                index++;
                while(index < sequenceIndexes.length) {
                    if(coversColumn(sequenceIndexes[index], column)) {
                        return;
                    }
                    index++;
                }
            }

            // Returns the current match and then moves on, so hasNext tells whether another
            // covering sequence remains.
            public Integer next() {
                if(index >= sequenceIndexes.length) {
                    throw new NoSuchElementException();
                }
                int n = sequenceIndexes[index];
                advance();
                return n;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    private int toBlockIndex(int position) {
        return position >> blockShift;
    }

    /**
     * The number of indexed sequences, which can be smaller than the array length.
     */
    public int getSequenceCount() {
        return s2;
    }

    public SequenceCharSequence getSequence(int index) {
        return sequences[index];
    }
}
