/*
 * Lets the user grab one end of a selected residue range in the sequence viewer and drag it.
 * findDragTarget checks the viewer state and the pointer position. If the pointer lies within 8
 * pixels of a range boundary, it returns a drag object for the nearest one. As the mouse moves,
 * the caller calls updateDrag, which rewrites that range in the viewer's selection; resetOffset
 * puts the original range back. The allowed movement is fixed at construction from the range and
 * the sequence length, and on a single circular sequence the edge may wrap past the origin.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SelectionEdgeDrag {
    /**
     * Position of the dragged range in the viewer's selected-region list when the drag was found.
     * applyOffset replaces the region at this index, so the list order must stay the same during
     * the drag.
     */
    private final int regionIndex;
    private final int sequenceLength;
    private final boolean isLeftEdge;
    private final SequenceViewerManager viewer;
    private final Point dragStartPoint;
    private boolean dragStarted;
    /**
     * Zero-based residue position of the dragged edge before any movement: the range start for a
     * left edge, the exclusive end for a right edge. All offsets are measured from here.
     */
    private final int anchorOffset;
    private final boolean isCircular;
    /**
     * How far the edge may move right (maxOffset) or left (minOffset, stored as a positive count);
     * computeOffset keeps offsets within -minOffset..maxOffset.
     */
    private int maxOffset;
    private int minOffset;
    /**
     * Offset currently applied to the selection, 0 until the first real move.
     */
    private int currentOffset;
    /**
     * Range as it was when the drag was found, possibly shifted by a whole sequence length.
     * applyOffset always rebuilds from this, so a new offset replaces the previous one rather than
     * adding to it.
     */
    private final Interval interval;

    /**
     * Wrap-around is allowed only when exactly one sequence is shown and that sequence is
     * circular.
     */
    private static boolean isCircularAt(SequenceViewerManager viewer, int sequenceIndex) {
        return viewer.getSequenceCount() == 1 && viewer.isCircular(sequenceIndex);
    }


    private SelectionEdgeDrag(int sequenceIndex, int regionIndex, Interval selection, boolean isLeftEdge, SequenceViewerManager viewer, Point dragStartPoint) {
        interval = selection;
        SequenceAnnotationInterval sequenceAnnotationInterval = new SequenceAnnotationInterval(selection);
        this.regionIndex = regionIndex;
        this.isLeftEdge = isLeftEdge;
        this.viewer = viewer;
        this.dragStartPoint = dragStartPoint;

        isCircular = isCircularAt(viewer, sequenceIndex);
        sequenceLength = viewer.sequences.getLength(sequenceIndex);
        int min = sequenceAnnotationInterval.getMinimumIndex();
        int max = sequenceAnnotationInterval.getMaximumIndex();
        // SequenceAnnotationInterval indices are 1-based here, so on a linear sequence the bounds
        // are kept within 1..sequenceLength.
        if(!isCircular) {
            max = Math.min(max, sequenceLength);
            min = Math.max(min, 1);
        }
        // Example: length 100 and a range covering residues 11..20. The left edge gets maxOffset 9
        // (shrinks to one residue), minOffset 10 (reaches residue 1) and anchor 10. The right edge
        // gets minOffset 9, maxOffset 80 and anchor 20.
        if(isLeftEdge) {
            maxOffset = (max - min);
            minOffset = min - 1;

            // On a circular sequence the edge may instead grow the range across the origin until
            // it covers the whole sequence; a range of 10 in a length of 100 gives 90.
            if(isCircular) {
                minOffset = sequenceLength - sequenceAnnotationInterval.getLength();
            }

            anchorOffset = sequenceAnnotationInterval.getMinimumIndex() - 1;
        }else {
            minOffset = (max - min);
            maxOffset = sequenceLength - max;

            if(isCircular) {
                maxOffset = sequenceLength - sequenceAnnotationInterval.getLength();
            }

            anchorOffset = sequenceAnnotationInterval.getMaximumIndex();
        }
    }

    /**
     * Returns null unless the viewer is in selecting mode, with a residue selection in exactly one
     * sequence, no editing, no active overlay, no selected annotation and no annotation under the
     * pointer. Otherwise it returns the closest edge within range, or null if none is close
     * enough.
     */
    public static SelectionEdgeDrag findDragTarget(SequenceViewerManager viewer) {
        if(!viewer.mouseMode.isSelecting()) {
            return null;
        }
        if(!viewer.selection.hasResidueSelection()) {
            return null;
        }
        if(viewer.editor.isEditing()) {
            return null;
        }
        if(viewer.selection.getSelectedSequences().getLength() != 1) {
            return null;
        }
        if(viewer.hasOverlay() && viewer.overlay.isActive()) {
            return null;
        }
        if(!viewer.selection.getSelectedAnnotations().isEmpty()) {
            return null;
        }

        Point mouse = viewer.mouse.getPosition(true);
        if(viewer.locations.getHitAt(mouse, false, true, true, false).annotation != null) {
            return null;
        }

        @SuppressWarnings("unchecked")
        List<SelectedRegion> regions = viewer.selection.getSelectedRegions();
        // Hit radius in pixels. A candidate must be strictly closer than the best so far, so on a
        // tie the first edge found (lower region index, left before right) is kept.
        double minDistance = 8;
        SelectionEdgeDrag target = null;
        for(int regionI = 0, regionCount = regions.size(); regionI < regionCount; regionI++) {
            SelectedRegion region = regions.get(regionI);
            int sequenceIndex = region.getSequenceRange().getMin();
            boolean isCircular = isCircularAt(viewer, sequenceIndex);
            int sequenceLength = viewer.sequences.getLength(sequenceIndex);
            Interval selection = region.getInterval();
            int minOffsetI;
            int maxOffsetI;
            int step;
            if (isCircular) {
                minOffsetI = -sequenceLength;
                maxOffsetI = sequenceLength;
                step = Math.max(1, sequenceLength);
            }else {
                minOffsetI = 0;
                maxOffsetI = 0;
                step = 1;
            }
            // For a positive length, circular views test the range at offsets -length, 0 and
            // +length, so an edge drawn on the other side of the origin can also be hit. Linear
            // views test only offset 0.
            for(int offset = minOffsetI; offset <= maxOffsetI; offset += step) {
                Interval offsetSelection = selection.offsetBy(offset);
                {
                    int start = offsetSelection.getMin();
                    // Edges outside 0..sequenceLength-1, such as those of a shifted copy off the
                    // sequence, are skipped.
                    if(start >= 0 && start < sequenceLength) {
                        if(isYWithinSequence(viewer, sequenceIndex, start, mouse.y)) {
                            // The left boundary is half a residue width left of the start
                            // residue's point, and the right boundary is half a width right of the
                            // last residue's point. Only horizontal distance counts once the
                            // pointer's y lies within the sequence.
                            double centreX = viewer.locations.getResiduePoint(sequenceIndex, start).getX() - viewer.metrics.residueWidth/2.0;
                            double distance = Math.abs(mouse.getX() - centreX);
                            if (distance < minDistance) {
                                minDistance = distance;
                                target = new SelectionEdgeDrag(sequenceIndex, regionI, offsetSelection, true, viewer, mouse);
                            }
                        }
                    }
                }
                {
                    int end = offsetSelection.getMaxInclusive();
                    if(end >= 0 && end < sequenceLength) {
                        if(isYWithinSequence(viewer, sequenceIndex, end, mouse.y)) {
                            double centreX = viewer.locations.getResiduePoint(sequenceIndex, end).getX() + viewer.metrics.residueWidth/2.0;
                            double distance = Math.abs(mouse.getX() - centreX);
                            if (distance < minDistance) {
                                minDistance = distance;
                                target = new SelectionEdgeDrag(sequenceIndex, regionI, offsetSelection, false, viewer, mouse);
                            }
                        }
                    }
                }
            }
        }
        return target;
    }

    /**
     * True when y lies between the top and bottom canvas positions of the sequence at that
     * residue, inclusive.
     */
    private static boolean isYWithinSequence(SequenceViewerManager viewer, int sequenceIndex, int basePair, int y) {
        double top = viewer.locations.getCanvasPoint(sequenceIndex, basePair, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, null).getY();
        double bottom = viewer.locations.getCanvasPoint(sequenceIndex, basePair, SequenceViewerLocations.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, null).getY();
        return top <= y && y <= bottom;
    }

    /**
     * Ignores the first 10 pixels of movement from the press point, so a plain click does not
     * resize the range. After that, the selection is rewritten and listeners are notified only
     * when the computed offset changes.
     */
    public void updateDrag() {
        Point mouse = viewer.mouse.getPosition(true);
        if(!dragStarted) {
            double dragDistance = dragStartPoint.distance(mouse);
            if(dragDistance <= 10) {
                return;
            }
            dragStarted = true;
        }
        int offset = computeOffset();
        if(offset == currentOffset) {
            return;
        }

        resetOffset();

        currentOffset = offset;
        applyOffset(offset);
        viewer.selection.fireSelectionChanged();
        viewer.refresh();
    }

    public boolean isDragStarted() {
        return dragStarted;
    }

    /**
     * Restores the range captured at construction if it has moved. Unlike updateDrag, it neither
     * fires a selection change nor refreshes the viewer.
     */
    public void resetOffset() {
        if(currentOffset != 0) {
            currentOffset = 0;
            applyOffset(0);
        }
    }

    /**
     * Rewrites the whole selected-region list and replaces only the dragged region. The offset
     * moves the start for a left edge or the end for a right edge.
     */
    private void applyOffset(int offset) {
        @SuppressWarnings("unchecked")
        List<SelectedRegion> regions = viewer.selection.getSelectedRegions();
        List<SelectedRegion> newRegions = new ArrayList<SelectedRegion>();
        for(int i = 0; i < regions.size(); i++) {
            SelectedRegion region = regions.get(i);
            if(i == regionIndex) {
                int leftOffset = isLeftEdge ? offset : 0;
                int rightOffset = isLeftEdge ? 0 : offset;
                // A leftward-directed interval is rebuilt with its bounds in reversed order
                // (inclusive max first, start minus one second), which keeps its direction while
                // the same edge offsets apply.
                Interval selection = interval.isDirectedLeft() ?
                                   new Interval(interval.getMaxInclusive()+rightOffset, interval.getMin()-1+leftOffset) :
                                   new Interval(interval.getMin()+leftOffset, interval.getMaxExclusive()+rightOffset);
                // Shifts by whole lengths until the start lies within 0..sequenceLength-1. This
                // undoes a shifted copy chosen in findDragTarget, or a wrap across the origin.
                while(isCircular && selection.getMin() < 0) {
                    selection = selection.offsetBy(sequenceLength);
                }
                while(isCircular && selection.getMin() >= sequenceLength) {
                    selection = selection.offsetBy(-sequenceLength);
                }
                region = new SelectedRegion(region.getSequenceRange(), selection);
            }
            newRegions.add(region);
        }
        viewer.selection.setSelectedRegions(newRegions);
    }

    /**
     * Converts the residue under the mouse into an offset from the anchor. Example: with a left
     * anchor of 10 and the mouse over residue 5, the offset is -5, which lies within -10..9, so
     * the start moves to residue 5.
     */
    private int computeOffset() {
        Point mouse = viewer.mouse.getPosition(true);
        int basePair = viewer.locations.getLocationAt(mouse, true, true, false).residueIndex - anchorOffset;

        // A value outside the allowed range is first moved by one sequence length, so dragging
        // past the origin maps to the same position on the other side. Anything still out of range
        // is then clamped.
        if(isCircular) {
            if(basePair > maxOffset) {
                basePair -= sequenceLength;
            }
            if(basePair < -minOffset) {
                basePair += sequenceLength;
            }
        }

        if(basePair > maxOffset) {
            basePair = maxOffset;
        }
        if(basePair < -minOffset) {
            basePair = -minOffset;
        }

        return basePair;
    }

    public boolean isLeftEdge() {
        return isLeftEdge;
    }

    /**
     * Zero-based index of the residue at the dragged edge: the first included residue for a left
     * edge, the last included residue for a right edge (an anchor of 20 gives 19).
     */
    public int getEdgePosition() {
        return anchorOffset + currentOffset + (isLeftEdge ? 0 : -1);
    }

    /**
     * Also compares the mutable dragStarted and currentOffset, so equality and hash code change as
     * the drag progresses. The offset limits and the start point are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SelectionEdgeDrag that = (SelectionEdgeDrag) o;
        return regionIndex == that.regionIndex &&
                sequenceLength == that.sequenceLength &&
                isLeftEdge == that.isLeftEdge &&
                dragStarted == that.dragStarted &&
                anchorOffset == that.anchorOffset &&
                isCircular == that.isCircular &&
                currentOffset == that.currentOffset &&
                Objects.equals(viewer, that.viewer) &&
                Objects.equals(interval, that.interval);
    }

    @Override
    public int hashCode() {
        return Objects.hash(regionIndex, sequenceLength, isLeftEdge, viewer, dragStarted, anchorOffset, isCircular, currentOffset, interval);
    }
}
