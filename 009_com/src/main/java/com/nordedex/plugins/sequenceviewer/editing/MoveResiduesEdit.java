/*
 * Shifts the selected block of columns right (positive count) or left (negative count) on the
 * selected row ranges by |count| columns. It adds gaps on one side of the block and removes
 * columns on the other. It first measures the gap columns beside the block (moveBy) and how much
 * end gap the rows have (limitBy). Where the shift needs more room, it adds padding gap columns to
 * every row at the far edge, then edits each row range. The returned edit has the negated count,
 * with moveBy as its limit and paddingGaps as its padding, so it removes the padding columns this
 * edit added.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.util.List;

/**
 * Shift a region.
 */
public class MoveResiduesEdit extends EditOperation {

    final int count;
    private final int padding;
    final int limit;

    /**
     * Returns the limit given at construction, which is Integer.MAX_VALUE when the one-argument
     * constructor is used.
     */
    public int getLimit()
    {
        return limit;
    }

    /**
     * A zero count is rejected because there would be no direction. A limit of Integer.MAX_VALUE
     * makes tCount equal to the full move.
     */
    public MoveResiduesEdit(int count) {
        this.count = count;
        if(count==0) {
            throw new IllegalArgumentException();
        }
        limit = Integer.MAX_VALUE;
        padding = 0;
    }

    public MoveResiduesEdit(int count, int limit, int padding) {
        this.count = count;
        if(count==0) {
            throw new IllegalArgumentException();
        }
        this.limit = limit;
        this.padding = padding;
    }

    @Override
    public String toString() {
        return "MoveResidues "+count+","+limit;
    }

    /**
     * Apply the move residues edit, moving residues left or right.
     */
    @Override
    public EditOperation apply(SequenceViewerManager manager, boolean alignmentChanged, boolean skipRepaint) {
        SequenceViewerEditing editing = manager.editing;
        int maxSequenceLength = manager.maxSequenceLength;
        assert manager.selectionManager.hasContiguousSelection();
        
        final int n = Math.abs(count);
        final boolean fwd = count>0;
        final int dir = (fwd?1:-1);
        
        Interval sel = manager.selectionManager.getSelectionInterval();
        List<Interval> orderedSelections = manager.selectionManager.getSelectionState().getOrderedIntervals();

        // must move By is the amount we must move by before hitting other residue
        // (we don't want to move past anything)

        int moveBy = n;
        int limitBy = Integer.MAX_VALUE;
        for (Interval gap : orderedSelections) {
            int start = gap.getMin();
            int end = gap.getMaxInclusive();
            if(start < 0) {
                start = 0;//negative rows fall back to the first row
            }
            // Gap columns are counted from the column just past the block (forward) or just before
            // it (backward), capped at n. moveBy is the minimum over all row ranges, so with n = 3
            // and only 2 free gap columns in some range, moveBy is 2.
            moveBy = Math.min(moveBy, editing.countGapColumns(fwd ? sel.getMaxExclusive() : (sel.getMin() - 1), dir, start, end, n, maxSequenceLength));
        }

        // This is the number of columns between the block and the alignment end (forward) or the
        // alignment start (backward).
        int maxPadding = fwd ? (manager.maxSequenceLength - sel.getMaxExclusive()) : sel.getMin();

        // count the residues to be limited
        for (Interval orderedSelection : orderedSelections) {
            for (int toMove : orderedSelection) {
                // A row value of -1 is skipped, since it does not index a real row.
                if (toMove == -1) {
                    continue;
                }
                boolean s = false;
                // s marks rows where the block reaches the row's residue end (forward) or covers
                // its leading gap (backward). For those rows the moveBy columns taken next to the
                // block come out of the same end gap, so that gap is reduced by moveBy, with a
                // floor of zero.
                if (fwd && sel.getMaxExclusive() >= manager.residues.getResidueEnd(toMove)) {
                    s = true;
                }
                if (!fwd && sel.getMin() <= manager.residues.getLeadingGapCount(toMove)) {
                    s = true;
                }
                int lo = fwd ? manager.residues.getTrailingGapCount(toMove) : manager.residues.getLeadingGapCount(toMove);
                if(lo > maxPadding) {
                    lo = maxPadding;
                }
                if (s) {
                    lo -= moveBy;
                    if (lo < 0) {
                        lo = 0;
                    }
                }

                limitBy = Math.min(limitBy, lo);
            }
        }

        // backPadding is the part of the move that the gaps beside the block cannot absorb.
        // paddingGaps is the part of that not covered by end gaps. For example, n = 5 and moveBy =
        // 2 give backPadding 3, and with limitBy 1, paddingGaps is 2.
        int backPadding = n - moveBy;
        int paddingGaps = backPadding - Math.min(backPadding, limitBy);

        manager.setAutoRefresh(false);

        if(paddingGaps > 0) {
            if(fwd) {
                // Forward padding is appended at the end of every row, after the last column.
                editing.insertGaps(0, manager.getSequenceCount()-1, maxSequenceLength, paddingGaps);
            }
            else {
                // Backward padding goes in at column 0, which shifts every later column right by
                // paddingGaps. This is why the backward branch below adds paddingGaps to its
                // positions.
                editing.insertGaps(0, manager.getSequenceCount()-1, 0, paddingGaps);
            }
        }
        
        for (Interval orderedSelection : orderedSelections) {
            int start = orderedSelection.getMin();
            final int end = orderedSelection.getMaxInclusive();
            if(start < 0) {
                start = 0;
            }

            // With the default limit, tCount is n and tOffset is 0. An inverse edit's limit is the
            // forward edit's moveBy, and its remaining tOffset gaps go at the far edge instead of
            // beside the block.
            final int tCount = Math.min(n, limit);
            final int tOffset = n - tCount;

            if(fwd) {
                if(backPadding > 0) {
                    // Deletions total backPadding + moveBy = n and insertions total tCount +
                    // tOffset = n, so each edited row keeps its padded length. Deleting from the
                    // far end first keeps the earlier positions valid.
                    editing.deleteRange(start, end, maxSequenceLength + paddingGaps - backPadding, maxSequenceLength + paddingGaps - 1);
                }
                if(moveBy > 0) {
                    editing.deleteRange(start, end, sel.getMaxExclusive(), sel.getMaxExclusive() + moveBy - 1);
                }
                editing.insertGaps(start, end, sel.getMin(), tCount);

                if(tOffset > 0) {
                    editing.insertGaps(start, end, 0, tOffset);
                }
            }
            else {

                if(tOffset > 0) {
                    // Backward mirrors forward. The far-end insertion comes first and the column-0
                    // deletion comes last, so the positions between them, offset by paddingGaps,
                    // still point at the intended columns.
                    editing.insertGaps(start, end, maxSequenceLength + paddingGaps, tOffset);
                }
                editing.insertGaps(start, end, sel.getMaxExclusive() + paddingGaps, tCount);

                if(moveBy > 0) {
                    editing.deleteRange(start, end, sel.getMin() - moveBy + paddingGaps, sel.getMin() - 1 + paddingGaps);
                }

                if(backPadding > 0) {
                    editing.deleteRange(start, end, 0, backPadding - 1);
                }
            }
        }
        //pad shift
        if(padding > 0) {
            if(fwd) {
                editing.deleteRange(0, manager.getSequenceCount()-1, 0, padding-1);
            }
            else {
                editing.deleteRange(0, manager.getSequenceCount()-1, maxSequenceLength-padding, maxSequenceLength-1);
            }
        }

        manager.setAutoRefresh(true);

        // Returns the inverse edit: negated count, moveBy as its limit and paddingGaps as its
        // padding.
        return new MoveResiduesEdit(-count, moveBy, paddingGaps);
    }    
}
