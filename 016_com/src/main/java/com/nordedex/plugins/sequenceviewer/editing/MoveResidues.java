package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.util.List;

public class MoveResidues extends EditingAction {
    final int distance;
    final int limit;

    public int getLimit() {
        return limit;
    }

    /** Create a MoveResidues action for shifting selected regions right or left by a fixed
     * number of residues.
     *
     * @param distance Negative values mean move left.
     */
    public MoveResidues(int distance) {
        this.distance = distance;
        if (distance == 0) {
            throw new IllegalArgumentException();
        }
        limit = Integer.MAX_VALUE;
    }

    /**
     * Create a MoveResidues action for shifting selected regions right or left by a fixed number
     * of residues.  Residues will not be shifted right past position limit.  Instead, they will wrap
     * around to the left.
     *  @param distance Negative values mean move left.
     */
    public MoveResidues(int distance, int limit) {
        this.distance = distance;
        if (distance == 0) {
            throw new IllegalArgumentException();
        }
        this.limit = limit;
    }

    @Override
    public String toString() {
        return "MoveResidues "+distance+','+limit;
    }

    @Override
    public EditingAction apply(SequenceViewerController controller, boolean isInteractive, boolean isUndoRedo) {
        SequenceEditingController editingModel = controller.editingModel;
        int gapOffset = controller.gapOffset;

        assert controller.selectionModel.isSomethingSelected();
        // The direction and the magnitude are handled separately; shift is the per-column step
        // used when scanning for gap-free columns.
        int dist = Math.abs(distance);
        boolean toRight = distance > 0;
        int shift = toRight ? 1 : -1;

        // Captured before any edit, so every later column is computed against the selection's
        // original bounds.
        Interval startBounding = controller.selectionModel.getBoundingSelectedResidues();

        SequenceViewerSelectionState selState = controller.selectionModel.copySelectionState();
        List<Interval> selection = selState.getSelectedSequenceIntervals();

        int originalDist = dist;

        // figure out how far we can move before running out of gaps

        for (Interval sequencesInterval : selection) {
            int minSelSeq = sequencesInterval.getMin();
            int maxSelSeqInc = sequencesInterval.getMaxInclusive();
            if (minSelSeq < 0) minSelSeq = 0;

            // The scan starts at the first column just outside the selection on the side being
            // moved towards.
            int endColumn = toRight ? startBounding.getMaxExclusive() : startBounding.getMin() - 1;
            int gapFreeColumns = editingModel.countGapFreeColumns(endColumn,
                    shift, minSelSeq, maxSelSeqInc, dist, gapOffset);
            // Only as many columns as every selected interval can absorb are moved into existing
            // gaps; e.g. asking for 5 when one interval has 3 free columns gives dist = 3.
            dist = Math.min(dist, gapFreeColumns);
        }

        int gapMove = dist; // how far we can move without having to add gaps at the edge
        int gapFillDist = originalDist - dist; //how far we have to add gaps
        // Any remainder is made room for by inserting gap columns across all sequences at the far
        // edge: at gapOffset when moving right, at column 0 when moving left.
        if (gapFillDist > 0) {
            if (toRight) {
                editingModel.insertGaps(0, controller.getSequenceCount() - 1, gapOffset, gapFillDist);

            } else {
                editingModel.insertGaps(0, controller.getSequenceCount() - 1, 0, gapFillDist);
            }
        }

        for (Interval sequencesInterval : selection) {
            int minSelSeq = sequencesInterval.getMin();
            int maxSelSel = sequencesInterval.getMaxInclusive();
            if (minSelSeq < 0) minSelSeq = 0;

            int startSpan = startBounding.getMin();
            int endSpanExc = startBounding.getMaxExclusive();

            // how far we move right before wrapping around
            int rightWrapDist = Math.min(originalDist, limit);

            int leftWrapDist = originalDist - rightWrapDist; // if the limit is not big enough, we may need to wrap around

            // Both shifts derive from gapMove and gapFillDist; e.g. originalDist 5 with gapMove 3
            // gives rightShift 2 and leftShift 3.
            int rightShift = originalDist - gapMove;
            int leftShift = originalDist - gapFillDist;

            if (toRight) {
                if (rightShift > 0) {
                    editingModel.setSequenceRange(minSelSeq, maxSelSel, gapOffset, gapOffset + rightShift - 1);
                }
                if (leftShift > 0) {
                    editingModel.setSequenceRange(minSelSeq,maxSelSel, endSpanExc, endSpanExc + leftShift - 1);
                }
                editingModel.insertGaps(minSelSeq, maxSelSel, startBounding.getMin(), rightWrapDist);
                if (leftWrapDist > 0) {
                    editingModel.insertGaps(minSelSeq, maxSelSel, 0, leftWrapDist);
                }
            } else {                                
                // When moving left, the leading gaps inserted at column 0 push everything right,
                // so those columns are offset by gapFillDist.
                if (leftWrapDist > 0) {
                    editingModel.insertGaps(minSelSeq, maxSelSel, gapOffset + gapFillDist, leftWrapDist);
                }
                editingModel.insertGaps(minSelSeq, maxSelSel, endSpanExc + gapFillDist, rightWrapDist);
                if (leftShift > 0) {
                    editingModel.setSequenceRange(minSelSeq, maxSelSel, startSpan - leftShift + gapFillDist, startSpan - 1 + gapFillDist);
                }
                if (rightShift > 0) {
                    editingModel.setSequenceRange(minSelSeq, maxSelSel, 0, rightShift - 1);
                }                                                                    
            }
        }

        //wrap around the edges as required
        int wrapLength = originalDist - limit;
        if (wrapLength > 0) {
            if (toRight) {
                editingModel.setSequenceRange(0, controller.getSequenceCount() - 1, 0, wrapLength - 1);
            } else {
                editingModel.setSequenceRange(0, controller.getSequenceCount() - 1, gapOffset - wrapLength, gapOffset - 1);
            }
        }
        // The undo moves by the opposite distance, with limit set to the number of columns
        // absorbed by existing gaps.
        return new MoveResidues(-distance, gapMove);

    }
}
