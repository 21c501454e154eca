/*
 * Moves the selected residues sideways by a signed number of columns across the selected row
 * spans, using the editor's clearRange and copyRange. execute first asks the editor how far each
 * span can move and keeps the smallest answer, so all spans move together; a shortfall is copied
 * as a leftover block over every row. It then clears vacated columns and copies the selection per
 * span, and clears any spill past the limit. It returns an inverse action with the opposite
 * distance and the moved distance as its limit.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.util.List;

/**
 * Shifts the current selection(s) by an integral number of places; positive distances move right, negative ones left.
 *
 */
public class MoveResiduesAction extends EditingAction {
    /**
     * Never zero: the sign gives the direction, positive right and negative left, and the
     * magnitude gives the number of columns.
     */
    final int distance;
    /**
     * Caps the part of the distance that execute copies as the selection. Inverse actions carry
     * the distance actually moved in this field.
     */
    final int limit;

    public int getLimit() {
        return limit;
    }

    public MoveResiduesAction(int distance) {
        this.distance = distance;
        if (distance == 0) {
            throw new IllegalArgumentException();
        }
        // Integer.MAX_VALUE means no cap, so the full distance is used and no spill is cleared.
        this.limit = Integer.MAX_VALUE;
    }

    public MoveResiduesAction(int distance, int limit) {
        this.distance = distance;
        if (distance == 0) {
            throw new IllegalArgumentException();
        }
        this.limit = limit;
    }

    @Override
    public String toString() {
        return "MoveResidues "+distance+","+limit;
    }

    @Override
    public EditingAction execute(SequenceViewer2 viewer, boolean isUndo) {
        AnnotationEditor editor = viewer.editor;
        int gapIndex = viewer.gapIndex;

        assert viewer.selection.isEmpty();
        // From here on, distance is the magnitude. shiftKey is +1 for a right move and -1 for a
        // left move, as passed to getMovableDistance.
        final int distance = Math.abs(this.distance);
        final boolean deleteFromLeft = this.distance > 0; // otherwise shift left
        final int shiftKey = deleteFromLeft ? 1 : -1;
        Interval seqInterval = viewer.selection.getInterval();

        List<Interval> intervals = viewer.selection.getRegionPairs().getIntervals();
        int movedDistance = distance;
        for (Interval spanToShift : intervals) {
            int lowestSite = spanToShift.getMin();
            int highestSite = spanToShift.getMaxInclusive();

            if(lowestSite < 0) {
                lowestSite = 0; // clamp to the first row
            }
            // The origin is the column just beyond the selection on the side it moves toward:
            // getMaxExclusive for a right move, getMin()-1 for a left move.
            int origin = deleteFromLeft ? seqInterval.getMaxExclusive() : seqInterval.getMin()-1;
            int actualDistance = editor.getMovableDistance(origin, shiftKey, lowestSite, highestSite, distance, gapIndex);
            // Taking the minimum keeps every span moving by the same amount. With distance 5 and
            // spans able to move 5 and 3, movedDistance becomes 3.
            movedDistance = Math.min(movedDistance, actualDistance);
        }
        // The requested columns that could not move, 2 in the example above, are copied over all
        // rows: from gapIndex when moving right, or from column 0 when moving left.
        int leftoverDistance = distance-movedDistance;
        if(leftoverDistance > 0) {
            if (deleteFromLeft) {
                editor.copyRange(0, viewer.getSequenceCount()-1, gapIndex, leftoverDistance);
            }
            else {
                editor.copyRange(0, viewer.getSequenceCount()-1, 0, leftoverDistance);
            }
        }

        // for each sequence, the blanking operation is here
        // first blank the leftovers if they exist (but only on this sequence row)
        // then blank the move from (but only on this sequence row)
        // then scroll the selection (and everything in between) along n places

        for (Interval spanToShift : intervals) {
            int seqIndex = spanToShift.getMin();
            int lastSeqIndex = spanToShift.getMaxInclusive();
            if(seqIndex < 0) {
                seqIndex = 0; // clamp to the first row
            }

            int effectiveMovedDistance = movedDistance;
            // With a limit, only min(distance, limit) columns are copied as the selection and the
            // rest counts as leftover; distance 5 with limit 3 gives 3 and 2. actualMovingDistance
            // equals the leftoverDistance computed above.
            int effectiveDistance = limit!= Integer.MAX_VALUE?Math.min(distance, limit):distance;
            int effectiveLeftoverDistance = distance- effectiveDistance;
            int actualMovingDistance = distance-effectiveMovedDistance;
            if (deleteFromLeft) {
                if(actualMovingDistance > 0) {
                    // clearRange column bounds include both ends, so an actualMovingDistance of 2
                    // clears gapIndex and gapIndex+1 on this span's rows.
                    editor.clearRange(seqIndex, lastSeqIndex, gapIndex, gapIndex+actualMovingDistance-1);
                }
                if(effectiveMovedDistance > 0) {
                    editor.clearRange(seqIndex, lastSeqIndex, seqInterval.getMaxExclusive(), seqInterval.getMaxExclusive()+effectiveMovedDistance-1);
                }
                editor.copyRange(seqIndex, lastSeqIndex, seqInterval.getMin(), effectiveDistance);
                if (effectiveLeftoverDistance > 0) {
                    editor.copyRange(seqIndex, lastSeqIndex, 0, effectiveLeftoverDistance);
                }
            }
            else {
                // The left branch mirrors the right one in reverse order, and its copy and clear
                // columns are offset by leftoverDistance.
                if (effectiveLeftoverDistance > 0) {
                    editor.copyRange(seqIndex, lastSeqIndex, gapIndex+leftoverDistance, effectiveLeftoverDistance);
                }
                editor.copyRange(seqIndex, lastSeqIndex, seqInterval.getMaxExclusive()+leftoverDistance, effectiveDistance);
                if(effectiveMovedDistance > 0) {
                    editor.clearRange(seqIndex, lastSeqIndex, seqInterval.getMin()-effectiveMovedDistance+leftoverDistance, seqInterval.getMin()-1+leftoverDistance);
                }
                if(actualMovingDistance > 0) {
                    editor.clearRange(seqIndex, lastSeqIndex, 0, actualMovingDistance-1);
                }
            }
        }

        // Without a limit, distance-limit is negative and this step is skipped. With distance 5
        // and limit 3, it clears columns 0..1 on a right move or gapIndex-2..gapIndex-1 on a left
        // move.
        int spill = distance-limit;
        if(spill>0) {
            // now clear the spill
            if (deleteFromLeft) {
                editor.clearRange(0, viewer.getSequenceCount()-1, 0, spill-1);
            }
            else {
                editor.clearRange(0, viewer.getSequenceCount()-1, gapIndex-spill, gapIndex-1);
            }
        }
        // The inverse reverses the direction and limits itself to the distance actually moved:
        // moving 5 right with movedDistance 3 returns "MoveResidues -5,3".
        return new MoveResiduesAction(-this.distance, movedDistance);
    }
}
