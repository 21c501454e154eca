package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.utilities.IntArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Can answer questions such as "which sequences have non-gap bases at position i?" by only examining the sequences
 * that overlap the block of `blockSize` positions containing i.
 * Allows updating of sequences following shifting of bases or deletion (Need to implement 
 * insertion if it is ever needed).
 *
 */
public class EndGapsManager {

    private final SequenceCharSequence[] sequences;
    /**
     * Entry b lists every sequence whose non-end-gap span touches any column from b*blockSize to
     * (b+1)*blockSize-1.
     */
    private final List<IntArray> sequenceIndexesByBlock;
    private final int blockSize;

    public EndGapsManager(SequenceCharSequence[] sequences, int blockSize) {
        this.sequences = sequences;
        this.blockSize = blockSize;

        int maxlen = 0;
        for(SequenceCharSequence s : sequences) {
            maxlen = Math.max(maxlen, s.length());
        }

        // For example, a maximum length of 100 with blockSize 32 gives blocks 0 to 3.
        int maxBlock = toBlock(maxlen-1);
        this.sequenceIndexesByBlock = new ArrayList<IntArray>(maxBlock);
        for(int i=0; i<=maxBlock; i++) {
            this.sequenceIndexesByBlock.add(new IntArray(1));
        }


        for(int i=0; i<sequences.length; i++) {
            SequenceCharSequence s = sequences[i];

            // Each sequence is listed in every block from its first to its last non-end-gap
            // column.
            int startBlock = firstBlock(s);
            int endBlock = lastBlock(s);
            
            for(int j=startBlock; j<=endBlock; j++) {
                sequenceIndexesByBlock.get(j).add(i);
            }
        }
    }

    public SequenceCharSequence getSequence(int seqIndex) {
        return sequences[seqIndex];
    }
    
    public int getSequenceCount() {
        return sequences.length;
    }
    
    /**
     * @param position -- the index of a column in an alignment
     * @return an array of those sequence indexes, such that {@link SequenceCharSequence#charAt(int)} does not return an end gap.
     */
    public int[] getSequencesCovering(int position) {
        IntArray sequencePositions = sequencesInBlock(position);
        IntArray sequencesCovering = new IntArray(sequencePositions.length);
        for(int j=0; j<sequencePositions.length; j++) {
            int seqIndex = sequencePositions.array[j];
            SequenceCharSequence s = sequences[seqIndex];
            // A block's list can include sequences that do not cover this exact column, so each
            // one is checked precisely.
            if(s.getLeadingGapsLength() <= position && s.getTrailingGapsStartIndex() > position) {
                sequencesCovering.add(seqIndex);
            }
            else if(blockSize == 1) {
                throw new IllegalStateException();
            }
        }
        return sequencesCovering.trimmedArray();
    }

    /**
     * @param start The start of the base range, inclusive
     * @param end The end of the base range, inclusive
     * @return An array of those sequence indexes which do not have a leading gap over any part of the given position range
     * and do not end within that range.
     */
    public int[] getSequencesCoveringAllBases(int start, int end) {
        return findSequences(start, end, false);
    }

    /**
     * @param start The start of the position range, inclusive
     * @param end The end of the position range, inclusive
     * @return An array of those sequence indexes whose region between the leading and trailing gaps overlaps
     * at least one position of the given range.
     */
    public int[] getSequencesCoveringAnyBase(int start, int end) {
        return findSequences(start, end, true);
    }

    private int[] findSequences(int start, int end, boolean anyBase) {
        int blockStart = toBlock(start);
        int blockEnd = toBlock(end);
        IntArray sequencePositions;
        if(blockStart == blockEnd) {
            sequencePositions = sequencesInBlock(start);
        }
        else {
            // The set removes sequences listed in several blocks; the order of the result is not
            // defined.
            Set<Integer> positions = new HashSet<Integer>();
            for(int i = blockStart; i<= blockEnd; i++) {
                IntArray sequencesInBlock = sequenceIndexesByBlock.get(i);
                for(int j=0; j<sequencesInBlock.length; j++) {
                    positions.add(sequencesInBlock.array[j]);
                }
            }
            sequencePositions = new IntArray(positions.size());
            for(Integer i : positions) {
                sequencePositions.add(i);
            }
        }


        IntArray sequencesCovering = new IntArray(sequencePositions.length);
        for(int j=0; j<sequencePositions.length; j++) {
            int seqIndex = sequencePositions.array[j];
            SequenceCharSequence s = sequences[seqIndex];
            if(anyBase) {
                if(s.getLeadingGapsLength() <= end && s.getTrailingGapsStartIndex() > start) {
                    sequencesCovering.add(seqIndex);
                }
                else if(blockSize == 1) {
                    throw new IllegalStateException();
                }
            }
            else {
                // No exception is raised here, because a sequence in the blocks can legitimately
                // fail to cover the whole range.
                if(s.getLeadingGapsLength() <= start && s.getTrailingGapsStartIndex() > end) {
                    sequencesCovering.add(seqIndex);
                }
            }
        }
        return sequencesCovering.trimmedArray();
    }

    private IntArray sequencesInBlock(int position) {
        return sequenceIndexesByBlock.get(toBlock(position));
    }

    /**
     * Column checks are limited to sequences listed in the block, plus sequence 0 checked
     * directly.
     */
    public boolean isAllGaps(int position) {
        if(sequences[0].charAt(position) != '-') {
            return false;
        }
        IntArray sequencesCovering = sequencesInBlock(position);
        for(int j=0; j<sequencesCovering.length; j++) {
            int seqIndex = sequencesCovering.array[j];
            if(sequences[seqIndex].charAt(position) != '-') {
                return false;
            }
        }
        return true;
    }

    public void delete(int sequenceIndex, int translation, int length) {
        SequenceCharSequence old = sequences[sequenceIndex];
        // The sequence is replaced before the block lists are updated, and updateBlocks reads both
        // the old and the new spans.
        sequences[sequenceIndex] = old.delete(translation, translation + length);
        updateBlocks(sequenceIndex, old);
    }

    public void deleteInAllSequences(int translation, int length) {
        for(int i=0; i<sequences.length; i++) {
            delete(i, translation, length);
        }
    }
    
    public SequenceCharSequence moveBasesBy(int sequenceIndex, int from, int translation, int length) {
        return moveBasesTo(sequenceIndex, from, from + translation, length);
    }

    public SequenceCharSequence moveBasesTo(int sequenceIndex, int from, int to, int length) {
        SequenceCharSequence old = sequences[sequenceIndex];
        SequenceCharSequence fragment = old.subSequence(from, from + length);
        // The fragment is removed first, so the index to is interpreted in the shortened sequence.
        SequenceCharSequence newSequence = old.delete(from, from + length).insert(to, fragment);
        sequences[sequenceIndex] = newSequence;
        updateBlocks(sequenceIndex, old);
        return newSequence;
    }
    
    /**
     * Adds or removes the sequence only in the blocks its span gained or lost; the Math.min and
     * Math.max bounds stop work on blocks that lie outside both spans.
     */
    private void updateBlocks(int sequenceIndex, SequenceCharSequence old) {
        int oldStartBlock = firstBlock(old);
        int oldEndBlock = lastBlock(old);
        
        int newStartBlock = firstBlock(sequences[sequenceIndex]);
        int newEndBlock = lastBlock(sequences[sequenceIndex]);

        if(newStartBlock < oldStartBlock) {
            for(int blockNum=newStartBlock; blockNum<=Math.min(oldStartBlock-1, newEndBlock); blockNum++) {
                addToBlock(blockNum, sequenceIndex);
            }
        }

        if(newStartBlock > oldStartBlock) {
            for(int blockNum=oldStartBlock; blockNum<=Math.min(oldEndBlock, newStartBlock-1); blockNum++) {
                removeFromBlock(blockNum, sequenceIndex);
            }
        }

        if(newEndBlock > oldEndBlock) {
            for(int blockNum=Math.max(oldEndBlock + 1, newStartBlock); blockNum<=newEndBlock; blockNum++) {
                addToBlock(blockNum, sequenceIndex);
            }
        }

        if(newEndBlock < oldEndBlock) {
            for(int blockNum=Math.max(newEndBlock + 1, oldStartBlock); blockNum<=oldEndBlock; blockNum++) {
                removeFromBlock(blockNum, sequenceIndex);
            }
        }
    }

    private void removeFromBlock(int blockNum, int sequenceIndex) {
        IntArray sequences = sequenceIndexesByBlock.get(blockNum);
        for(int i=0; i<sequences.length; i++) {
            if(sequences.array[i] == sequenceIndex) {
                // Swap-remove with the last entry, so the order within a block's list is not
                // preserved.
                sequences.array[i] = sequences.array[sequences.length-1];
                sequences.length--;
                return;
            }
        }
    }

    private void addToBlock(int blockNum, int sequenceIndex) {
        sequenceIndexesByBlock.get(blockNum).add(sequenceIndex);
    }

    private int firstBlock(SequenceCharSequence s) {
        return toBlock(s.getLeadingGapsLength());
    }

    private int lastBlock(SequenceCharSequence s) {
        // Uses the last covered column, since the trailing gap start index is exclusive.
        return toBlock(s.getTrailingGapsStartIndex()-1);
    }

    private int toBlock(int pos) {
        return pos/blockSize;
    }
}
