/*
 * Drives the mouse resize of one end of one annotation interval. createDrag picks the interval end
 * whose edge lies within a few pixels of the pointer and fixes how far that end may move. Each
 * updateDrag undoes the previous trial move and applies a new one computed from the base now under
 * the pointer, so every trial is measured from the original interval. cancelMove reverses the
 * current trial, getNewIndex reports where the end would land, and createEdit turns a finished,
 * non-empty move into an EditedAnnotation. The drag works through the viewer context's sequences,
 * selection, locations and annotation manager.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.editing.EditedAnnotation;

import java.awt.Point;
import java.awt.geom.Point2D;

/**  This class is concerned with annotation resizing -- this might make more sense in an annotations
    package. */
@SuppressWarnings({"CanBeFinal"})
public class AnnotationDrag {
    private SequenceViewerContext viewer;
    private MoveState currentMove;
    private Point startPoint;
    private SequenceAnnotationWrapper annotation;
    private int intervalIndex;
    private boolean atMinimumEnd;
    // Reading frame of the annotation at drag start, or -1 when it has none; computeMove skips
    // frame recalculation in that case.
    private final int originalFrame;
    // Zero-based base under the pointer at drag start, passed through wrapIndex; pointer moves are
    // measured as base differences from it.
    private final int initialOffset;
    // Zero-based index of the dragged end (minimum index minus 1 or maximum index minus 1), taken
    // after clamping to the sequence on linear sequences.
    private final int anchorIndex;

    // Extra shift added to every move when the interval reaches past the sequence end on a linear
    // sequence; e.g. a minimum index of -4 is clamped to 1 and gives an offset of 5.
    private int intervalOffset = 0;
    // Set when such an interval is not marked truncated at that end; it is passed as the snap flag
    // of every move.
    private boolean extendsPastEnd = false;

    // Largest allowed rightward (positive) move of the dragged end in bases; minSteps is the
    // largest leftward move, stored as a positive count.
    private int maxSteps;
    private int minSteps;
    // Becomes true once the pointer has left a 10-pixel radius around the start point, and then
    // stays true.
    private boolean moved = false;
    private boolean circular;
    // Captured at construction so the resized annotation can be reselected after each trial move.
    private final boolean isSelectedAnnotation;

    private AnnotationDrag(SequenceViewerContext viewer, int initialIndex, Point startPoint, SequenceAnnotationWrapper annotation, int intervalIndex, boolean atMinimumEnd) {
        this.viewer = viewer;
        this.startPoint = startPoint;
        this.annotation = annotation;
        originalFrame = annotation.hasFrame() ? annotation.getFrame() : -1;
        this.circular = viewer.isCircular(annotation.getSequenceIndex());
        this.intervalIndex = intervalIndex;
        this.atMinimumEnd = atMinimumEnd;
        SequenceAnnotationInterval interval = annotation.getInterval(intervalIndex);
        int sequenceLength = viewer.sequences.getSequenceLength(annotation.getSequenceIndex());

        int maximumIndex = interval.getMaximumIndex();
        int minimumIndex = interval.getMinimumIndex();
        if (!circular) {
            // Clamp to the bounds of the sequence
            maximumIndex = Math.min(maximumIndex, sequenceLength);
            minimumIndex = Math.max(minimumIndex, 1);
        }

        if(this.atMinimumEnd) {
            // Minimum end: it may move right until it meets the maximum end, or left down to base
            // 1; e.g. interval 10..20 gives anchor 9, maxSteps 10 and minSteps 9.
            anchorIndex = minimumIndex-1;
            maxSteps = maximumIndex-minimumIndex;
            minSteps = minimumIndex-1;
            if(circular) {
                // On a circular sequence the end may instead move left through the origin by as
                // many bases as lie outside the interval.
                minSteps = sequenceLength - interval.getLength();
            }
            else if(interval.getMinimumIndex() < 1) {
                intervalOffset = 1 - interval.getMinimumIndex();
                if(!interval.isTruncatedAtMinimumIndex()) {
                    extendsPastEnd = true;
                }
            }
        }
        else {
            // Maximum end: it may move left down to the minimum end or right up to the last base;
            // e.g. interval 10..20 on 100 bases gives anchor 19, minSteps 10 and maxSteps 80.
            anchorIndex = maximumIndex-1;
            minSteps = maximumIndex-minimumIndex;
            maxSteps = sequenceLength -maximumIndex;
            if(circular) {
                maxSteps = sequenceLength - interval.getLength();
            }
            else if(interval.getMaximumIndex() > sequenceLength) {
                // Negative here, so moves are shifted left by the part of the interval lying
                // beyond the last base.
                intervalOffset = sequenceLength - interval.getMaximumIndex();
                if(!interval.isTruncatedAtMaximumIndex()) {
                    extendsPastEnd = true;
                }
            }
        }
        
        initialOffset = wrapIndex(initialIndex);

        isSelectedAnnotation = annotation.equals(viewer.selection.getSelectedAnnotation());
    }

    // Returns null when annotation editing is off, the pointer is not over an editable annotation
    // interval, or the annotation is unselected and the editing controller forbids resizing
    // unselected ones. Both ends are built as candidate drags and the one whose edge is nearer the
    // pointer wins; on a tie, a pointer right of the edge picks the maximum end. Returns null when
    // neither edge is within reach.
    public static AnnotationDrag createDrag(SequenceViewerContext viewer) {
        if(!(viewer.annotationEditing.isEnabled())) {
            return null;
        }
        Point startPoint = viewer.mouseTracker.getMousePoint(true);
        SequenceViewerLocations.Location location = viewer.locations.getLocation(startPoint, false, true, true, false, 8, true, false);

        if(location.annotation == null || location.intervalIndex < 0) {
            return null;
        }

        SequenceAnnotationWrapper annotation = viewer.annotationManager.getWrapper(location.annotation);

        if(!annotation.isEditable()) {
            return null;
        }

        if (!annotation.equals(viewer.selection.getSelectedAnnotation()) && !viewer.editingController.canResizeUnselectedAnnotations()) {
            return null;
        }

        AnnotationDrag minDrag = new AnnotationDrag(viewer, location.baseIndex, startPoint, annotation, location.intervalIndex, true);
        AnnotationDrag maxDrag = new AnnotationDrag(viewer, location.baseIndex, startPoint, annotation, location.intervalIndex, false);
        int minGap = minDrag.distanceToPoint();
        int maxGap = maxDrag.distanceToPoint();
        // Integer.MAX_VALUE from distanceToPoint means that end is out of reach or the interval
        // lies between bases.
        if(minGap < Integer.MAX_VALUE && maxGap < Integer.MAX_VALUE) {
            if(Math.abs(maxGap) < Math.abs(minGap)) {
                return maxDrag;
            }
            else if(Math.abs(minGap) < Math.abs(maxGap)) {
                return minDrag;
            }
            else {
                if(maxGap > 0) {
                    return maxDrag;
                }
                else {
                    return minDrag;
                }
            }
        }
        else if(maxGap < Integer.MAX_VALUE) {
            return maxDrag;
        }
        else if(minGap < Integer.MAX_VALUE) {
            return minDrag;
        }

        return null;

    }

    public void updateDrag() {
        Point endPoint = viewer.mouseTracker.getMousePoint(true);
        // Small pointer jitter before the first real move is ignored, so a plain click does not
        // resize.
        if(!moved && startPoint.distance(endPoint) <= 10) {
            return;
        }
        moved = true;

        MoveState newMove = computeMove();
        // An unchanged move is skipped, avoiding an undo, reapply and repaint of the same state.
        if(newMove.equals(currentMove)) {
            return;
        }
        
        // The previous trial is undone first because resizeInterval works on the current interval;
        // this keeps each MoveState offset counted from the original interval.
        cancelMove();
        currentMove = newMove;
        applyMove(annotation, newMove);
        viewer.annotationManager.refreshDisplay();
        // Make sure this annotation is still outlined if it's the currently selected one
        if(isSelectedAnnotation) {
            viewer.selection.setSelection(viewer.selection.createSelection(annotation));
        }
        viewer.selection.updateSelectionDisplay();
    }

    private void applyMove(SequenceAnnotationWrapper annotation, MoveState newMove) {
        // Marks the sequences modified only when the annotation is not yet modified; later trial
        // moves reuse that mark.
        if(!annotation.isModified()) {
            viewer.sequences.markModified();
        }
        annotation.resizeInterval(intervalIndex, atMinimumEnd, newMove.offset, newMove.snapToBase, false, newMove.frame);
    }

    public void reapplyMove(SequenceAnnotationWrapper annotation) {
        if(currentMove != null) {
            applyMove(annotation, currentMove);
        }
    }

    public boolean hasMoved() {
        return moved;
    }

    public SequenceAnnotationWrapper getAnnotation() {
        return annotation;
    }

    // One trial resize: the base offset of the dragged end, the snap flag, and a new reading frame
    // or -1 for unchanged.
    private static class MoveState {
        public final int offset;
        public final boolean snapToBase;
        private final int frame;

        private MoveState(int offset, boolean snapToBase, int prevFrame) {
            this.offset = offset;
            this.snapToBase = snapToBase;
            this.frame = prevFrame;
        }

        public boolean isNoMove() {
            // A state carrying a frame of 0 or more counts as a move even with no offset.
            return offset == 0 && !snapToBase && frame < 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MoveState moveState = (MoveState) o;

            return offset == moveState.offset && snapToBase == moveState.snapToBase && frame == moveState.frame;

        }

        @Override
        public int hashCode() {
            // Frame is left out of the hash; this stays consistent with equals, which also needs a
            // matching offset and snap flag.
            int result = offset;
            result = 31 * result + (snapToBase ? 1 : 0);
            return result;
        }
    }

    // Undoes the current move by resizing with the negated offset, then clears it; with no move or
    // a no-op move, only the reselection step runs.
    public void cancelMove() {
        if(currentMove != null && !currentMove.isNoMove()) {
            viewer.sequences.markModified();
            annotation.resizeInterval(intervalIndex, atMinimumEnd, -currentMove.offset, false, currentMove.snapToBase, currentMove.frame);
            currentMove = null;
            viewer.annotationManager.refreshDisplay();
        }
        if(isSelectedAnnotation) {
            viewer.selection.setSelection(viewer.selection.createSelection(annotation));
        }
    }

    public EditedAnnotation createEdit() {
        // Null when the drag produced no net change, so no edit is recorded.
        if(currentMove == null || currentMove.isNoMove()) {
            return null;
        }
        SequenceAnnotation annotationBeforeEdit = annotation.toAnnotation(true);
        return new EditedAnnotation(annotationBeforeEdit, annotation.getTrack());
    }

    public MoveState getCurrentMove() {
        return currentMove;
    }

    // Circular sequences wrap by one length, linear ones clamp; on 100 bases, index 100 becomes 0
    // or 99 and -1 becomes 99 or 0.
    private int wrapIndex(int initialIndex) {
        int sequenceLength = viewer.sequences.getSequenceLength(annotation.getSequenceIndex());

        if (circular) {
            if (initialIndex >= sequenceLength)
                initialIndex -= sequenceLength;
            if (initialIndex < 0)
                initialIndex += sequenceLength;
        } else {
            if (initialIndex >= sequenceLength)
                initialIndex = sequenceLength - 1;
            if (initialIndex < 0)
                initialIndex = 0;
        }
        return initialIndex;
    }

    /**
     * @return Number of pixels between drag start and the annotation end that is being resized.
     */
    private int distanceToPoint() {
        SequenceAnnotationInterval interval = annotation.getInterval(intervalIndex);
        // An interval between bases has no end base to grab.
        if(interval.isBetweenBases()) {
            return Integer.MAX_VALUE;
        }
        int index = atMinimumEnd ? interval.getMinimumIndex()-1 : interval.getMaximumIndex()-1;
        index = wrapIndex(index);
        Point2D annotationEnd = viewer.locations.getPosition(annotation.getSequenceIndex(), index, SequenceViewerLocations.CanvasPosition.ANNOTATION, annotation.getTrack(), null);
        double startX = annotationEnd.getX();

        // The edge is the end base's position shifted half a base width outward, left for the
        // minimum end and right for the maximum end; with the base at x 200, width 10 and the
        // maximum end, the edge is 205 and a pointer at 208 gives 3.
        double base = viewer.metrics.baseWidth / 2.0;
        int dirMultiplier = atMinimumEnd ? -1 : 1;
        double distance = startPoint.getX() - (startX + base * dirMultiplier);
        // The pointer must be within 10 pixels vertically and 8 pixels horizontally of the edge,
        // otherwise the end counts as out of reach.
        return Math.abs(annotationEnd.getY() - startPoint.getY()) <= 10 && Math.abs(distance) <= 8 ? (int)distance : Integer.MAX_VALUE;
    }

    // Zero-based index where the dragged end would land for the current pointer, or null when the
    // computed offset is zero; circular results are wrapped back into the sequence.
    public Integer getNewIndex() {
        MoveState moveState = computeMove();
        if(moveState.offset == 0) {
            return null;
        }
        int index = anchorIndex+moveState.offset;
        if(circular) {
            int sequenceLength = viewer.sequences.getSequenceLength(annotation.getSequenceIndex());
            while(index >= sequenceLength) index -= sequenceLength;
            while(index < 0) index += sequenceLength;
        }
        return index;
    }

    // Turns the pointer position into a MoveState. The base difference from the drag start is
    // wrapped across the origin on circular sequences and clamped to the step limits; for framed
    // annotations it also yields a new reading frame.
    private MoveState computeMove() {
        Point currentPoint = viewer.mouseTracker.getMousePoint(true);

        int offset = viewer.locations.getLocation(currentPoint, false, true, true).baseIndex - initialOffset;

        if (circular) {
            // Wrap the offset around the origin of a circular sequence
            int sequenceLength = viewer.sequences.getSequenceLength(annotation.getSequenceIndex());
            // Example on 100 bases: starting at base 98 and pointing at base 2 gives -96; with
            // minSteps 40 that is below -40, so 100 is added and the end moves 4 bases right
            // across the origin.
            if (offset > maxSteps) {
                offset -= sequenceLength;
            }
            if (offset < -minSteps) {
                offset += sequenceLength;
            }
        }

        if (offset > maxSteps) {
            offset = maxSteps;
        }
        if (offset < -minSteps) {
            offset = -minSteps;
        }

        if(offset == 0) {
            return new MoveState(offset, false, originalFrame);
        }


        // -1 leaves the frame unchanged; only a dragged coding-start end gets a new frame.
        int frameForStart = -1;
        if(originalFrame >= 0) {
            int intervalLength;
            SequenceAnnotationInterval interval = annotation.getInterval(intervalIndex);
            int start;
            int stop;
            // start and stop bound the bases gained or lost; e.g. minimum end, anchor 9, offset 3
            // spans 9..11, the three bases dropped, while offset -3 spans 8..6, the three bases
            // added.
            if(atMinimumEnd) {
                if(offset < 0) {
                    start = anchorIndex-1;
                    stop  = anchorIndex+offset;
                }
                else {
                    start = anchorIndex;
                    stop  = anchorIndex+offset-1;
                }
            }
            else {
                if(offset < 0) {
                    start = anchorIndex;
                    stop  = anchorIndex+offset+1;
                }
                else {
                    start = anchorIndex+1;
                    stop  = anchorIndex+offset;
                }
            }

            intervalLength = viewer.sequences.getBaseCount(annotation.getSequenceIndex(), Math.min(start, stop), Math.max(start, stop), null);
            // Signed so leftward moves count negative, then shifted by intervalOffset like the
            // returned offset.
            if(offset < 0) intervalLength = -intervalLength;

            intervalLength += intervalOffset;

            // The first interval's minimum end is the start of a rightward annotation; if that end
            // is truncated, the frame shifts by the bases moved, otherwise the new start gets
            // frame 0.
            if(atMinimumEnd && intervalIndex == 0 && interval.getDirection().isDirectedRight()) {
                if(interval.isTruncatedAtMinimumIndex()) {
                    // Adding 3 before the final modulo keeps the result in 0..2 because Java's %
                    // keeps the sign of the dividend; e.g. frame 0 with 4 bases removed gives
                    // (0-4)%3 = -1, then (3-1)%3 = 2.
                    int extraRemainder = (3+(originalFrame-intervalLength)%3)%3;
                    frameForStart = extraRemainder;
                }
                else {
                    frameForStart = 0;
                }
            }
            // Mirror case: the last interval's maximum end starts a leftward annotation, and here
            // the bases moved are added to the frame.
            if(!atMinimumEnd && intervalIndex == annotation.getNumberOfIntervals()-1 && interval.getDirection().isDirectedLeft()) {
                if(interval.isTruncatedAtMaximumIndex()) {
                    int extraRemainder = (3+(originalFrame+intervalLength)%3)%3;
                    frameForStart = extraRemainder;
                }
                else {
                    frameForStart = 0;
                }
            }
        }

        // intervalOffset is added to cover the part beyond the sequence end, and extendsPastEnd
        // becomes the snap flag.
        return new MoveState(offset+intervalOffset, extendsPastEnd, frameForStart);
    }
}
