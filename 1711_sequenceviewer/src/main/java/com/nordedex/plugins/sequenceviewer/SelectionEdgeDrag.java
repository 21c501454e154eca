/*
 * Lets the user grab the left or right boundary of one selected residue region and drag it to
 * resize the selection. findNearest requires editing, a selection within one sequence, and no
 * annotation selected or under the cursor. It then picks the region boundary closest to the cursor
 * within 8 pixels, and the constructor derives that boundary's origin and allowed offset range.
 * drag turns each cursor move into an offset, resets the previous one and rebuilds the selection's
 * region list through applyOffset.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Drag selection edges.
 * Only used when the selection spans a single sequence.
 *
 * Nothing is changed until the cursor has moved more than a few pixels from the start point.
 */
public class SelectionEdgeDrag {

    /**
     * Position in the selection's region list that applyOffset replaces.
     */
    private final int regionIndex;
    private final int sequenceLength;
    private final boolean left;
    private final SequenceViewerContext viewer;
    private final Point startPoint;
    private boolean dragging;
    /**
     * 0-based boundary: the first residue for a left edge, or one past the last residue for a
     * right edge.
     */
    private final int origin;
    /**
     * True only when the viewer shows exactly one sequence and that sequence is circular.
     */
    private final boolean circular;
    private int maxOffset;
    private int minOffset;
    /**
     * Offset currently applied to the selection. Zero means the region is unchanged.
     */
    private int currentOffset;
    /**
     * The region's residues, possibly shifted by one sequence length in findNearest so the
     * boundary lies on screen.
     */
    private final Interval interval;

    private static boolean isWrapping(SequenceViewerContext viewer, int sequenceIndex) {
        return viewer.getSequenceCount() == 1 && viewer.isCircular(sequenceIndex);
    }

    private SelectionEdgeDrag(
        int regionIndex,
        final int sequenceIndex,
        Interval interval,
        boolean left,
        SequenceViewerContext viewer,
        Point startPoint) {
        this.interval = interval;
        // Converted to use its minimum, maximum and length. For example, minimum 5 and maximum 12
        // on a 20-residue linear sequence give maxOffset 7, minOffset 4 and origin 4 for the left
        // edge, or minOffset 7, maxOffset 8 and origin 12 for the right edge.
        SequenceAnnotationInterval tmpinterval = new SequenceAnnotationInterval(interval);
        this.regionIndex = regionIndex;
        this.left = left;
        this.viewer = viewer;
        this.startPoint = startPoint;

        circular = isWrapping(viewer, sequenceIndex);
        sequenceLength = viewer.sequences.getLength(sequenceIndex);

        int max = tmpinterval.getMaximumIndex();
        int min = tmpinterval.getMinimumIndex();

        if (!circular) {
            max = Math.min(max, sequenceLength);
            min = Math.max(min, 1);
        }

        if (left) {
            maxOffset = max - min;
            minOffset = min - 1;
            if (circular) {
                // On a circular sequence the left edge may extend until the region covers the
                // whole sequence.
                minOffset = sequenceLength - tmpinterval.getLength();
            }
            origin = tmpinterval.getMinimumIndex()-1;
        } else {
            minOffset = max-min;
            maxOffset = sequenceLength-max;
            if (circular) {
                maxOffset = sequenceLength - tmpinterval.getLength();
            }
            origin = tmpinterval.getMaximumIndex();
        }
    }

    public static SelectionEdgeDrag findNearest(SequenceViewerContext viewer) {
        if (!viewer.editing.isEnabled()) return null;
        if (!viewer.selection.hasSelection()) return null;
        if (viewer.dragHandler.isDragging()) return null;
        // Only selections spanning exactly one sequence row qualify.
        if (viewer.selection.getSequenceInterval().getLength() != 1) return null;
        if (viewer.isAlignment() && viewer.options.isSelectionLocked())
            return null;

        if (!viewer.selection.getSelectedAnnotations().isEmpty())
            return null;

        Point cursorPoint = viewer.mouse.getPosition(true);
        SequenceViewerLocations.Location location = viewer.locations.locationAt(
                cursorPoint,
                false, true, true, false
        );

        if (location.annotation != null)
            return null;

        List<SelectedRegion> regions = viewer.selection.getRegions();

        SelectionEdgeDrag best = null;
        // Best distance so far, starting at the 8-pixel reach. Only strictly closer boundaries
        // replace best, so on a tie the earlier candidate is kept.
        double size = 8;
        for (int i=0, length=regions.size(); i<length; i++) {
            SelectedRegion region = regions.get(i);
            int sequenceIndex = region.getSequences().getMin();
            boolean circular = isWrapping(viewer, sequenceIndex);
            int sequenceLength = viewer.sequences.getLength(sequenceIndex);
            Interval interval = region.getResidues();

            // When circular, consider the interval shifted to the left, center, and right, so we
            // never miss an interval, even when zoomed out.
            int min_offset = circular ? -sequenceLength : 0;
            // A circular region is tested at -length, 0 and +length. A linear region is tested
            // only at 0.
            int max_offset = circular ? sequenceLength : 0;

            // Math.max keeps the loop advancing when the sequence length is zero.
            for (int offset = min_offset; offset <= max_offset; offset += Math.max(1,sequenceLength)) {
                Interval shifted = interval.offsetBy(offset);

                int left_index = shifted.getMin();
                // A boundary counts only when its residue is on the sequence and the cursor's y
                // lies within that sequence's rows. The left boundary sits half a residue left of
                // the first residue's canvas point.
                if (left_index >= 0 && left_index < sequenceLength && isYWithinSequence(viewer, sequenceIndex, left_index, cursorPoint.y)) {
                    final double base = viewer.locations.canvasPoint(sequenceIndex, left_index).getX() - viewer.metrics.residueWidth / 2.0;
                    double distance_to_start = Math.abs(cursorPoint.getX() - base);
                    if (distance_to_start < size) {
                        size = distance_to_start;
                        best = new SelectionEdgeDrag(i, sequenceIndex, shifted, true, viewer, cursorPoint);
                    }
                }

                int right_index = shifted.getMaxInclusive();
                // The right boundary sits half a residue right of the last residue's canvas point.
                if (right_index >= 0 && right_index < sequenceLength && isYWithinSequence(viewer, sequenceIndex, right_index, cursorPoint.y)) {
                    final double base = viewer.locations.canvasPoint(sequenceIndex, right_index).getX() + viewer.metrics.residueWidth / 2.0;
                    double distance_to_end = Math.abs(cursorPoint.getX() - base);
                    if (distance_to_end < size) {
                        size = distance_to_end;
                        best = new SelectionEdgeDrag(i, sequenceIndex, shifted, false, viewer, cursorPoint);
                    }
                }
            }
        }
        return best;
    }

    private static boolean isYWithinSequence(SequenceViewerContext viewer, int sequenceIndex, int position, int point) {
        final double top = viewer.locations.canvasPoint(
                sequenceIndex,
                position,
                SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, null
        ).getY();
        final double bottom = viewer.locations.canvasPoint(
                sequenceIndex,
                position,
                SequenceViewerLocations.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, null
        ).getY();
        // Both ends are inclusive.
        return top <= point && point <= bottom;
    }

    public void drag() {
        Point point = viewer.mouse.getPosition(true);
        // Nothing changes until the cursor has moved more than 10 pixels from the start point.
        // After that every move is processed.
        if (!dragging && startPoint.distance(point) <= 10) {
            return;
        }
        dragging = true;
        int offset = computeOffset();

        if (offset == currentOffset)
            return;

        reset();
        currentOffset = offset;
        applyOffset(offset);

        viewer.selection.fireChanged();
        viewer.repaintCanvas();
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * Restores the original interval only when an offset is applied. dragging stays set.
     */
    public void reset() {
        if (currentOffset != 0) {
            currentOffset = 0;
            applyOffset(0);
        }
    }

    /**
     * Rebuilds the entire region list. Only the region at regionIndex is replaced, built from the
     * stored interval with one end moved. The other regions are copied as they are.
     */
    private void applyOffset(int offset) {
        List<SelectedRegion> regions = viewer.selection.getRegions();
        List<SelectedRegion> newRegions = new ArrayList<>();
        for (int i=0, regionsSize=regions.size(); i<regionsSize; i++) {
            SelectedRegion region = regions.get(i);
            if (i == regionIndex) {
                Interval newInterval;
                final int left_offset = left ? offset : 0;
                final int right_offset = left ? 0 : offset;
                // A left-directed interval is rebuilt with its inclusive maximum first and its
                // minimum minus one second. A right-directed one uses its minimum and exclusive
                // maximum. Either way each end gets only its own offset.
                if (interval.isDirectedLeft()) {
                    newInterval = new Interval(
                            interval.getMaxInclusive() + right_offset,
                            interval.getMin() - 1 + left_offset
                    );
                } else {
                    newInterval = new Interval(
                            interval.getMin() + left_offset,
                            interval.getMaxExclusive() + right_offset
                    );
                }
                // Circular results are shifted by whole lengths until the minimum lies in
                // 0..length-1. For example, with length 20 a minimum of -3 becomes 17.
                while (circular && newInterval.getMin() < 0) {
                    newInterval = newInterval.offsetBy(sequenceLength);
                }
                while (circular && newInterval.getMin() >= sequenceLength) {
                    newInterval = newInterval.offsetBy(-sequenceLength);
                }
                region = new SelectedRegion(region.getSequences(), newInterval);
            }
            newRegions.add(region);
        }
        viewer.selection.setRegions(newRegions);
    }

    /**
     * The offset is the residue under the cursor minus origin, folded on circular sequences and
     * then clamped to -minOffset..maxOffset. For example, with maxOffset 8, a raw offset of 11
     * becomes 8.
     */
    private int computeOffset() {
        Point p = viewer.mouse.getPosition(true);
        final int position = viewer.locations.locationAt(p, true, true, false)
                .residue;

        int offset = position - origin;

        if (circular) {
            // Adjust offset if necessary to ensure it is minimal, i.e. between -sequenceLength/2 and sequenceLength/2
            if (offset > maxOffset)
                offset -= sequenceLength;
            if (offset < -minOffset)
                offset += sequenceLength;
        }

        // Ensure that we don't try to drag past the start/end of the sequence
        if (offset > maxOffset)
            offset = maxOffset;
        if (offset < -minOffset)
            offset = -minOffset;

        return offset;
    }

    public boolean isLeft() {
        return left;
    }

    /**
     * Returns the 0-based residue at the dragged end: the first residue for a left edge, or the
     * last inclusive residue for a right edge. For example, origin 12 and offset 3 give 14.
     */
    public int getEndIndex() {
        return origin + currentOffset + (left ? 0 : -1);
    }

    /**
     * startPoint and the offset limits are left out. hashCode covers the same fields as this
     * comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SelectionEdgeDrag that = (SelectionEdgeDrag) o;

        if (regionIndex != that.regionIndex) return false;
        if (sequenceLength != that.sequenceLength) return false;
        if (left != that.left) return false;
        if (dragging != that.dragging) return false;
        if (origin != that.origin) return false;
        if (circular != that.circular) return false;
        if (currentOffset != that.currentOffset) return false;
        if (!Objects.equals(viewer, that.viewer)) return false;
        return Objects.equals(interval, that.interval);

    }

    @Override
    public int hashCode() {
        return Objects.hash(regionIndex, sequenceLength, left, viewer, dragging, origin, circular, currentOffset, interval);
    }
}
