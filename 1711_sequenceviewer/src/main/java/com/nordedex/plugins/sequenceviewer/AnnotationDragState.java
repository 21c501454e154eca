/*
 * Tracks a mouse drag that moves one edge, either start or end, of one interval of an annotation.
 * createAt hit-tests the cursor, builds a candidate state for each edge of the interval under it
 * and keeps the edge nearest in pixels. On each cursor move, update calls computeTarget to turn
 * the residue under the cursor into a DragTarget. It then undoes the previous target with revert
 * and applies the new one through the wrapper's moveEdge. Offsets are clamped to the range
 * computed in the constructor and wrap around on circular sequences. createEdit turns the final
 * moved annotation into a ReplaceAnnotationEdit.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.editing.ReplaceAnnotationEdit;

import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Used for dragging out an annotation start or end point.
 */
public class AnnotationDragState {

    private SequenceViewerContext sequenceViewer;

    /**
     * Move currently applied to the annotation, or null when none is applied. update compares
     * against it so that moveEdge runs only when the move changes, and revert uses it to know what
     * to undo.
     */
    private DragTarget target;

    /**
     * Cursor point when the drag was created. update ignores movement within 10 pixels of it until
     * the drag has started, and getDistance measures edge distances from it.
     */
    private Point anchorPoint;

    private SequenceAnnotationWrapper annotation;
    private int intervalIndex;
    /**
     * True when the dragged edge is the interval's minimum-index edge, false for its maximum-index
     * edge.
     */
    private boolean leftEdge;

    /**
     * 0-based position under the cursor when the drag began.
     */
    private final int initialPosition;

    /**
     * 0-based index of the interval edge being dragged.
     */
    private final int anchorIndex;

    /**
     * Residues between the interval's real edge and the edge clamped into a linear sequence. The
     * value is positive for a left edge below 1 and negative for a right edge past the end.
     * computeTarget adds it to every non-zero offset so the move is measured from the real edge.
     */
    private int wrapOffset = 0;

    /**
     * Set when the out-of-range edge is not marked as truncated. computeTarget passes it as the
     * flipped flag of every non-zero DragTarget.
     */
    private boolean truncatedAtEdge = false;

    /**
     * How far we can drag before we reach the start or end of the sequence.
     */
    private int maxShift;
    /**
     * Together with maxShift, computeTarget keeps offsets within -minShift..maxShift.
     */
    private int minShift;

    private boolean started = false;

    private boolean circular;
    /**
     * Codon start of the annotation, or -1 when it has none. computeTarget derives a reading-frame
     * index only when this is 0 or more.
     */
    private final int annotationStart;

    /**
     * Captured at construction. When true, the selection regions are resynced to the annotation
     * after every change or revert.
     */
    private final boolean isSelected;

    /**
     * Returns null in four cases: editing is off, the cursor is not over an annotation interval,
     * the annotation is not editable, or it is unselected while the options forbid editing
     * unselected annotations.
     */
    public static AnnotationDragState createAt(SequenceViewerContext viewer) {
        if (!viewer.editing.isEnabled())
            return null;
        Point point = viewer.mouse.getPosition(true);
        SequenceViewerLocations.Location hit = viewer.locations.locationAt(point, false,
            true, true, false, 8, true, false);
        if (hit.annotation == null || hit.intervalIndex < 0)
            return null;
        SequenceAnnotationWrapper annotation = viewer.annotationWrappers.getWrapper(hit.annotation);

        if (!annotation.isEditable()) {
            return null;
        }

        if (!annotation.equals(viewer.selection.getSelectedAnnotation()) && !viewer.options.canEditAnyAnnotation())
            return null;

        // Both edges are tried. getDistance gives Integer.MAX_VALUE for an edge more than 8 pixels
        // away horizontally or 10 vertically.
        AnnotationDragState start = new AnnotationDragState(viewer, hit.residue, point, annotation, hit.intervalIndex, true);
        AnnotationDragState end = new AnnotationDragState(viewer, hit.residue, point, annotation, hit.intervalIndex, false);

        int start_dx = start.getDistance();
        int end_dx = end.getDistance();
        // When both edges are in reach, the smaller absolute distance wins. On a tie, a positive
        // end distance picks the end and otherwise the start. For example, start_dx 3 and end_dx
        // -3 tie, and end_dx is not positive, so the start edge is returned.
        if (start_dx < Integer.MAX_VALUE && end_dx < Integer.MAX_VALUE) {
            if (Math.abs(end_dx) < Math.abs(start_dx))
                return end;
            if (Math.abs(start_dx) < Math.abs(end_dx))
                return start;
            if (end_dx > 0)
                return end;
            return start;
        }
        if (end_dx < Integer.MAX_VALUE)
            return end;
        if (start_dx < Integer.MAX_VALUE)
            return start;
        return null;
    }

    /**
     * Called on each mouse move. Nothing changes until the cursor is more than 10 pixels from the
     * anchor, and from then on every move is processed.
     */
    public void update() {
        final Point p = sequenceViewer.mouse.getPosition(true);
        if (!started && anchorPoint.distance(p) <= 10)
            return;
        started = true;
        DragTarget newTarget = computeTarget();

        if (newTarget.equals(this.target))
            return;

        // Targets are measured from the original edge rather than from the previous target, so the
        // old move must be undone before the new one is applied.
        revert();
        this.target = newTarget;
        applyTarget(annotation, newTarget);

        sequenceViewer.annotationWrappers.refresh();
        if (isSelected)
            sequenceViewer.selection.setRegions(sequenceViewer.selection.regionsFor(annotation));
        sequenceViewer.selection.fireChanged();
    }

    /**
     * beginEdit is called only while the wrapper reports no modification yet, so the first applied
     * move of a drag opens the edit.
     */
    private void applyTarget(SequenceAnnotationWrapper annotation, DragTarget target) {
        if (!annotation.isModified())
            sequenceViewer.sequences.beginEdit();
        annotation.moveEdge(intervalIndex, leftEdge, target.offset,
                target.flipped, false, target.index);
    }

    /**
     * Apply this drag target to some annotation, which is a possibly modified, yet identical copy
     * of the original annotation.
     */
    public void applyTo(SequenceAnnotationWrapper annotation) {
        // With no target applied, the given annotation is left untouched.
        if (this.target != null)
            applyTarget(annotation, target);
    }

    public boolean isStarted() {
        return started;
    }

    public SequenceAnnotationWrapper getAnnotation() {
        return annotation;
    }

    /**
     * Immutable description of an edge move: residue offset from the original edge, including
     * wrapOffset, the truncation flag, and a reading-frame index or -1.
     */
    private static class DragTarget {
        public final int offset;
        public final boolean flipped;

        /**
         * Used to restore the readingFrame.  Consider dragging the start point of a directed annotation with
         * index 0, 1, or 2. If the start point moves to the left, the readingFrame index is modded to stay in {0,1,2},
         * and thus loses information about the retracted frameshift.  If place_at_index >= 0, use it as the
         * readingFrame index instead of guessing.
         */
        private final int index;

        private DragTarget(int offset, boolean flipped, int index) {
            this.offset = offset;
            this.flipped = flipped;
            this.index = index;
        }

        /**
         * Nothing to undo or save. For a zero move, computeTarget sets index to annotationStart,
         * so such a target is empty only when the annotation has no codon start.
         */
        public boolean isEmpty() {
            return offset == 0 && !flipped && index < 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DragTarget that = (DragTarget) o;

            if (offset != that.offset) return false;
            if (flipped != that.flipped) return false;
            return index == that.index;

        }

        /**
         * Only offset and flipped feed the hash. Targets that are equal still get equal hashes,
         * because equality also requires these two fields to match.
         */
        @Override
        public int hashCode() {
            int result = offset;
            result = 31 * result + (flipped ? 1 : 0);
            return result;
        }
    }

    /**
     * Moves the edge back by the negated offset, with the two flag arguments in swapped positions,
     * then clears target so a later update or applyTo sees no applied move. Selection regions are
     * resynced whenever the annotation is selected, even when nothing was applied.
     */
    public void revert() {
        if (target != null && !target.isEmpty()) {
            sequenceViewer.sequences.beginEdit();
            annotation.moveEdge(intervalIndex, leftEdge, -target.offset,
                    false, target.flipped, target.index);
            target = null;
            sequenceViewer.annotationWrappers.refresh();
        }
        if (isSelected)
            sequenceViewer.selection.setRegions(sequenceViewer.selection.regionsFor(annotation));
    }

    /**
     * Returns null when no move is applied. Otherwise it snapshots the wrapper's current, moved
     * annotation as a replacement for the one behind its handle.
     */
    public ReplaceAnnotationEdit createEdit() {
        if (target == null || target.isEmpty())
            return null;
        final SequenceAnnotation edited = this.annotation.toAnnotation(true);
        return new ReplaceAnnotationEdit(edited, annotation.getHandle());
    }

    public DragTarget getTarget() {
        return target;
    }

    private AnnotationDragState(
            SequenceViewerContext viewer,
            int position,
            Point anchorPoint,
            SequenceAnnotationWrapper annotation,
            int intervalIndex,
            boolean leftEdge)
    {
        this.sequenceViewer = viewer;
        this.anchorPoint = anchorPoint;
        this.annotation = annotation;
        this.annotationStart = annotation.hasCodonStart() ? annotation.getCodonStart() : -1;
        this.circular = viewer.isCircular(annotation.getSequenceIndex());
        this.intervalIndex = intervalIndex;
        this.leftEdge = leftEdge;

        SequenceAnnotationInterval interval = annotation.getInterval(intervalIndex);
        int sequenceLength = viewer.sequences.getLength(annotation.getSequenceIndex());
        int max = interval.getMaximumIndex();
        int min = interval.getMinimumIndex();

        // On linear sequences the 1-based edges are clamped into 1..sequenceLength, so the shift
        // limits are measured from the visible edge.
        if (!circular) {
            max = Math.min(max, sequenceLength);
            min = Math.max(min, 1);
        }

        // A left edge may move right by max-min, which keeps one residue, and left down to residue
        // 1. For example, interval 5..12 on a 20-residue linear sequence gives anchorIndex 4,
        // maxShift 7 and minShift 4.
        if (leftEdge) {
            anchorIndex = min-1;
            maxShift = max-min;
            minShift = min-1;

            if (circular) {
                // A circular sequence lets the edge grow left until the interval covers the whole
                // sequence. For example, length 20 and interval length 8 give minShift 12.
                minShift = sequenceLength - interval.getLength();
            } else if (interval.getMinimumIndex() < 1) {
                wrapOffset = 1 - interval.getMinimumIndex();
                if (!interval.isTruncatedAtMinimumIndex()) {
                    truncatedAtEdge = true;
                }
            }
        } else {
            // This mirrors the left edge. For 5..12 on 20 residues, anchorIndex is 11, minShift is
            // 7 (shrinking) and maxShift is 8 (growing to the end).
            anchorIndex = max - 1;
            minShift = max-min;
            maxShift = sequenceLength-max;

            if (circular) {
                maxShift = sequenceLength - interval.getLength();
            } else if (interval.getMaximumIndex() > sequenceLength) {
                wrapOffset = sequenceLength - interval.getMaximumIndex();
                if (!interval.isTruncatedAtMaximumIndex()) {
                    truncatedAtEdge = true;
                }
            }
        }

        initialPosition = clampIndex(position);
        isSelected = annotation.equals(viewer.selection.getSelectedAnnotation());
    }

    /**
     * Brings a 0-based residue into 0..sequenceLength-1. Circular sequences wrap by one length:
     * for length 20, 20 becomes 0 and -1 becomes 19. Linear sequences clamp: 25 becomes 19 and -3
     * becomes 0.
     */
    private int clampIndex(int position) {
        int sequenceLength = sequenceViewer.sequences.getLength(annotation.getSequenceIndex());
        if (circular) {
            if (position >= sequenceLength)
                position -= sequenceLength;
            if (position < 0)
                position += sequenceLength;
        } else {
            if (position >= sequenceLength)
                position = sequenceLength-1;
            if (position < 0)
                position = 0;
        }
        return position;
    }

    /**
     * Returns the signed horizontal pixel distance from the anchor to this edge's boundary. The
     * boundary is found by shifting half a base width from the edge residue's canvas point, to the
     * left for a left edge and to the right otherwise. Intervals between bases, or a cursor beyond
     * 10 pixels vertically or 8 horizontally, yield Integer.MAX_VALUE. The cast truncates the
     * distance toward zero.
     */
    private int getDistance() {
        SequenceAnnotationInterval interval = this.annotation.getInterval(intervalIndex);
        if (interval.isBetweenBases())
            return Integer.MAX_VALUE;
        int index = clampIndex(leftEdge ? interval.getMinimumIndex()-1 : interval.getMaximumIndex()-1);
        Point2D p = sequenceViewer.locations.canvasPoint(
                annotation.getSequenceIndex(),
                index,
                SequenceViewerLocations.CanvasPosition.ANNOTATION, this.annotation.getHandle(),
                null
        );
        final double base = p.getX() + sequenceViewer.metrics.baseWidth / 2.0 * (leftEdge ? -1 : 1);
        double dx = anchorPoint.getX() - base;
        return Math.abs(p.getY()-anchorPoint.getY()) <= 10 && Math.abs(dx) <= 8 ? (int) dx : Integer.MAX_VALUE;
    }

    /**
     * Compute the 0-based index of the position that matches the position of the cursor.
     */
    public Integer getPosition() {
        DragTarget target = computeTarget();
        // Returns null when the cursor maps to no shift. Otherwise the offset already includes
        // wrapOffset and is wrapped into range on circular sequences. For example, length 20,
        // anchor 18 and offset 5 give 3.
        if (target.offset == 0)
            return null;
        int index = this.anchorIndex + target.offset;
        if (circular) {
            int sequenceLength = sequenceViewer.sequences.getLength(annotation.getSequenceIndex());
            while (index >= sequenceLength) {
                index -= sequenceLength;
            }
            while (index < 0) {
                index += sequenceLength;
            }
        }
        return index;
    }

    /**
     * Offsets are measured from the residue under the cursor when the drag began, not from the
     * edge itself.
     */
    private DragTarget computeTarget() {

        Point p = sequenceViewer.mouse.getPosition(true);
        final int position = sequenceViewer.locations.locationAt(p, false, true, true)
                .residue;
        int offset = position - initialPosition;

        if (circular) {
            // Adjust offset if necessary to ensure it is minimal, i.e. between -sequenceLength/2 and sequenceLength/2
            int sequenceLength = sequenceViewer.sequences.getLength(annotation.getSequenceIndex());
            // For example, with length 100, maxShift 10 and minShift 5, a move from residue 2 to
            // 98 gives 96. That exceeds maxShift, so it becomes -4, which lies within -5.
            if (offset > maxShift)
                offset -= sequenceLength;
            if (offset < -minShift)
                offset += sequenceLength;
        }

        // Ensure that we don't try to drag past the start/end of the sequence
        if (offset > maxShift)
            offset = maxShift;
        if (offset < -minShift)
            offset = -minShift;

        // A zero move keeps annotationStart as the frame index.
        if (offset == 0) {
            return new DragTarget(offset, false, annotationStart);
        }

        // For annotations with a codon start, start and end span exactly the residues added or
        // removed at this edge. Growing left covers anchorIndex+offset..anchorIndex-1, and
        // shrinking left covers anchorIndex..anchorIndex+offset-1. The right edge mirrors these
        // ranges.
        int place_at_index = -1;
        if (annotationStart >= 0) {
            final SequenceAnnotationInterval interval = annotation.getInterval(intervalIndex);
            int start, end;
            if (leftEdge) {
                if (offset < 0) {
                    start = anchorIndex - 1;
                    end = anchorIndex + offset;
                }
                else {
                    start = anchorIndex;
                    end = anchorIndex + offset - 1;
                }
            }
            else {
                if (offset < 0) {
                    start = anchorIndex;
                    end = anchorIndex + offset + 1;
                } else {
                    start = anchorIndex + 1;
                    end = anchorIndex + offset;
                }
            }
            int oldLength = sequenceViewer.sequences.countResidues(
                    annotation.getSequenceIndex(), Math.min(start, end), Math.max(start, end),
                    null);
            // The count is negated for leftward moves and then corrected by wrapOffset.
            if (offset < 0) {
                oldLength = -oldLength;
            }
            oldLength += wrapOffset;

            // This case is the start of a right-directed annotation. When the interval is
            // truncated there, the frame index shifts by the count modulo 3, kept in 0..2. For
            // example, annotationStart 1 and oldLength 5 give (3 + (-4 % 3)) % 3 = 2. Otherwise
            // the frame index is 0.
            if (leftEdge && intervalIndex == 0 && interval.getDirection().isDirectedRight()) {
                if (interval.isTruncatedAtMinimumIndex()) {
                    place_at_index = (3 + (annotationStart - oldLength) % 3) % 3;
                } else {
                    place_at_index = 0;
                }
            }
            // This mirrors the previous case for the right edge of the last interval of a
            // left-directed annotation, adding the count instead of subtracting it.
            if (!leftEdge && intervalIndex == annotation.getNumberOfIntervals()-1 && interval.getDirection().isDirectedLeft()) {
                if (interval.isTruncatedAtMaximumIndex()) {
                    place_at_index = (3 + (annotationStart + oldLength) % 3) % 3;
                } else {
                    place_at_index = 0;
                }
            }
        }

        return new DragTarget(
                offset + wrapOffset,
                this.truncatedAtEdge,
                place_at_index
        );
    }
}
