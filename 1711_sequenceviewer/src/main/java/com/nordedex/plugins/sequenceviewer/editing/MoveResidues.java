/*
 * Shifts the selected block of residues left or right by amount columns within the selected rows.
 * It does this only by removing columns on one side of the block and inserting gaps on the other.
 * apply2 first measures how far the rows can move into space beside the block and how many end
 * gaps they have. If that is not enough, it widens every row with gap columns at the far edge
 * before editing each row range. Edits go from the highest column downward, so indices computed up
 * front stay valid.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

import java.util.List;

public class MoveResidues extends EditAction {
    /**
     * Signed column count: positive moves right, negative moves left. Both constructors reject
     * zero.
     */
    final int amount;
    /**
     * Most gaps inserted directly before the block (right move) or after it (left move). The rest
     * of the shift goes to column 0 or to the alignment end. Integer.MAX_VALUE means no cap.
     */
    final int maxShift;
    /**
     * Columns removed from every row after the move: from column 0 when moving right, from the
     * last columns when moving left.
     */
    private final int tailCount;

    public int getMaxShift() {
        return maxShift;
    }

    public MoveResidues(int amount) {
        this.amount = amount;
        if(amount == 0) {
            throw new IllegalArgumentException();
        }
        this.maxShift = Integer.MAX_VALUE;
        tailCount = 0;
    }

    public MoveResidues(int amount, int maxShift, int tailCount) {
        this.amount = amount;
        if(amount == 0) {
            throw new IllegalArgumentException();
        }
        this.maxShift = maxShift;
        this.tailCount = tailCount;
    }

    @Override
    public String toString() {
        return "MoveResidues " + amount + "," + maxShift;
    }

    @Override
    public EditAction apply2(SequenceViewerContext c, boolean setModified, boolean isUndoing) {
        SequenceViewerEditing removeCoalesceMergeEditing = c.editing;
        int length = c.alignmentLength;
        assert c.selection.hasSelection();
        int shift = Math.abs(amount);
        boolean right = amount > 0;
        int direction = right ? 1 : -1;
        Interval selectionInterval = c.selection.getSelectedInterval();
        List<Interval> sequences = c.selection.getSelectedRegion().getSequenceIntervals();
        // Starts at shift, so the minimum taken below never exceeds it. The boundary column passed
        // is the one just after the block for a right move, or just before it for a left move.
        int maxShiftExtentMax = shift;
        int maxShiftExtentMin = Integer.MAX_VALUE;


        for(Interval sequence : sequences) {
            int sequenceMin = sequence.getMin();
            int sequenceMax = sequence.getMaxInclusive();
            if(sequenceMin < 0) {
                sequenceMin = 0;
            }
            maxShiftExtentMax = Math.min(maxShiftExtentMax, removeCoalesceMergeEditing.getAvailableShift(right ? selectionInterval.getMaxExclusive() : selectionInterval.getMin() - 1, direction, sequenceMin, sequenceMax, shift, length));
        }

        // Number of columns between the block and the alignment edge it moves toward.
        int maxMoveAmount = right ? c.alignmentLength - selectionInterval.getMaxExclusive() : selectionInterval.getMin();

        for(Interval sequence : sequences) {
            for(int siteIdx : sequence) {
                if(siteIdx == -1) {
                    continue;
                }
                boolean overlap = false;
                // Row -1 is skipped. A row overlaps when the block already reaches its trailing
                // gaps (right move) or its leading gaps (left move).
                if(right && selectionInterval.getMaxExclusive() >= c.sequences.getTrailingGapsStartIndex(siteIdx)) {
                    overlap = true;
                }
                if(!right && selectionInterval.getMin() <= c.sequences.getLeadingGapsLength(siteIdx)) {
                    overlap = true;
                }

                // End gaps usable by this row, capped by the distance to the edge. For an
                // overlapping row, the columns already counted in maxShiftExtentMax are
                // subtracted, and the result never goes below 0. If no row is checked,
                // maxShiftExtentMin stays Integer.MAX_VALUE.
                int moveAmount = right ? c.sequences.getTrailingGapsLength(siteIdx) : c.sequences.getLeadingGapsLength(siteIdx);
                if(moveAmount > maxMoveAmount) {
                    moveAmount = maxMoveAmount;
                }
                if(overlap) {
                    moveAmount -= maxShiftExtentMax;
                    if(moveAmount < 0) {
                        moveAmount = 0;
                    }
                }

                maxShiftExtentMin = Math.min(maxShiftExtentMin, moveAmount);
            }
        }

        // headCount is the part of the shift not covered beside the block; overlapTailCount is the
        // part of that not covered by end gaps. Example: shift 5, maxShiftExtentMax 2 and
        // maxShiftExtentMin 1 give headCount 3 and overlapTailCount 2.
        int headCount = shift - maxShiftExtentMax;
        int overlapTailCount = headCount - Math.min(headCount, maxShiftExtentMin);

        final int selectionMin = selectionInterval.getMin();

        // Updates stay off while the multi-step edit runs and are turned back on at the end.
        c.setUpdatesEnabled(false);

        // Gap columns are added to every row at the edge the block moves toward. That is why later
        // offsets add overlapTailCount to length.
        if(overlapTailCount > 0) {
            if (right) {
               removeCoalesceMergeEditing.insertGaps(0, c.getSequenceCount() - 1, length, overlapTailCount);
            } else {
               removeCoalesceMergeEditing.insertGaps(0, c.getSequenceCount() - 1, 0, overlapTailCount);
            }
        }

        for(Interval sequence : sequences) {
            int sequenceMin = sequence.getMin();
            int sequenceMax = sequence.getMaxInclusive();
            if(sequenceMin < 0) {
                sequenceMin = 0;
            }
            int distanceBeforeSecondMax = Math.min(shift, maxShift);
            int distanceAfterSecondMax = shift - distanceBeforeSecondMax;
            // Example of a right move: length 20, block 5..9, shift 2 fully available. Columns
            // 10..11 are removed and two gaps are inserted at 5, leaving the block at 7..11 with
            // the length unchanged.
            if(right) {
                if(headCount > 0) {
                    removeCoalesceMergeEditing.removeRange(sequenceMin, sequenceMax, length + overlapTailCount - headCount, length + overlapTailCount - 1);
                }
                if(maxShiftExtentMax > 0) {
                    removeCoalesceMergeEditing.removeRange(sequenceMin, sequenceMax, selectionInterval.getMaxExclusive(), selectionInterval.getMaxExclusive() + maxShiftExtentMax - 1);
                }
                removeCoalesceMergeEditing.insertGaps(sequenceMin, sequenceMax, selectionMin, distanceBeforeSecondMax);
                if(distanceAfterSecondMax > 0) {
                    removeCoalesceMergeEditing.insertGaps(sequenceMin, sequenceMax, 0, distanceAfterSecondMax);
                }
            } else {
                // A left move mirrors the right one, again working from the highest column down.
                // Positions after the inserted leading columns are offset by overlapTailCount.
                if(distanceAfterSecondMax > 0) {
                    removeCoalesceMergeEditing.insertGaps(sequenceMin, sequenceMax, length + overlapTailCount, distanceAfterSecondMax);
                }
                removeCoalesceMergeEditing.insertGaps(sequenceMin, sequenceMax, selectionInterval.getMaxExclusive() + overlapTailCount, distanceBeforeSecondMax);
                if (maxShiftExtentMax > 0) {
                    removeCoalesceMergeEditing.removeRange(sequenceMin, sequenceMax, selectionMin - maxShiftExtentMax + overlapTailCount, selectionMin - 1 + overlapTailCount);
                }
                if(headCount > 0) {
                    removeCoalesceMergeEditing.removeRange(sequenceMin, sequenceMax, 0, headCount - 1);
                }
            }
        }

        // Uses the length captured before any edit.
        if(tailCount > 0) {
            if (right) {
                removeCoalesceMergeEditing.removeRange(0, c.getSequenceCount() - 1, 0, tailCount - 1);
            } else {
                removeCoalesceMergeEditing.removeRange(0, c.getSequenceCount() - 1, length - tailCount, length - 1);
            }
        }


        c.setUpdatesEnabled(true);

        // The returned action has the opposite amount, maxShiftExtentMax as its cap and
        // overlapTailCount as its tailCount.
        return new MoveResidues(-amount, maxShiftExtentMax, overlapTailCount);
    }
}
