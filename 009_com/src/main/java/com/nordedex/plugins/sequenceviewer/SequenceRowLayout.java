/*
 * Computes and answers queries about the row layout of a list of gapped sequences. When an
 * AlignmentLayout is given, every query delegates to it and the mutating methods throw. With
 * rowOffset 1, a fixed sequence 0 sits alone in an extra row 0 above the layout's rows. Otherwise
 * the constructor runs a greedy two-pass packing that records each sequence's row in a char array,
 * switching to an int array once a row number passes MAX_ROW_INDEX. It also builds one index list
 * per row, ordered by leading gaps, which the query methods binary search. shiftColumns,
 * reorderRows and trimRowsFrom keep the per-sequence array and the row lists in step when sequence
 * indices change.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.AlignmentLayout;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.sequenceviewer.rendering.PairedReadRenderer;
import com.nordedex.utilities.IndexComparators;
import com.nordedex.utilities.IndexList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.RandomAccess;

/**
 * Assigns sequences to rows so that sequences in the same row don't overlap, keeping mate pairs in the same row
 * where possible.  Rows are searched in blocks of <code>BLOCK_SIZE</code> rows so that blocks which cannot take a
 * sequence can be skipped quickly.
 */
public class SequenceRowLayout {
    /**
     * blockMinEnds[b] caches the smallest row end in block b, so a whole block of 16 rows is
     * skipped when even that end lies past the read's start.
     */
    private static final int BLOCK_SIZE = 16;

    private final List<SequenceCharSequence> sequences;
    private boolean pairedAfterFirstPass;
    private final AlignmentLayout alignmentLayout;
    /**
     * Int form of the per-sequence row, with -1 for unassigned and -2 for pending; it is only
     * allocated once a row number exceeds MAX_ROW_INDEX.
     */
    private int[] rowIndexes;
    /**
     * Row of each sequence as a char, using the two sentinel values below during layout; set to
     * null once rowIndexes takes over.
     */
    private char[] compactRowIndexes;
    /**
     * Row numbers above this trigger the switch to rowIndexes, which keeps real rows well clear of
     * the two sentinel char values at the top of the char range.
     */
    private static final int MAX_ROW_INDEX = 32766;
    /**
     * For each row, the indices of the sequences placed in it, in leading-gap order.
     */
    private ArrayList<IntList> rows;
    private boolean hasPairedReads;
    /**
     * Number of rows, including the fixed row, created by the first pass; isPairedRow uses it to
     * tell first-pass rows from later ones.
     */
    private int firstPassEnd;
    /**
     * 1 only when an alignment layout is used together with a fixed sequence; that sequence takes
     * row 0 and every layout row moves down by one.
     */
    private int rowOffset;

    /**
     * Multiple of the expected mate distance beyond which mates are not kept together on the first pass.
     */
    public static final int DISTANCE_MULTIPLIER = 3;

    /**
     * Marks a sequence that has not been placed yet; stands for -1 in the int form.
     */
    private static final char UNASSIGNED_ROW = Character.MAX_VALUE;
    /**
     * Marks a mate deferred to the second pass because it lies too far from its partner; stands
     * for -2 in the int form.
     */
    private static final char PENDING_ROW = (char) (Character.MAX_VALUE - 1);


    /**
     * The offset that paired sequences have in a pairwise layout.  Only used when positive.
     */
    private final int mateOffset;


    /**
     * Cached mateOffset > 0; when set, rows and queries also account for each sequence drawn
     * shifted left by mateOffset.
     */
    private final boolean hasMateOffset;


    /**
     * Layout rows for sequences.
     *
     * @param sequences                 sequences to place into rows.  Should not be null.
     * @param minimumHorizontalSpacing  the minimum horizontal spacing to place between sequences in the layout
     * @param fixedRowSequenceIndex     Sequence that should be place in the first row.  Can be -1 to not use this row
     * @param pairedReadManager         class that manages paired reads. If null we won't layout paired reads.
     * @param pairedAfterFirstPass      if true then mates are also kept together in the rows added after the first pass
     * @param alignmentLayout           Layout for if the sequences came from an alignment
     * @param pairedReadPairwiseOffset  the offset that left-most paired sequences have when in a pairwise layout
     */
    public SequenceRowLayout(List<SequenceCharSequence> sequences, int minimumHorizontalSpacing, int fixedRowSequenceIndex,
                             PairedReadManager pairedReadManager, boolean pairedAfterFirstPass, AlignmentLayout alignmentLayout, int pairedReadPairwiseOffset) {
        this.mateOffset = pairedReadPairwiseOffset;
        hasMateOffset = pairedReadPairwiseOffset > 0;
        // With an alignment layout, only sequence 0 may be the fixed one, because the query
        // methods map sequence 0 to row 0 and shift every other sequence by one.
        rowOffset = (alignmentLayout != null && fixedRowSequenceIndex >= 0) ? 1 : 0;
        if (rowOffset > 0 && fixedRowSequenceIndex != 0) {
            throw new IllegalStateException();
        }
        this.sequences = sequences;
        this.pairedAfterFirstPass = pairedAfterFirstPass;
        this.alignmentLayout = alignmentLayout;

        // Nothing is computed here in alignment mode; every query goes to alignmentLayout.
        if (alignmentLayout != null) {
            return;
        }

        // The layout calls get(i) repeatedly by index, so a random-access list is required.
        if (sequences instanceof RandomAccess) {
            runLayout(sequences, minimumHorizontalSpacing, fixedRowSequenceIndex, pairedReadManager, pairedReadPairwiseOffset);
        } else {
            throw new IllegalArgumentException("sequences should be instanceof RandomAccess, got " + sequences.getClass());
        }
    }

    private void runLayout(List<SequenceCharSequence> sequences, int minimumHorizontalSpacing, int fixedRowSequenceIndex, PairedReadManager pairedReadManager, int pairedReadPairwiseOffset) {
        int size = sequences.size();
        compactRowIndexes = new char[size];

        // Sort the read indices so that the reads with the smallest leading gaps are considered first.
        int[] sortedReadIndices = null;
        // Checks whether leading gaps are already non-decreasing, ignoring the fixed sequence. For
        // example, gaps 0, 5, 3 set needSort, and only then is an index array sorted.
        boolean needSort = false;
        int[] leadingGaps = new int[size];
        int previousIndex = -1;
        for (int i = 0; i < size; i++) {
            leadingGaps[i] = sequences.get(i).getLeadingGapsLength();
            if (i == fixedRowSequenceIndex) {
                continue;
            }
            if (previousIndex >= 0) {
                if (leadingGaps[previousIndex] > leadingGaps[i]) {
                    needSort = true;
                }
            }
            previousIndex = i;
        }
        if (needSort) {
            sortedReadIndices = new int[size];
            for (int i = 0; i < sortedReadIndices.length; i++) {
                sortedReadIndices[i] = i;
            }
            IndexComparators.sortByKeys(leadingGaps, sortedReadIndices);
        }

        // We want to find the smallest number of rows in which we can place all the reads.

        Arrays.fill(compactRowIndexes, UNASSIGNED_ROW); // Use this to track unassigned reads.
        rows = new ArrayList<IntList>();
        // Counts sequences per absolute row, so that each row list can be allocated at its exact
        // size; grown on demand.
        int[] rowSizes = new int[100];

        hasPairedReads = pairedReadManager != null && pairedReadManager.hasAnyPairedReads();

        int baseRow = 0;
        int[] rowEnds;

        // The fixed sequence occupies row 0 alone, so packed rows start at baseRow 1.
        if (fixedRowSequenceIndex >= 0) {
            compactRowIndexes[fixedRowSequenceIndex] = 0;
            rowSizes[0]++;
            ++baseRow;
        }
        int pass = 0;
        // Pass 0 places reads and keeps mates together only when they are close enough. Mates that
        // are too far apart are marked pending and placed in pass 1 in new rows below. The loop
        // ends after pass 0 if nothing was skipped.
        for(pass = 0; pass < 2; pass++) {
            // Row ends and starts are kept per pass and indexed relative to the pass's first row,
            // since each pass only appends fresh rows after baseRow.
            rowEnds = new int[100];
            int[] rowStarts = new int[100];
            // the smallest row end within each block of rows
            int[] blockMinEnds = new int[10];
            // Shadows the rows field; counts the rows opened in this pass.
            int rows = 0;
            int skipped = 0;
            for (int k = 0; k < size; k++) {
                int i = sortedReadIndices != null ? sortedReadIndices[k] : k;
                int assignedRow;
                // The storage can switch from char to int form part-way through a pass, so both
                // forms are read here.
                if (compactRowIndexes != null) {
                    assignedRow = compactRowIndexes[i];
                    if (assignedRow == UNASSIGNED_ROW) {
                        assignedRow = -1;
                    }
                    if (assignedRow == PENDING_ROW) {
                        assignedRow = -2;
                    }
                }
                else {
                    assignedRow = rowIndexes[i];
                }
                // In the second pass, pending reads are treated as unassigned so that they get
                // placed.
                if (assignedRow == -2 && pass > 0) {
                    assignedRow = -1;
                }
        
                if (assignedRow == -1) {
                    SequenceCharSequence sequence = sequences.get(i);
                    int start = sequence.getLeadingGapsLength();
                    int end = sequence.getTrailingGapsStartIndex();
                    int mateIndex = pairedReadManager != null ? pairedReadManager.getMateIndex(i) : -1;
                    // Later passes keep mates together only if pairedAfterFirstPass is set. A mate
                    // that is the fixed sequence is never joined, since it already sits in row 0.
                    if (pass > 0 && !pairedAfterFirstPass) { 
                        mateIndex = -1;
                    }
                    if (fixedRowSequenceIndex >= 0 && mateIndex == fixedRowSequenceIndex) {
                    	mateIndex = -1;
                    }
                    // Left edge recorded in rowStarts; it differs from start only for a
                    // reverse-offset pair, where it becomes 0.
                    int start2 = start;
                    if (mateIndex >= 0) {
                        SequenceCharSequence sequence2 = sequences.get(mateIndex);
                        // Mates that come within 2 columns of each other are laid out separately.
                        // For example, a read spanning 10..50 and a mate starting at 52 give 52 <=
                        // 52, so overlap is true. With a pairwise offset, a read whose end minus
                        // the offset passes the other read's start plus 2 also counts as
                        // overlapping.
                        boolean overlap = sequence2.getLeadingGapsLength() <= sequence.getTrailingGapsStartIndex() + 2 && sequence2.getTrailingGapsStartIndex() + 2 >= sequence.getLeadingGapsLength();
                        if(pairedReadPairwiseOffset > 0) {
                            if (sequence.getTrailingGapsStartIndex() - pairedReadPairwiseOffset > sequence2.getLeadingGapsLength() + 2) {
                                overlap = true;
                            }
                            if (sequence2.getTrailingGapsStartIndex() - pairedReadPairwiseOffset > sequence.getLeadingGapsLength() + 2) {
                                overlap = true;
                            }
                        }
                        if (overlap) {
                            mateIndex = -1;
                        } else {
                            // The sign of the expected distance is ignored; mates further apart
                            // than 3 times it are deferred in pass 0.
                            int e = pairedReadManager.getMateExpectedDistance(i);
                            if (e < 0) {
                                e = -e;
                            }
                            int maxDistance = e * DISTANCE_MULTIPLIER;

                            boolean firstRead = sequence.getLeadingGapsLength() < sequence2.getLeadingGapsLength();
                            int offset = firstRead ? PairedReadRenderer.getWrappedOffset(sequence, sequence2, pairedReadPairwiseOffset)
                                    : PairedReadRenderer.getWrappedOffset(sequence2, sequence, pairedReadPairwiseOffset);

                            boolean reverseRead = offset < 0;
                            // For example, an expected distance of 300 gives maxDistance 900. An
                            // offset of 1000 in pass 0 marks the mate pending, counts a skip and
                            // leaves this read unassigned, so both are placed in pass 1.
                            if(Math.abs(offset) > maxDistance && pass == 0) {
                                if (compactRowIndexes != null) {
                                    compactRowIndexes[mateIndex] = PENDING_ROW;
                                }
                                else {
                                    rowIndexes[mateIndex] = -2;
                                }
                                skipped++;

                                continue;
                            }

                            // For a reverse-offset pair, the read with the smaller leading gap
                            // waits. Its partner later places the pair as one entry spanning from
                            // column 0 to the first read's end plus the offset.
                            if (reverseRead) {
                                if (firstRead) {
                                    continue;
                                } else {
                                    assert hasMateOffset;
                                    end = sequence2.getTrailingGapsStartIndex() + pairedReadPairwiseOffset;
                                    start2 = 0;
                                }
                            } else {
                                // Forward pair: the entry spans from this read's start to the
                                // mate's end, and the mate is written into the same row further
                                // down.
                                end = sequence2.getTrailingGapsStartIndex();
                            }
                        }
                    }
                    // Searches for the first row in this pass whose end is at or before start.
                    // With a mate offset, the read's end minus the offset must also lie at or
                    // before the row's start. When no row fits, block ends equal to rows, which
                    // opens a new row.
                    int block = 0;
                    while (true) {
                        // hop blocks whose rows all end after this read starts
                        int blockIndex;
                        // Blocks never fully scanned keep a cached minimum of 0, so they are never
                        // skipped. For example, start 40 skips block 0 if its cached minimum is
                        // 55.
                        for (blockIndex = block / BLOCK_SIZE; blockIndex < blockMinEnds.length && blockMinEnds[blockIndex] > start; blockIndex++) {
                        }
                        block = blockIndex * BLOCK_SIZE;

                        // A block that extends past the rows opened so far is scanned row by row
                        // up to rows. With rows = 20 and block = 16, rows 16 to 19 are checked.
                        if (block + BLOCK_SIZE > rows) {
                            // last, partial block: search it row by row
                            for (; block < rows && (rowEnds[block] > start || hasMateOffset && end - pairedReadPairwiseOffset > rowStarts[block]); block++) {
                            }
                            break;
                        }

                        // Search block
                        int min = Integer.MAX_VALUE;
                        boolean found = false;

                        for (int j = 0; j < BLOCK_SIZE; j++) {
                            int rowEnd = rowEnds[block];
                            if (rowEnd <= start && (!hasMateOffset || end - pairedReadPairwiseOffset <= rowStarts[block])) {
                                found = true;
                                break;
                            }
                            if (rowEnd < min) {
                                min = rowEnd;
                            }
                            block++;

                        }
                        if (found) {
                            break;

                        }
                        if (blockIndex >= blockMinEnds.length) {
    
                            // Grow blockMinEnds.
                            int[] newBlockMinEnds = new int[blockIndex * 2];
                            System.arraycopy(blockMinEnds, 0, newBlockMinEnds, 0, blockMinEnds.length);
                            blockMinEnds = newBlockMinEnds;
                        }
                        // No row in this full block fitted, so its smallest end is cached and the
                        // outer loop resumes at the next block.
                        blockMinEnds[blockIndex] = min;
                    }

                    
                    // block can equal rowEnds.length only when a new row is about to be opened
                    // past the current capacity.
                    if (block == rowEnds.length) {
                        rowEnds = IndexComparators.grow(rowEnds, 2 * rowEnds.length);
                        rowStarts = IndexComparators.grow(rowStarts, 2 * rowStarts.length);
                    }
                    // No existing row fitted, so a new row is opened and its start seeded before
                    // the minimum below.
                    if (block >= rows) {

                        rowStarts[rows] = (start2 - minimumHorizontalSpacing);
                        rows++;
                    }

                    // Absolute row: this pass's row plus the rows used by the fixed sequence and
                    // by earlier passes.
                    int rowCandidate = block + baseRow;
                    if(rowCandidate >= rowSizes.length) {
                        rowSizes = IndexComparators.grow(rowSizes, 2* rowCandidate);
                    }
                    rowSizes[rowCandidate]++;

                    // Once an absolute row exceeds MAX_ROW_INDEX, every assignment, with sentinels
                    // mapped to -1 and -2, moves to an int array. The char array is dropped for
                    // the rest of this object's life.
                    if (rowCandidate > MAX_ROW_INDEX && compactRowIndexes != null) {
                        rowIndexes = new int[size];
                        for (int k1 = 0; k1 < size; k1++) {
                            int i1 = compactRowIndexes[k1];
                            if (i1 == UNASSIGNED_ROW) {
                                i1 = -1;
                            }
                            if (i1 == PENDING_ROW) {
                                    i1 = -2;
                            }
                            rowIndexes[k1] = i1;
                        }
                        compactRowIndexes = null;
                    }
                    if (compactRowIndexes != null) {
                        compactRowIndexes[i] = (char) rowCandidate;
                    } else {
                        rowIndexes[i] = rowCandidate;
                    }
                    // A joined mate goes into the same row and is counted there as well.
                    if (mateIndex >= 0) {
                        rowSizes[rowCandidate]++;
                        if (compactRowIndexes != null) {
                            compactRowIndexes[mateIndex] = (char) rowCandidate;
                        } else {
                            rowIndexes[mateIndex] = rowCandidate;
                        }
                    }
                    // The row end keeps the spacing after the placed entry, which may be the
                    // mate's end. rowStarts keeps the leftmost start minus the spacing for the
                    // mate-offset check.
                    rowEnds[block] = end + minimumHorizontalSpacing;
                    rowStarts[block] = Math.min (start2 - minimumHorizontalSpacing, rowStarts[block]);
                }
            }
            baseRow += rows;
            if(pass == 0) {
                firstPassEnd = baseRow;
            }
            // The second pass only runs when pass 0 deferred at least one read.
            if(skipped == 0) {
                break;
            }
            else {
                Logs.info("Skipped " + skipped + " on first pass");
            }

        }
    

        // Row lists are filled in processing order rather than placement order, so each row ends
        // up sorted by leading gaps, as binarySearchLeadingGaps requires.
        for (int rowIndex = 0; rowIndex < baseRow; rowIndex++) {
            this.rows.add(new IndexList(rowSizes[rowIndex]));
        }

        for (int k = 0; k < size; k++) {
            int i = sortedReadIndices != null ? sortedReadIndices[k] : k;
            int rowIndex = compactRowIndexes != null ? compactRowIndexes[i] : rowIndexes[i];
            ((IndexList) this.rows.get(rowIndex)).append(i);
        }

        for (int i = 0; i < baseRow; i++) {
            assert this.rows.get(i).size() == rowSizes[i];
        }
        // Self-check for fewer than 10000 sequences. Every sequence must be assigned, and
        // neighbouring entries in a row must be at least the spacing apart. A sequence may sit
        // closer to the entry before it only if that entry is its mate, and even then it must not
        // overlap.
        if(size < 10000) {
            if (compactRowIndexes != null) {
                for (char characterIndex : compactRowIndexes) {
                    assert characterIndex != UNASSIGNED_ROW;

                }
            }
            else {
                for(int i: rowIndexes) {
                    assert i != -1;
                }
            }
            for (IntList row : rows) {
                int leftMateEnd = Integer.MIN_VALUE;
                int leftMateIndex = -1;
                int rowSize = row.size();
                for (int i = 0; i < rowSize; i++) {
                    int rowIndex = row.get(i);
                    SequenceCharSequence sequence = sequences.get(rowIndex);
                    if (leftMateEnd + minimumHorizontalSpacing > sequence.getLeadingGapsLength()) {
                        if (pairedReadManager == null || pairedReadManager.getMateIndex(rowIndex) != leftMateIndex) {
                            throw new IllegalStateException("Layout failed prevFinish=" + leftMateEnd + " minimumHorizontalFragmentSpacing="
                                    + minimumHorizontalSpacing + " sequence.getLeadingGapsLength()=" + sequence
                                    .getLeadingGapsLength());
                        }
                        //else do their trailing columns cause a violation
                        if(leftMateEnd > sequence.getLeadingGapsLength()) {
                            throw new IllegalStateException("Layout pairs failed prevFinish=" + leftMateEnd + " minimumHorizontalFragmentSpacing="
                                    + minimumHorizontalSpacing + " sequence.getLeadingGapsLength()=" + sequence
                                    .getLeadingGapsLength());
                        }
                        
                    }
                    leftMateEnd = sequence.getTrailingGapsStartIndex();
                    leftMateIndex = rowIndex;
                }
            }
        }
    }

    /**
     * In alignment mode, the fixed row 0 maps to layout row -1 and is never paired. Otherwise,
     * first-pass rows are paired when any paired reads exist, and later rows follow
     * pairedAfterFirstPass.
     */
    public boolean isPairedRow(int row) {
        if (alignmentLayout != null) {
            int layoutRowNumber = row - rowOffset;
            return layoutRowNumber >= 0 && alignmentLayout.isLinkPairedReadsInRow(layoutRowNumber);
        }

        if(row < firstPassEnd) {
            return hasPairedReads;
        }
        else {
            return pairedAfterFirstPass;
        }

    }

    public int rowCount() {
        if (alignmentLayout != null) {
            // The fixed row adds one to the layout's row count.
            return alignmentLayout.getNumberOfRows() + rowOffset;
        }

        return rows.size();
    }

    /**
     * Moves the sequence indices from <code>start</code> to <code>end</code> (inclusive) by
     * <code>modifyColumnMap</code>, moving the indices they pass over the other way.
     *
     * @param start           start of range (inclusive)
     * @param end             end of range (inclusive)
     * @param modifyColumnMap the amount to move the range by
     */
    public void shiftColumns(final int start, final int end, final int modifyColumnMap) {
        if (alignmentLayout != null) {
            throw new IllegalStateException();
        }
        IndexComparators.moveRange(compactRowIndexes, start, end, modifyColumnMap);
        IndexComparators.moveRange(rowIndexes, start, end, modifyColumnMap);
        // Each index inside the range moves by modifyColumnMap, and each index it passes over
        // moves the other way by the range length. For example, start 2, end 3 and shift +2 turn 2
        // and 3 into 4 and 5, while 4 and 5 become 2 and 3.
        for (IntList row : rows) {
            IndexList rowList = (IndexList) row;
            for (int i = 0; i < rowList.size(); i++) {
                int rowIndex = rowList.getValue(i);
                int newRowIndex = rowIndex;
                if (rowIndex >= start && rowIndex <= end) {
                    newRowIndex = rowIndex + modifyColumnMap;
                } else {
                    if (modifyColumnMap < 0) {
                        if (rowIndex < start && rowIndex >= start + modifyColumnMap) {
                            newRowIndex = rowIndex + (end - start + 1);
                        }
                    } else if (modifyColumnMap > 0) {
                        if (rowIndex > start && rowIndex <= end + modifyColumnMap) {
                            newRowIndex = rowIndex - (end - start + 1);
                        }
                    }
                }
                rowList.setValue(i, newRowIndex);
            }
        }
    }

    public void reorderRows(int[] order, int[] reverseOrder) {
        if (alignmentLayout != null) {
            throw new IllegalStateException();
        }
        GeneralUtilities.reorder(compactRowIndexes, order);
        GeneralUtilities.reorder(rowIndexes, order);
        // Row lists are rewritten through reverseOrder, which maps each old sequence index to its
        // new one.
        for (IntList row : rows) {
            IndexList rowList = (IndexList) row;
            for (int i = 0; i < rowList.size(); i++) {
                rowList.setValue(i, reverseOrder[rowList.getValue(i)]);
            }
        }
    }

    /**
     * Drops every sequence index at or above column from the rows. Rows left empty are removed,
     * the rest renumbered, and the rows of the kept sequences updated.
     */
    public void trimRowsFrom(int column) {
        if (alignmentLayout != null) {
            throw new IllegalStateException();
        }
        boolean changed = false;
        for (int j = 0; j < rows.size(); j++) {
            IndexList row = (IndexList) rows.get(j);
            int count = 0;
            for (int i = 0; i < row.size(); i++) {
                if (row.getValue(i) >= column) {
                    count++;
                }
            }
            if (count > 0) {
                IndexList newRow = new IndexList(row.size() - count);
                for (int i = 0; i < row.size(); i++) {
                    int index = row.getValue(i);
                    if (index < column) {
                        newRow.append(index);
                    }
                }
                rows.set(j, newRow);
                if (newRow.size() == 0) {
                    changed = true;
                }
            }
        }
        if (changed) {
            // For example, rows [0,3], [4], [1] trimmed from 4 leave row 1 empty, so replacements
            // is {0, MIN_VALUE, 1} and sequence 1 moves from row 2 to row 1.
            int[] replacements = new int[rows.size()];
            ArrayList<IntList> newRows = new ArrayList<IntList>();
            for (int i = 0; i < rows.size(); i++) {
                IndexList row = (IndexList) rows.get(i);
                if (row.size() > 0) {
                    replacements[i] = newRows.size();
                    newRows.add(row);
                } else {
                    replacements[i] = Integer.MIN_VALUE;
                }
            }
            this.rows = newRows;
            for (int i = 0; i < column; i++) {
                int newRow = replacements[compactRowIndexes != null ? compactRowIndexes[i] : rowIndexes[i]];
                // A kept sequence pointing at a removed row breaks the layout, so this throws
                // instead.
                if (newRow == Integer.MIN_VALUE) {
                    throw new IllegalStateException();
                }
                if (compactRowIndexes != null) {
                    compactRowIndexes[i] = (char) newRow;
                } else {
                    rowIndexes[i] = newRow;
                }
            }
        }
    }

    public int rowOfSequence(int sequence) {
        if (sequence == -1) {
            return -1;
        }

        // With a fixed row, sequence 0 is row 0, and sequence n lies in the layout row of n - 1,
        // plus one.
        if(alignmentLayout != null) {
            if(rowOffset > 0) {
                if(sequence == 0) {
                    return 0;
                }
                else {
                    sequence--;
                }
            }
            return alignmentLayout.getRowNumber(sequence) + rowOffset;
        }

        return compactRowIndexes != null ? compactRowIndexes[sequence] : rowIndexes[sequence];
    }

    /**
     * Returns the position of an entry whose leading gap equals column, or -(insertion point) - 1
     * when there is none. For example, gaps 0, 10, 20 with column 15 return -3.
     */
    private int binarySearchLeadingGaps(IntList row, int column) {
        int start = 0;
        int end = row.size() - 1;
        while (start <= end) {
            int pos = (start + end) >> 1;
            SequenceCharSequence sequence = sequences.get(row.get(pos));
            int leadingGaps = sequence.getLeadingGapsLength();
            if (leadingGaps < column) {
                start = pos + 1;
            } else if (leadingGaps > column) {
                end = pos - 1;
            } else
                return pos;
        }
        return -(start + 1);
    }

    public int firstSequenceInRow(int row) {
        if(row == -1) {
            return -1;
        }
        if(alignmentLayout != null) {
            if(rowOffset > 0) {
                if(row == 0) {
                    return 0;
                }
                else {
                    row--;
                }
            }
            return alignmentLayout.getSequenceInRowNearestToColumn(row , 0) + rowOffset;
        }
        
        // The first entry has the smallest leading gap in the row.
        return rows.get(row).get(0);
        

    }

    public int nearestSequenceInRow(final int row, final int column) {
        if(row == -1) {
            return -1;
        }
        if(alignmentLayout != null) {
            if(rowOffset > 0) {
                if(row == 0) {
                    return row;
                }
                else {
                    // Row r maps to layout row r - 1, and the layout's sequence number is shifted
                    // up by one for the fixed sequence.
                    return alignmentLayout.getSequenceInRowNearestToColumn(row - 1 , column) + 1;
                }
            }
            return alignmentLayout.getSequenceInRowNearestToColumn(row , column) + rowOffset;
        }

        int nearestIndex = nearestSequenceIndex(row, column);
        if(mateOffset <= 0) {
            return nearestIndex;
        }

        //with a pairwise mate offset the last sequence in the row may be nearer once its offset position is considered
        IntList list = rows.get(row);
        if(list.get(list.size() - 1) == nearestIndex) {
            return nearestIndex; //we already have it
        }

        int lastIndex = list.get(list.size() - 1);
        // On a tie, the entry found by nearestSequenceIndex wins.
        if(distanceToSequence(column, lastIndex) < distanceToSequence(column, nearestIndex)) {
            return lastIndex;
        }
        else {
            return nearestIndex;
        }
    }

    /**
     * Distance to the sequence's own span or to that span shifted left by mateOffset, whichever is
     * smaller.
     */
    private int distanceToSequence(int column, int sequenceIndex) {
        SequenceCharSequence sequence =  sequences.get(sequenceIndex);
        int distance = gapDistance(column, sequence.getLeadingGapsLength(), sequence.getTrailingGapsStartIndex());

        if(hasMateOffset) {
            return Math.min(distance, gapDistance(column, sequence.getLeadingGapsLength() - mateOffset, sequence.getTrailingGapsStartIndex() - mateOffset));
        }
        else {
            return distance;
        }
    }

    /**
     * The end is exclusive. With column 10, span 5..10 gives 1, span 12..20 gives 2, and a span
     * containing 10 gives 0.
     */
    private int gapDistance(int column, int start, int end) {
        if(column < start) {
            return start - column;
        }
        else if (column >= end) {
            return column - end + 1;
        }
        else {
            return 0;
        }
    }

    private int nearestSequenceIndex(int row, int columnIndex) {
        if (columnIndex < 0) {
            columnIndex = 0;
        }
        IntList list = rows.get(row);
        //first a binary search to roughly get to the position in question
        int offset = binarySearchLeadingGaps(list, columnIndex - 1);
        if (offset >= 0) { // perfect we have hit it on the head
            return list.get(offset);
        }
        offset = -offset - 1; // list[offset] is the sequence just after columnIndex
        if (offset == 0) {  //the column is before the first sequence
            return list.get(0);
        }
        if (offset >= list.size()) { //right reached the end of the sequences
            return list.get(list.size() - 1);
        }
        int sequenceIndex1 = list.get(offset - 1);
        int sequenceIndex2 = list.get(offset);
        SequenceCharSequence sequence1 = this.sequences.get(sequenceIndex1);
        SequenceCharSequence sequence2 = this.sequences.get(sequenceIndex2);
        // Compares how far the column lies past the previous entry's end with how far it lies
        // before the next entry's start. For example, an end of 30, a start of 50 and column 38
        // give 8 < 12, so the previous entry wins; ties go to the next one.
        if (columnIndex - sequence1.getTrailingGapsStartIndex() < (sequence2.getLeadingGapsLength() - columnIndex)) //did we go past the end of the closest previous one
        {
            return sequenceIndex1;
        } else //nope
        {
            return sequenceIndex2;
        }
    }

    /**
     * Returned for row -1; ZERO_LIST below is returned for the fixed row, which holds only
     * sequence 0.
     */
    private static final IntList MINUS_ONE_LIST = IntList.forValues(-1);
    private static final IntList ZERO_LIST = IntList.forValues(0);

    /**
     * Read-only view that adds offset to every value; it turns the layout's sequence numbers into
     * indices shifted for the fixed sequence.
     */
    private static class OffsetIntList extends IntList {
        private final IntList inner;
        private final int offset;

        private OffsetIntList(IntList inner, int offset) {
            this.inner = inner;
            this.offset = offset;
        }

        @Override
        public int size() {
            return inner.size();
        }

        @Override
        public int get(int index) {
            return inner.get(index) + offset;
        }
    }

    private static IntList offsetList(IntList list, int offset) {
        // An empty list or a zero offset needs no wrapping.
        if(list.size() < 1 || offset == 0) {
            return list;
        }

        return new OffsetIntList(list, offset);
    }

    public IntList sequencesInRange(int row, int start, int end) {
        if (row == -1) {
            return MINUS_ONE_LIST; //No other choice here
        }
        if(alignmentLayout != null) {
            if(rowOffset > 0) {
                if(row == 0) {
                    return ZERO_LIST;
                }
                else {
                    row--;
                }
            }
            IntList sequencesIds = alignmentLayout.getSequencesInRowIntersectingRange(row, start, end - 1);
            return offsetList(sequencesIds, rowOffset);
        }
        IntList list = rows.get(row);
        // end is exclusive, so the search uses end - 1; endOffset ends up just past the entries
        // found to start before it.
        int offset = binarySearchLeadingGaps(list, (end - 1));
        int endOffset;
        if (offset < 0) {
            endOffset = -offset - 1;
        } else {
            endOffset = offset + 1;
        }
        int startOffset = endOffset;
        // Walks back while the previous entry ends after start. For example, entries [0,10),
        // [12,30), [35,50) with range 20..40 give endOffset 3 and startOffset 1, so the result is
        // the last two entries.
        while (startOffset > 0 && sequences.get(list.get(startOffset - 1)).getTrailingGapsStartIndex() > start) {
            startOffset--;
        }

        // The row's own list is returned when every entry intersects.
        if (startOffset == 0 && endOffset == list.size()) { //every sequence in the list
            return list;
        }

        IntList intersecting = list.subList(startOffset, endOffset);
        // With a pairwise offset, the row's last entry is added when its end shifted left by
        // mateOffset still passes start and it is not already in the result.
        if(hasMateOffset) {
            int lastIndex = list.get(list.size() - 1);
            SequenceCharSequence sequence = sequences.get(lastIndex);
            if(sequence.getTrailingGapsStartIndex() > mateOffset && sequence.getTrailingGapsStartIndex() - mateOffset > start && !intersecting.contains(lastIndex)) {
                int[] output = new int[intersecting.size() + 1];
                for(int i = 0; i < intersecting.size();i++) {
                    output[i] = intersecting.get(i);
                }
                output[output.length - 1] = lastIndex;
                return new IndexList(output);
            }
        }

        return intersecting;
    }

    //if > -1 then it refers to the specific index
    //if == -1 then nothing is selected
    //if == -2 then there is no single candidate
    public int bestSequenceInRange(int row, int start, int end, boolean singleCandidateOnly) {
        // Picks the entry with the largest positive overlap; on equal overlaps the earlier entry
        // is kept.
        if (row == -1) {
            return -1; //its out of range
        }
        int bestOverlap = Integer.MIN_VALUE;
        int bestRead = -2;
        int good = 0;

        IntList list;
        int startOffset;
        int endOffset;
        if(alignmentLayout != null) {
            if(rowOffset > 0) {
                if (row == 0) {
                    return 0;
                }
                else {
                    row--;
                }
            }
            list = alignmentLayout.getSequencesInRowIntersectingRange(row, start, end - 1);
            list = offsetList(list, rowOffset);
            startOffset = 0;
            endOffset = list.size();
        }
        else {

            list = rows.get(row);
            int offset = binarySearchLeadingGaps(list, (end - 1));

            if (offset < 0) {
                endOffset = -offset - 1;
            } else {
                endOffset = offset + 1;
            }

            startOffset = endOffset;
            while (startOffset > 0 && sequences.get(list.get(startOffset - 1)).getTrailingGapsStartIndex() > start) {
                startOffset--;
            }

        }
        int loopEnd = endOffset;
        // With a mate offset, the row's last entry is tested once more as an extra candidate,
        // unless the range already reaches the end of the row.
        if(hasMateOffset && loopEnd != list.size()) {
            ++loopEnd;
        }
        for (int j = startOffset; j < loopEnd; j++) {
            int i = j;
            if(j == endOffset) { //the extra candidate is the last sequence in the row
                i = list.size() - 1;
            }
            int sequenceIndex1 = list.get(i);
            SequenceCharSequence sequence = sequences.get(sequenceIndex1);
            

            int overlap = overlapLength(start, end, sequence);

            if (overlap > 0) {
                if (overlap > bestOverlap) {
                    bestOverlap = overlap;
                    bestRead = sequenceIndex1;
                }
                // Two entries that each overlap by their full internal length make the answer
                // ambiguous at once.
                if (singleCandidateOnly) {
                    if (overlap == sequence.getInternalSequenceLength()) //it covers the entire span, any good one is a good sign of multiple
                    {
                        ++good;
                    }
                    if (good >= 2) {
                        return -2;

                    }
                }
            }

        }
        // good > 0 implies that bestRead was set. A best read longer than its overlap, next to a
        // fully covered entry, is treated as ambiguous.
        if (singleCandidateOnly && bestRead >= -1 && good > 0) {
            //there is a single read that covers the entire span, but it may be larger than the selection size, if so return -2 (ambiguous)  If smaller it is fine
            SequenceCharSequence sequenceAvailable = sequences.get(bestRead);
            if (sequenceAvailable.getInternalSequenceLength() > bestOverlap) {
                return -2;
            }
        }
        return bestRead;
    }

    /**
     * Returns the length overlap between a given sequence and the portion of a consensus given by <code>start</code>
     * and <code>end</code>
     * @param start beginning of consensus
     * @param end end of consensus
     * @param sequence potentially overlapping sequence
     * @return if positive it is the length of the overlap, if negative it is the gap length between the two
     */
    private int overlapLength(int start, int end, SequenceCharSequence sequence) {
        int ret = baseOverlap(start, end, sequence);
        if(hasMateOffset) {
            // The range is also measured shifted right by mateOffset, and the larger overlap is
            // kept.
            ret = Math.max(baseOverlap(start + mateOffset, end + mateOffset, sequence), ret);
        }

        return ret;
    }

    private int baseOverlap(int start, int end, SequenceCharSequence sequence) {
        // For example, range 10..20 against a sequence at 15..30 gives 5, and against 25..30 gives
        // -5, the gap between them.
        int rightStart = Math.max(start, sequence.getLeadingGapsLength());
        int leftEnd = Math.min(end, sequence.getTrailingGapsStartIndex());
        return (leftEnd - rightStart);
    }

    /**
     * Runs the given runnable while holding the lock of the alignment layout, if there is one
     * @param runnable runnable to run
     */
    public void runLocked(Runnable runnable) {
        if(alignmentLayout != null) {
            synchronized (alignmentLayout) {
                runnable.run();
            }
        }
        else {
            runnable.run();
        }
    }
}
