/*
 * Assigns every sequence to a display row so that sequences sharing a row do not collide. It uses
 * a greedy first-fit scan over the sequences in order of leading gaps, and a paired read may share
 * a row with its mate. When an AlignmentLayout is given, every query is delegated to it, shifted
 * by one row when a fixed sequence sits in row 0. Otherwise the constructor builds `rows`, each
 * holding sequence indexes in nondecreasing start order, and a reverse map from sequence to row.
 * The query methods binary search a row by start, and shiftRange, applyPermutation and
 * removeSequencesFrom rewrite both structures when the sequence list is edited.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.documents.sequence.AlignmentLayout;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.plugins.sequenceviewer.rendering.PairedReadRenderer;
import com.nordedex.utilities.ArrayUtilities;
import com.nordedex.utilities.IntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.RandomAccess;

/**
 * We lay out the sequences in rows, each row contains a number of sequences.
 */
public class RowLayout {
    /**
     * Rows are grouped into blocks of this many, so that the row search can jump over whole blocks
     * that have no room.
     */
    private static final int BLOCK_SIZE = 16;

    /**
     * The indexes stored in `rows` refer to this list, and the queries read gap positions from it
     * by index.
     */
    private final List<SequenceCharSequence> sequences;
    /**
     * When false, mates are kept together only on the first pass. The value is also reported by
     * isPairedInRow for rows created after the first pass.
     */
    private boolean pairedReadsAllowed;
    private final AlignmentLayout alignmentLayout;
    /**
     * Row per sequence, used only after some row number exceeded MAX_COMPACT_ROW; -1 means
     * unassigned and -2 means skipped.
     */
    private int[] rowOfSequence;
    /**
     * Row per sequence stored as a char to halve memory, with UNASSIGNED and SKIPPED as sentinels;
     * set to null once rowOfSequence takes over.
     */
    private char[] compactRowOfSequence;
    /**
     * Highest row number stored in compactRowOfSequence before switching to rowOfSequence.
     */
    private static final int MAX_COMPACT_ROW = 32766;

    /**
     * One list of sequence indexes per row, filled in sorted order so each row's starts are
     * nondecreasing, as binarySearchLeadingGaps requires.
     */
    private ArrayList<IntList> rows;
    private boolean hasPairedReads;
    /**
     * Rows that exist after pass 0, including the fixed row; isPairedInRow uses this to tell
     * first-pass rows from later ones.
     */
    private int firstPassRowCount;

    /**
     * 1 when an alignment layout is shown below a fixed sequence in row 0, otherwise 0.
     */
    private int alignmentOffset;

    /**
     * A mate further away than this multiple of the expected mate distance is deferred on pass 0.
     * For example, an expected distance of 300 allows a wrap offset of up to 900.
     */
    public static final int SPACING_FACTOR = 3;

    /**
     * The two highest char values serve as sentinels; MAX_COMPACT_ROW keeps real row numbers well
     * below both.
     */
    private static final char UNASSIGNED = Character.MAX_VALUE;
    private static final char SKIPPED = UNASSIGNED - 1;

    /**
     * A positive value lets a sequence extend into columns shifted back by this amount, so fit
     * tests also subtract it from the sequence's end.
     */
    private final int pairDistance;
    private final boolean hasPairDistance;
    
    /**
     * Lays the sequences out in up to SequenceViewerConstants.layoutPasses passes. Each pass opens
     * its rows after all rows used so far, so a later pass never fills a row from an earlier pass.
     * fixedRow, when non-negative, names a sequence placed alone in row 0.
     */
    public RowLayout(List<SequenceCharSequence> sequenceList,
                     int minimumSpacing,
                     int fixedRow,
                     PairedReadManager pairedReadManager,
                     boolean pairedReadsAllowed,
                     AlignmentLayout alignmentLayout,
                     int pairDistance) {

        this.pairDistance = pairDistance;
        this.hasPairDistance = pairDistance > 0;

        // An alignment layout reserves row 0 for the fixed sequence only when there is one, and
        // that sequence must then be index 0.
        this.alignmentOffset = alignmentLayout != null && fixedRow >= 0 ? 1 : 0;
        if (alignmentOffset > 0 && fixedRow != 0) {
            throw new IllegalStateException();
        }

        this.sequences = sequenceList;
        this.pairedReadsAllowed = pairedReadsAllowed;
        this.alignmentLayout = alignmentLayout;

        // With an alignment layout the maps and rows stay null, so the editing methods below throw
        // instead of using them.
        if (alignmentLayout != null) {
            // Rows are taken from the alignment layout
            return;
        }

        // The layout calls get(i) many times, which would be slow on a sequential list.
        if (!(sequenceList instanceof RandomAccess)) {
            throw new IllegalArgumentException("sequences should be instanceof RandomAccess, got " + sequenceList.getClass());
        }

        // Once a row number exceeds MAX_COMPACT_ROW we switch to an integer array for rowOfSequence.
        int sequenceCount = sequenceList.size();
        compactRowOfSequence = new char[sequenceCount];

        // Stays null when the non-fixed sequences already have nondecreasing leading gaps, in
        // which case the loops below walk the list in its own order.
        int[] indexesSortedByLeadingGaps = null;
        {
            // Sort by leading gaps only when the sequences (other than the fixed one) are not already in order.

            boolean prevSmaller = false;

            int lastSequenceIndex = -1;
            int[] leadingGapsLengths = new int[sequenceCount];
            // Compares each non-fixed sequence with the previous non-fixed one. For example, gaps
            // of 5 then 3 set prevSmaller and force the sort.
            for (int i = 0; i < sequenceCount; i++)
            {
                SequenceCharSequence sequence = sequenceList.get(i);
                leadingGapsLengths[i] = sequence.getLeadingGapsLength();

                if(i != fixedRow){
                    if(lastSequenceIndex >= 0 && leadingGapsLengths[lastSequenceIndex] > leadingGapsLengths[i]){
                        prevSmaller = true;
                    }
                    lastSequenceIndex = i;
                }
            }
            if (prevSmaller) {
                indexesSortedByLeadingGaps = new int[sequenceCount];
                for (int i = 0; i < indexesSortedByLeadingGaps.length; i++) {
                    indexesSortedByLeadingGaps[i] = i;
                }
                // Reorders the index array by the recorded leading gaps, so sequences are visited
                // left to right.
                ArrayUtilities.sortIndices(leadingGapsLengths, indexesSortedByLeadingGaps);
            }
        }

        Arrays.fill(compactRowOfSequence, UNASSIGNED);
        rows = new ArrayList<IntList>();

        // Number of sequences in each row
        int[]rowLengths = new int[100];

        hasPairedReads = pairedReadManager != null && pairedReadManager.hasAnyPairedReads();

        // Number of rows used so far; the fixed sequence takes row 0
        int n = 0;
        // The fixed sequence alone occupies row 0, and every computed row is offset by n so
        // nothing else lands there.
        if(fixedRow >= 0){
            compactRowOfSequence[fixedRow] = 0;
            rowLengths[0]++;
            n = 1;
        }

        // A second pass runs only when pass 0 deferred some mates.
        for (int pass = 0; pass < SequenceViewerConstants.layoutPasses; pass++)
        {
            // The end position (plus spacing) of the last sequence in each row
            int [] rowFinish = new int[100];
            // The start position (minus spacing) of the first sequence in each row.
            int [] rowStart = new int[100];
            // The minimum rowFinish of each full block of BLOCK_SIZE rows, so blocks without room can be skipped quickly.
            int [] blockMinimum = new int[10];
            // Rows opened in this pass, counted from 0; they become global row numbers by adding
            // n.
            int numberOfNonAlignedRows = 0;

            int numberOfPlaceholdersNeeded = 0;

            for (int i = 0; i < sequenceCount; i++)
            {
                int sortedIndex = indexesSortedByLeadingGaps != null ? indexesSortedByLeadingGaps[i] : i;

                int indexOfRowContainingSequence;

                // Decodes the stored row into an int: -1 for unassigned, -2 for skipped, otherwise
                // the row.
                if(compactRowOfSequence != null){
                    indexOfRowContainingSequence = compactRowOfSequence[sortedIndex];
                    if(indexOfRowContainingSequence == UNASSIGNED){
                        indexOfRowContainingSequence = -1;
                    }
                    if(indexOfRowContainingSequence == SKIPPED){
                        indexOfRowContainingSequence = -2;
                    }
                } else {
                    indexOfRowContainingSequence = rowOfSequence[sortedIndex];
                }

                // A sequence deferred on pass 0 is treated as unassigned on later passes.
                if(indexOfRowContainingSequence == -2 && pass > 0){
                    indexOfRowContainingSequence = -1;
                }

                // -1 indicates not assigned.
                if (indexOfRowContainingSequence != -1)
                {
                    // Skips sequences that are already placed, such as the fixed one or a mate
                    // placed with its partner, and also those deferred on pass 0.
                    continue;
                }

                SequenceCharSequence sequence = sequenceList.get(sortedIndex);
                int sequenceStart = sequence.getLeadingGapsLength();

                int sequenceFinish = sequence.getTrailingGapsStartIndex();
                int sequenceMateIndex = pairedReadManager != null ? pairedReadManager.getMateIndex(sortedIndex) : -1;

                // On later passes mates are laid out individually unless pairing is allowed.
                if(pass > 0 && !pairedReadsAllowed){
                    sequenceMateIndex = -1;
                }

                // The fixed row is reserved, so a mate in it cannot share a row.
                if(fixedRow >= 0 && sequenceMateIndex == fixedRow){
                    sequenceMateIndex = -1;
                }

                // The start used for the row's left edge; it becomes 0 when the pair wraps around.
                int mateSequenceStart = sequenceStart;
                if (sequenceMateIndex >= 0)
                {
                    SequenceCharSequence mateSequence = sequenceList.get(sequenceMateIndex);
                    int fudgeFactor = 2; // Tolerance in bases when testing whether the mates overlap
                    // Overlap allows a 2-base tolerance. For example, a sequence spanning 100–200
                    // and a mate starting at 202 count as overlapping (202 <= 202), so each is
                    // placed on its own.
                    boolean overlap = mateSequence.getLeadingGapsLength() <= sequence.getTrailingGapsStartIndex() + fudgeFactor
                            && mateSequence.getTrailingGapsStartIndex() + fudgeFactor >= sequence.getLeadingGapsLength();

                    // With a pair distance, a sequence whose end, moved back by that distance,
                    // still passes the mate's start is also treated as overlapping.
                    if(hasPairDistance && sequence.getTrailingGapsStartIndex() - pairDistance > mateSequence.getLeadingGapsLength() + fudgeFactor){
                        overlap = true;
                    }
                    if(hasPairDistance && mateSequence.getTrailingGapsStartIndex() - pairDistance > sequence.getLeadingGapsLength() + fudgeFactor){
                        overlap = true;
                    }           
                    if(overlap){
                        sequenceMateIndex = -1;
                    } else {
                        // Only the magnitude of the expected distance matters, so its sign is
                        // dropped.
                        int expectedMateDistance = pairedReadManager.getMateExpectedDistance(sortedIndex);
                        if(expectedMateDistance < 0){
                            expectedMateDistance = -expectedMateDistance;
                        }
                        int maxDistanceFromMate = expectedMateDistance * SPACING_FACTOR;

                        boolean isLeft = sequence.getLeadingGapsLength() < mateSequence.getLeadingGapsLength();

                        int wrapDistance;
                        if(isLeft){
                            // The left-hand sequence of the pair is always passed first, so both
                            // mates compute the same offset.
                            wrapDistance = PairedReadRenderer.wrapOffset(sequence, mateSequence, pairDistance);
                        } else {
                            wrapDistance = PairedReadRenderer.wrapOffset(mateSequence, sequence, pairDistance);
                        }

                        boolean isOffsetNegative = wrapDistance < 0;

                        // On pass 0 a distant pair is deferred. The mate is marked SKIPPED and
                        // this sequence stays unassigned, so neither is placed now and the count
                        // triggers the next pass.
                        if(Math.abs(wrapDistance) > maxDistanceFromMate && pass == 0){
                            // Just skip this one on the first pass.
                            if(compactRowOfSequence != null){
                                compactRowOfSequence[sequenceMateIndex] = SKIPPED;
                            } else {
                                rowOfSequence[sequenceMateIndex] = -2;
                            }
                            numberOfPlaceholdersNeeded++;
                            continue;

                        }
                        
                        if(isOffsetNegative){
                            if(isLeft){
                                // The left mate of a wrapped pair is left for the right-hand mate,
                                // whose turn places both in one row.
                                continue;
                            } else {
                                // The pair wraps around, so the row is used up to the mate's end plus the pair distance
                                assert hasPairDistance;
                                // Setting mateSequenceStart to 0 makes the row's start reach back
                                // to column 0 minus the spacing.
                                sequenceFinish = mateSequence.getTrailingGapsStartIndex() + pairDistance;
                                mateSequenceStart = 0;
                            }
                        } else {
                            // The pair occupies the row from this sequence's start to the mate's
                            // end.
                            sequenceFinish = mateSequence.getTrailingGapsStartIndex();
                        }
                    }
                }

                int rowThatWillContainSequence = 0;

                // Find the first row that has room for the sequence
                while (true)
                {
                    // Jumps over full blocks whose recorded minimum finish lies beyond this start,
                    // since no row in them can fit it. For example, blockMinimum[0]=120 and a
                    // start of 100 go straight to row 16. Entries that were never recorded are 0
                    // and stop the jump.
                    int blockIndex = rowThatWillContainSequence / BLOCK_SIZE;
                    while (blockIndex < blockMinimum.length && blockMinimum[blockIndex] > sequenceStart) {
                        blockIndex++;
                    }
                    rowThatWillContainSequence = blockIndex * BLOCK_SIZE;

                    // A block with fewer than BLOCK_SIZE rows in use is scanned row by row.
                    // Running off the end leaves the index at numberOfNonAlignedRows, which opens
                    // a new row.
                    if (rowThatWillContainSequence + BLOCK_SIZE > numberOfNonAlignedRows)
                    {
                        // The last, partly filled block is checked row by row; running past it means a new row
                        while (rowThatWillContainSequence < numberOfNonAlignedRows
                                && (rowFinish[rowThatWillContainSequence] > sequenceStart
                                || hasPairDistance && sequenceFinish - pairDistance > rowStart[rowThatWillContainSequence])) {
                            rowThatWillContainSequence++;
                        }
                        break;
                    }

                    // A full block is scanned row by row. A row fits when its finish is at or
                    // before this start and, with a pair distance, the wrapped end does not pass
                    // the row's start.
                    int rowWithMinimumFinishSeen = Integer.MAX_VALUE;
                    boolean foundSuitableRowWithinCurrentBlock = false;

                    for(int j = 0; j < BLOCK_SIZE; j++){
                        int finish = rowFinish[rowThatWillContainSequence];
                        if (finish <= sequenceStart
                                && (!hasPairDistance || sequenceFinish - pairDistance <= rowStart[rowThatWillContainSequence]))
                        {
                            foundSuitableRowWithinCurrentBlock = true;
                            break;
                        }
                        if (finish < rowWithMinimumFinishSeen) {
                            rowWithMinimumFinishSeen = finish;
                        }

                        rowThatWillContainSequence++;
                    }

                    if(foundSuitableRowWithinCurrentBlock){
                        break;
                    }

                    // Remember the minimum of this full block so it can be skipped next time
                    if (blockIndex >= blockMinimum.length) {
                        int[]blockMinimumExtended = new int[blockIndex * 2];
                        System.arraycopy(blockMinimum, 0, blockMinimumExtended, 0, blockMinimum.length);
                        blockMinimum = blockMinimumExtended;
                    }
                    // Records the smallest finish in a block that had no room, so later searches
                    // can skip it.
                    blockMinimum[blockIndex] = rowWithMinimumFinishSeen;
                }

                // New rows are only ever opened at numberOfNonAlignedRows, one at a time, so
                // reaching the length exactly is enough to trigger the doubling.
                if (rowThatWillContainSequence == rowFinish.length)
                {
                    rowFinish = ArrayUtilities.copyOf(rowFinish, rowFinish.length * 2);
                    rowStart = ArrayUtilities.copyOf(rowStart, rowStart.length * 2);
                }

                if (rowThatWillContainSequence >= numberOfNonAlignedRows)
                {
                    // Initialises the new row's left edge, which the pair-distance fit test
                    // compares against.
                    rowStart[numberOfNonAlignedRows] = mateSequenceStart - minimumSpacing;
                    numberOfNonAlignedRows++;
                }

                // Converts the pass-local row into a global row number, after the fixed row and
                // any earlier-pass rows.
                int rowNumber = rowThatWillContainSequence + n;

                if(rowNumber >= rowLengths.length){
                    rowLengths = ArrayUtilities.copyOf(rowLengths, rowNumber * 2);
                }
                rowLengths[rowNumber]++;
                // Once a row number exceeds what the char map may hold, every entry is copied into
                // an int array, with the sentinels translated to -1 and -2.
                if(rowNumber > MAX_COMPACT_ROW && compactRowOfSequence != null){
                    this.rowOfSequence = new int[sequenceCount];
                    for(int j = 0; j < sequenceCount; j++){
                        int row = compactRowOfSequence[j];
                        if(row == UNASSIGNED) {
                            row = -1;
                        }
                        if(row == SKIPPED){
                            row = -2;
                        }
                        this.rowOfSequence[j] = row;
                    }
                    compactRowOfSequence = null;
                }
                if(compactRowOfSequence != null){
                    compactRowOfSequence[sortedIndex] = (char)rowNumber;
                } else {
                    rowOfSequence[sortedIndex] = rowNumber;
                }


                // The mate is placed in the same row and counted there.
                if(sequenceMateIndex >= 0){
                    rowLengths[rowNumber]++;
                    if(compactRowOfSequence != null){
                        compactRowOfSequence[sequenceMateIndex] = (char)rowNumber;
                    } else {
                        rowOfSequence[sequenceMateIndex] = rowNumber;
                    }
                }

                // When the mate shares the row, the row ends where the mate ends.
                rowFinish[rowThatWillContainSequence] = sequenceFinish + minimumSpacing;
                // Keeps the earliest left edge of the row, which drops to near 0 in the wrap case.
                rowStart[rowThatWillContainSequence] = Math.min(mateSequenceStart - minimumSpacing, rowStart[rowThatWillContainSequence]);
            }

            n += numberOfNonAlignedRows;

            // Rows created on later passes have numbers at or above this count.
            if(pass == 0){
                firstPassRowCount = n;
            }

            if(numberOfPlaceholdersNeeded == 0){
                break;
            } else {
                DebugLog.log("Skipped " + numberOfPlaceholdersNeeded + " on first pass");
            }
        }

        // Each row list is presized to the count of sequences recorded for it.
        for(int i = 0; i < n; i++){
            rows.add(new IntArrayList(rowLengths[i]));
        }

        // Filling in sorted order is what keeps every row's starts nondecreasing.
        for(int i = 0; i < sequenceCount; i++){
            int sequenceIndex = indexesSortedByLeadingGaps != null ? indexesSortedByLeadingGaps[i] : i;
            int row = compactRowOfSequence != null ? compactRowOfSequence[sequenceIndex] : rowOfSequence[sequenceIndex];
            ((IntArrayList)rows.get(row)).add(sequenceIndex);
        }

        for(int i = 0; i < n; i++){
            assert rows.get(i).size() == rowLengths[i];
        }

        // The consistency checks are skipped for large inputs. Consecutive sequences in a row must
        // be at least minimumSpacing apart, unless the second is the mate of the first, in which
        // case they must only not overlap. The asserts run only when assertions are enabled, while
        // the throws run regardless.
        if (sequenceCount < SequenceViewerConstants.largeLayoutThreshold) {
            if(compactRowOfSequence != null){
                for(char row: compactRowOfSequence){
                    assert row != UNASSIGNED;
                }
            } else {
                for(int row: rowOfSequence){
                    assert row != -1;
                }
            }
            for(IntList row: rows){
                int prevFinish = Integer.MIN_VALUE;
                int prevIndex = -1;
                for(int i = 0, length = row.size(); i < length; i++){
                    int sequenceIndex = row.get(i);
                    SequenceCharSequence sequence = sequenceList.get(sequenceIndex);
                    if (prevFinish + minimumSpacing > sequence.getLeadingGapsLength())
                    {
                        if(pairedReadManager == null || pairedReadManager.getMateIndex(sequenceIndex) != prevIndex){
                            throw new IllegalStateException("Layout failed prevFinish=" + prevFinish + " minimumHorizontalFragmentSpacing=" + minimumSpacing + " sequence.getLeadingGapsLength()=" + sequence.getLeadingGapsLength());
                        }
                        if(prevFinish > sequence.getLeadingGapsLength()){
                            throw new IllegalStateException("Layout pairs failed prevFinish=" + prevFinish + " minimumHorizontalFragmentSpacing=" + minimumSpacing + " sequence.getLeadingGapsLength()=" + sequence.getLeadingGapsLength());
                        }
                    }
                    prevIndex = sequenceIndex;
                    prevFinish = sequence.getTrailingGapsStartIndex();

                }
            }
        }
    }


    /**
     * @return true if reads in this row have mates.
     */
    public boolean isPairedInRow(int rowIndex){
        // With an alignment layout, row 0 holds the fixed sequence and is reported as unpaired.
        // Otherwise, first-pass rows report whether any paired reads exist at all, and later rows
        // report whether pairing was allowed.
        if(alignmentLayout != null){
            rowIndex -= alignmentOffset;
            return rowIndex >= 0 && alignmentLayout.isLinkPairedReadsInRow(rowIndex);
        }

        if(rowIndex < firstPassRowCount){
            return hasPairedReads;
        }
        return this.pairedReadsAllowed;
    }

    public int getRowCount(){
        if(alignmentLayout != null){
            // Adds the reserved row for the fixed sequence when there is one.
            return alignmentLayout.getNumberOfRows() + alignmentOffset;
        }
        return rows.size();
    }

    /**
     * Moves the sequence indexes in [indexFrom, indexTo] by shift and moves the indexes they pass
     * over the other way. For example, with from=5, to=6 and shift=-2, index 5 becomes 3, 6
     * becomes 4, and 3 and 4 become 5 and 6.
     */
    public void shiftRange(int indexFrom, int indexTo, int shift){
        if(alignmentLayout != null){
            throw new IllegalStateException();
        }

        ArrayUtilities.shift(compactRowOfSequence, indexFrom, indexTo, shift);
        ArrayUtilities.shift(rowOfSequence, indexFrom, indexTo, shift);
        for(IntList l : rows){
            IntArrayList row = (IntArrayList)l;
            for(int i = 0; i < row.size(); i++){
                int oldValue = row.valueAt(i);
                int newValue = oldValue;
                if(oldValue >= indexFrom && oldValue <= indexTo){
                    newValue += shift;
                } else if(shift < 0){
                    if(oldValue < indexFrom && oldValue >= indexFrom + shift){
                        newValue += indexTo - indexFrom + 1;
                    }
                } else if(shift > 0){
                    if(oldValue > indexFrom && oldValue <= indexTo + shift){
                        newValue -= indexTo - indexFrom + 1;
                    }
                }
                row.set(i, newValue);
            }
        }
    }

    /**
     * The maps are reordered by the permutation, and each row entry is translated from its old
     * index to its new one through inversePermutation.
     */
    public void applyPermutation(int[] indexesSortedByLeadingGaps, int[] inversePermutation){
        if(alignmentLayout != null){
            throw new IllegalStateException();
        }
        GeneralUtilities.reorder(compactRowOfSequence, indexesSortedByLeadingGaps);
        GeneralUtilities.reorder(rowOfSequence, indexesSortedByLeadingGaps);
        for(IntList l : rows){
            IntArrayList row = (IntArrayList)l;
            for(int i = 0; i < row.size(); i++){
                int oldValue = row.valueAt(i);
                int newValue = inversePermutation[oldValue];
                row.set(i, newValue);
            }
        }
    }

    /**
     * Drops every sequence index at or above firstIndexToRemove, deletes rows left empty and
     * renumbers the rows that remain. Map entries are rewritten only for the kept sequences.
     */
    public void removeSequencesFrom(int firstIndexToRemove){
        if(alignmentLayout != null){
            throw new IllegalStateException();
        }

        boolean anyRowsRemoved = false;
        for(int i = 0; i < rows.size(); i++){
            IntArrayList row = (IntArrayList)rows.get(i);
            int removeCount = 0;
            for(int j = 0; j < row.size(); j++){
                if(row.valueAt(j) >= firstIndexToRemove){
                    removeCount++;
                }
            }
            if(removeCount <= 0){
                continue;
            }

            IntArrayList newRow = new IntArrayList(row.size() - removeCount);
            for(int j = 0; j < row.size(); j++){
                int oldValue = row.valueAt(j);
                if(oldValue < firstIndexToRemove){
                    newRow.add(oldValue);
                }
            }
            rows.set(i, newRow);
            if(newRow.size() == 0){
                anyRowsRemoved = true;
            }
        }
        // When no row became empty, row numbers are unchanged and the maps need no rewrite.
        if(!anyRowsRemoved){
            return;
        }
        // Maps each old row to its new position, or to MIN_VALUE when the row was deleted. For
        // example, if row 1 of rows 0–2 empties, row 2 becomes 1.
        int[] oldRowToNewRow = new int[rows.size()];
        ArrayList<IntList> newRows = new ArrayList<IntList>();

        for(int i = 0; i < rows.size(); i++){
            IntArrayList row = (IntArrayList)rows.get(i);
            if(row.size() > 0){
                oldRowToNewRow[i] = newRows.size();
                newRows.add(row);
            } else {
                oldRowToNewRow[i] = Integer.MIN_VALUE;
            }
        }
        rows = newRows;

        for(int i = 0; i < firstIndexToRemove; i++){
            int oldRowIndex = compactRowOfSequence != null ? compactRowOfSequence[i] : rowOfSequence[i];
            int newRow = oldRowToNewRow[oldRowIndex];
            // A kept sequence cannot belong to a row that became empty, so this signals an
            // inconsistent layout.
            if(newRow == Integer.MIN_VALUE){
                throw new IllegalStateException();
            }

            if(compactRowOfSequence != null){
                compactRowOfSequence[i] = (char)newRow;
            } else {
                rowOfSequence[i] = newRow;
            }
        }
    }

    public int getRowForSequence(int sequenceIndex){
        if(sequenceIndex == -1){
            return -1;
        }
        if(alignmentLayout != null){
            // Sequence 0 is the fixed one in row 0; the layout knows the other sequences with
            // indexes one lower.
            if(alignmentOffset > 0){
                if(sequenceIndex == 0){
                    return 0;
                }
                sequenceIndex -= 1;
            }
            return alignmentLayout.getRowNumber(sequenceIndex) + alignmentOffset;
        }
        return compactRowOfSequence != null ? compactRowOfSequence[sequenceIndex] : rowOfSequence[sequenceIndex];
    }

    /**
     * Follows the Arrays.binarySearch convention. It returns the position of any entry whose start
     * equals value, or -(insertion point + 1) when there is none. This relies on the row being
     * sorted by start.
     */
    private int binarySearchLeadingGaps(IntList indexes, int value)
    {
        // Binary search for the sequence in this row whose start equals value.
        int low = 0;
        int high = indexes.size()-1;
        while (low <= high) {
            int mid = (low + high) >>> 1;

            int rowSequenceStart = sequences.get(indexes.get(mid)).getLeadingGapsLength();

            if (rowSequenceStart < value)
                low = mid + 1;
            else if (rowSequenceStart > value) {
                high = mid - 1;
            }
            else
                return mid; // key found

        }
        return -(low + 1);  // key not found
    }

    public int getFirstSequenceInRow(int rowNumber){
        if(rowNumber == -1){
            return -1;
        }

        if(alignmentLayout != null){
            if(alignmentOffset > 0){
                if(rowNumber == 0){
                    return 0;
                }
                rowNumber -= 1;
            }
            // The sequence nearest column 0 in the layout's row is taken as the first one.
            return alignmentLayout.getSequenceInRowNearestToColumn(rowNumber, 0) + alignmentOffset;
        }
        return rows.get(rowNumber).get(0);
    }

    public int getSequenceInRowNearestColumn(int rowNumber, int columnIndex){
        if(rowNumber == -1){
            return -1;
        }

        if(alignmentLayout != null){
            if(alignmentOffset > 0){
                if(rowNumber == 0){
                    return rowNumber;
                }
                rowNumber -= 1;
                
            }
            return alignmentLayout.getSequenceInRowNearestToColumn(rowNumber, columnIndex) + alignmentOffset;
        }

        // With a pair distance, the row's last entry may also reach this column through the wrap,
        // so it competes with the nearest sequence by distanceToSequence, and a tie goes to the
        // nearest.
        int nearestSequence = findNearestSequenceInRow(rowNumber, columnIndex);

        if(pairDistance > 0){
            // The last sequence of the row may wrap around, so compare it with the nearest one.

            IntList row = rows.get(rowNumber);
            // Takes the row's last entry, which is the one that can wrap around.
            int firstRowSequence = row.get(row.size()-1);
            if(firstRowSequence == nearestSequence){
                return nearestSequence;
            }

            int choice1 = firstRowSequence;
            int choice2 = nearestSequence;

            int distance1 = distanceToSequence(columnIndex, choice1);
            int distance2 = distanceToSequence(columnIndex, choice2);

            if(distance1 < distance2){
                return choice1;
            }

            return choice2;
        }

        return nearestSequence;
    }

    /**
     * With a pair distance, also measures against the sequence moved back by that distance and
     * keeps the smaller gap.
     */
    private int distanceToSequence(int columnIndex, int seqIndex){
        SequenceCharSequence seq = sequences.get(seqIndex);

        int distance = gapDistance(columnIndex, seq.getLeadingGapsLength(), seq.getTrailingGapsStartIndex());

        if(hasPairDistance){
            return Math.min(distance, gapDistance(columnIndex, seq.getLeadingGapsLength() - pairDistance, seq.getTrailingGapsStartIndex() - pairDistance));
        }
        return distance;
    }
    /**
     * The end is exclusive. For start=10 and end=20, column 5 gives 5, column 15 gives 0 and
     * column 20 gives 1.
     */
    private int gapDistance(int columnIndex, int start, int end){
        if(columnIndex < start){
            return start - columnIndex;
        } else if(columnIndex >= end){
            return columnIndex - end + 1;
        }
        return 0;
    }

    /**
     * A negative column is clamped to 0. A column before the first start returns the first
     * sequence, and one after the last start returns the last.
     */
    private int findNearestSequenceInRow(int rowNumber, int columnIndex){
        if(columnIndex < 0){
            columnIndex = 0;
        }

        IntList row = rows.get(rowNumber);

        // Search is simple if a sequence starts exactly at columnIndex-1
        int indexInRow = binarySearchLeadingGaps(row, columnIndex-1);
        if(indexInRow >= 0){
            return row.get(indexInRow);
        }

        // Otherwise we need to look at the distance to both the sequence that
        // begins before this position and the one that begins after this position and then pick one.
        indexInRow = -indexInRow - 1;

        if(indexInRow == 0){
            int nearestSequence = row.get(0);      // we are before the first sequence, return the first sequence.
            return nearestSequence;
        }

        if(indexInRow >= row.size()){
            // this column is after the last sequence
            return row.get(row.size()-1);
        }         

        int seqIndexA = row.get(indexInRow-1);
        int seqIndexB = row.get(indexInRow);

        SequenceCharSequence seqA = sequences.get(seqIndexA);
        SequenceCharSequence seqB = sequences.get(seqIndexB);

        // Compares the gap after A's end with the gap before B's start. For example, A ending at
        // 50, B starting at 60 and column 55 give 5 and 5, and the tie goes to B.
        int distanceA = columnIndex - seqA.getTrailingGapsStartIndex();
        int distanceB = seqB.getLeadingGapsLength() - columnIndex;

        int nearestSequence;

        if(distanceA < distanceB){
            // A is closer to the column index
            nearestSequence = seqIndexA;
        } else {
            nearestSequence = seqIndexB;
        }
        return nearestSequence;
    }

    /**
     * Returned for row -1 and for the fixed row 0, respectively.
     */
    private static final IntList NO_SEQUENCE_LIST = IntList.forValues(new int[]{-1});
    private static final IntList ZERO_SEQUENCE_LIST = IntList.forValues(new int[]{0});

    /**
     * A read-only view that adds offset to every value of the base list, turning the layout's
     * indexes into this class's indexes without building a new array.
     */
    private static class OffsetIntList extends IntList {

        private final IntList baseList;
        private final int offset;

        private OffsetIntList(IntList baseList, int offset) {
            this.baseList = baseList;
            this.offset = offset;
        }

        @Override
        public int size() {
            return baseList.size();
        }

        @Override
        public int get(int index) {
            int baseValue = baseList.get(index);
            return baseValue + offset;
        }
    }

    /**
     * An empty list or a zero offset needs no view.
     */
    private static IntList offsetList(IntList list, int offset) {
        if (list.size() < 1 || offset == 0) {
            return list;
        }
        return new OffsetIntList(list, offset);
    }

    /**
     * Returns the sequences of a row that intersect the columns [start, end), where end is
     * exclusive.
     */
    public IntList getSequencesInRange(int rowNumber, int start, int end){
        if(rowNumber == -1){
            return NO_SEQUENCE_LIST;
        }

        if(alignmentLayout != null){
            if(alignmentOffset > 0){
                if(rowNumber == 0){
                    return ZERO_SEQUENCE_LIST;
                }
                rowNumber -= 1;
            }
            // The layout is asked with an inclusive end, hence end-1.
            return offsetList(alignmentLayout.getSequencesInRowIntersectingRange(rowNumber, start, end-1), alignmentOffset);
        }

        IntList row = rows.get(rowNumber);
        int endOfRange = binarySearchLeadingGaps(row, end-1);
        if(endOfRange < 0){
            // The insertion point is the first sequence starting after end-1
            endOfRange = -endOfRange - 1;
        } else {
            // The range ends after the sequence that starts exactly at end-1
            endOfRange +=1;
        }

        // Move back over sequences that still end after start
        int firstInRange = endOfRange;
        while(firstInRange > 0 && sequences.get(row.get(firstInRange-1)).getTrailingGapsStartIndex() > start){
            firstInRange--;
        }

        // Returns the row list itself when the whole row is in range.
        if(firstInRange == 0 && endOfRange == row.size()){
            return row;
        }

        IntList inRange = row.subList(firstInRange, endOfRange);

        // With a pair distance, the row's last sequence is added when its part moved back by
        // pairDistance still ends after start. For example, with pairDistance=1000, an end of 1050
        // and start=20, 50 > 20 adds it.
        if(hasPairDistance){
            int lastSequenceInRow = row.get(row.size()-1);
            SequenceCharSequence seq = sequences.get(lastSequenceInRow);
            if(seq.getTrailingGapsStartIndex() > pairDistance && seq.getTrailingGapsStartIndex() - pairDistance > start){
                if(!inRange.contains(lastSequenceInRow)){
                    int[]withExtra = new int[inRange.size()+1];
                    for(int i = 0; i < inRange.size(); i++){
                        withExtra[i] = inRange.get(i);
                    }
                    withExtra[withExtra.length -1] = lastSequenceInRow;
                    return new IntArrayList(withExtra);
                }
            }
        }

        return inRange;
    }

    /**
     * Returns the index of the sequence in the row with the greatest overlap with [start, end), or
     * -1 for row -1. It returns -2 when nothing overlaps, and also, if rejectAmbiguousSequences is
     * set, when the choice is ambiguous.
     */
    public int findBestSequenceInRange(int rowNumber, int start, int end, boolean rejectAmbiguousSequences){
        if(rowNumber == -1){
            return -1;
        }

        IntList list;
        int startIndex;
        int endIndex;
        if(alignmentLayout != null){
            if(alignmentOffset > 0){
                if(rowNumber == 0){
                    return 0;
                }
                rowNumber -= 1;
            }
            // The layout's list already holds only intersecting sequences, so it is scanned whole.
            list = offsetList(alignmentLayout.getSequencesInRowIntersectingRange(rowNumber, start, end-1), alignmentOffset);
            startIndex = 0;
            endIndex = list.size();
        } else {
            list = rows.get(rowNumber);
            endIndex = binarySearchLeadingGaps(list, end-1);
            if(endIndex < 0){
                // The insertion point is the first sequence starting after end-1
                endIndex = -endIndex - 1;
            } else {
                // The range ends after the sequence that starts exactly at end-1
                endIndex +=1;
            }

            // Move back over sequences that still end after start
            startIndex = endIndex;
            while(startIndex > 0 && sequences.get(list.get(startIndex-1)).getTrailingGapsStartIndex() > start){
                startIndex--;
            }
        }

        int maxOverlapSoFar = Integer.MIN_VALUE;
        // Starts at -2 so that a row with no overlapping sequence yields -2.
        int bestSequenceIndex = -2;
        int endIndexCount = 0;

        // With a pair distance the last sequence of the row is checked too, as it may wrap around
        int endLimit = endIndex;
        // The extra iteration, with i == endIndex, is redirected to the row's last entry. It is
        // added only when that entry is outside the scanned span.
        if(hasPairDistance){
            if(endIndex != list.size()){
                endLimit += 1;
            }
        }


        for(int i = startIndex; i < endLimit; i++){
            int sequenceIndex = i;
            if(i == endIndex){
                sequenceIndex = list.size()-1;
            }

            int sequenceIndexGlobal = list.get(sequenceIndex); // Global == index of the sequence in sequences
            SequenceCharSequence sequence = sequences.get(sequenceIndexGlobal);
            int overlapLength = overlapLength(start, end, sequence);

            // Overlap is negative when the range and sequence are disjoint, so those are ignored.
            if(overlapLength <= 0){
                continue;
            }

            if(overlapLength > maxOverlapSoFar){
                maxOverlapSoFar = overlapLength;
                bestSequenceIndex = sequenceIndexGlobal;
            }

            if(rejectAmbiguousSequences){
                if (overlapLength == sequence.getInternalSequenceLength())
                {
                    // The range covers the whole of this sequence
                    endIndexCount++;
                }
                // Two sequences lying wholly inside the range make the choice ambiguous.
                if (endIndexCount >= 2)
                {
                    return -2;
                }
            }
        }

        // A whole sequence lies in the range but the best one is only partly covered, so the
        // choice is ambiguous.
        if(rejectAmbiguousSequences && bestSequenceIndex >= -1 && endIndexCount > 0
                && sequences.get(bestSequenceIndex).getInternalSequenceLength() > maxOverlapSoFar){
            // A whole sequence lies in the range but the best one is only partly covered, so it is ambiguous.
            return -2;
        }

        return bestSequenceIndex;
    }

    /**
     * With a pair distance, also measures the range shifted forward by that distance, to catch the
     * wrapped part, and keeps the larger overlap.
     */
    private int overlapLength(int start, int end, SequenceCharSequence seq){
        int overlapA = overlapWithinSequence(start, end, seq);
        if(hasPairDistance){
            return Math.max(
                    overlapWithinSequence(start+pairDistance, end+pairDistance, seq),
                    overlapA
            );
        }
        return overlapA;
    }

    /**
     * The result is negative for disjoint spans. For example, range 0–10 against a sequence
     * spanning 20–30 gives 10-20 = -10.
     */
    private int overlapWithinSequence(int start, int end, SequenceCharSequence seq){
        int startPosition = Math.max(start, seq.getLeadingGapsLength());
        int endPosition = Math.min(end, seq.getTrailingGapsStartIndex());
        return endPosition - startPosition;
    }
}
