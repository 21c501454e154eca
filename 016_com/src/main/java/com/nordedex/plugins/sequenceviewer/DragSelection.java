package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRecord2;
import com.nordedex.plugins.sequenceviewer.editing.EditingAction;
import com.nordedex.plugins.sequenceviewer.editing.ReplaceAnnotationEdit;

import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Modifies an annotation while the user is dragging it
 *
 */
public class DragSelection {
    private SequenceViewerController viewer;
    private DragOffset dragOffset;
    private Point pressPoint;
    private AnnotationRecord2 annotation;
    private int intervalNumber;
    private boolean startSide;
    private int residueOffset;

    /** Searches for an annotation the user can drag. */
    public static DragSelection findDragTarget(SequenceViewerController viewer) {
        // Non-editable views never start an annotation drag.
        if (!viewer.stats.isEditable()) {
            return null;
        }

        Point pressPoint = viewer.viewRefresher.getMousePosition(true);
        CanvasLayout.Location loc = viewer.coordinateMapper.getLocation(pressPoint, false, true, true, false, 8);
        // Negative numbers mean no annotation interval is under the press point.
        if (loc.annotationNumber < 0 || loc.annotationIntervalNumber < 0) {
            return null;
        }

        AnnotationRecord2 annotation = viewer.annotationManager.getAnnotation(loc.sequenceNumber, loc.annotationNumber);
        if (!annotation.isMovable()) {
            return null; // this annotation is immovable
        }

        if (viewer.selectionModel.getSelectedAnnotation() != annotation && !viewer.editingModel.canDragUnselectedAnnotations()) {
            return null; // this annotation is not selected and ineligible for dragging
        }

        // Both edges are tried and the one whose handle is nearer the press wins.
        // Integer.MAX_VALUE means the press is outside that handle's grab area.
        DragSelection left = new DragSelection(viewer, loc.residueNumber, pressPoint, annotation, loc.annotationIntervalNumber, true);
        DragSelection right = new DragSelection(viewer, loc.residueNumber, pressPoint, annotation, loc.annotationIntervalNumber, false);
        int leftDistance = left.distanceToHandle();
        int rightDistance = right.distanceToHandle();

        // if we're close to both, pick the closest
        if (leftDistance < Integer.MAX_VALUE && rightDistance < Integer.MAX_VALUE) {
            if (Math.abs(rightDistance) < Math.abs(leftDistance)) {
                return right;
            } else if (Math.abs(leftDistance) < Math.abs(rightDistance)) {
                return left;
            } else {
                // if both are equal, prefer the right handle when the mouse is to the right of it
                if (rightDistance > 0) {
                    return right;
                } else {
                    return left;
                }
            }
        } else if (rightDistance < Integer.MAX_VALUE) {
            return right;
        } else if (leftDistance < Integer.MAX_VALUE) {
            return left;
        } else {
            return null; // failed
        }
    }

    /** Updates the temporary annotation being dragged to indicate where the drop will occur. */
    public void updateDrag() {
        Point point = viewer.viewRefresher.getMousePosition(true);

        // The press must move more than 10 px before a drag starts. Once started, it stays
        // started.
        if (!dragStarted && pressPoint.distance(point) <= 10) {
            return;
        }

        dragStarted = true;

        DragOffset newDragOffset = computeOffset();
        if (newDragOffset.equals(dragOffset)) {
            return;
        }

        // moveIntervalEdge is relative to the original edge, so the previous offset is undone
        // before the new one is applied. This must come before dragOffset is replaced, because
        // revertDrag reads it.
        revertDrag();  // undo previous drag operation
        dragOffset = newDragOffset;
        annotation.moveIntervalEdge(intervalNumber, startSide, newDragOffset.residues, newDragOffset.afterBoundary, false);
        viewer.annotationManager.refreshAnnotations();  // redraw the new annotation

        // fixup the old one
        if (selected) {
            viewer.selectionModel.setSelection(viewer.selectionModel.selectionFor(annotation));
        }
    }

    public boolean isDragStarted() {
        return this.dragStarted;
    }

    public AnnotationRecord2 getAnnotation() {
        return annotation;
    }

    /**
     * An immutable value. equals lets updateDrag skip work when the mouse has not changed the
     * result.
     */
    private static class DragOffset {
        public final int residues;
        public final boolean afterBoundary;

        private DragOffset(int residues, boolean afterBoundary) {
            this.residues = residues;
            this.afterBoundary = afterBoundary;
        }

        public boolean isZero() {
            return (residues == 0 && !afterBoundary);
        }

        public boolean equals(Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            DragOffset that = (DragOffset)o;

            if(residues != that.residues) return false;
            if(afterBoundary != that.afterBoundary) return false;

            return true;
        }

        public int hashCode() {
            int result = residues;
            result = 31 * result + (afterBoundary ? 1 : 0);
            return result;
        }
    }

    /** Undoes any drag operation that is in-progress */
    public void revertDrag() {
        if (dragOffset != null && !dragOffset.isZero()) {
            // Moves back by the same residues, with afterBoundary passed in the other flag slot.
            // Nulling dragOffset makes a second revert do nothing.
            annotation.moveIntervalEdge(intervalNumber, startSide, -dragOffset.residues, false, dragOffset.afterBoundary);
            dragOffset = null;
            viewer.annotationManager.refreshAnnotations();
        }

        // reselect annotation before moving
        if (selected) {
            viewer.selectionModel.setSelection(viewer.selectionModel.selectionFor(annotation));
        }
    }

    /** Returns an edit that represents moving the dragged annotation to its new location. */
    public EditingAction createEdit() {
        if (dragOffset != null && !dragOffset.isZero()) {
            SequenceAnnotation newAnnotation = annotation.toSequenceAnnotation();
            return new ReplaceAnnotationEdit(newAnnotation, annotation.getSequence(), annotation.getAnnotationIndex());
        } else {
            return null; // annotation has not been moved at all
        }
    }

    /**
     * Extra offset applied when the dragged interval extends past the end of a
     * non-circular sequence.
     */
    private int truncationOffset = 0;
    private boolean truncated = false;

    private int maxDrag;
    private int minDrag;
    private boolean dragStarted = false;
    private boolean circular;
    private final boolean selected;

    /**
     * maxDrag and minDrag bound how far the edge may move right and left, in residues. Example,
     * interval 5..12 on length 20: the start side gives maxDrag 7 (shrink to one residue) and
     * minDrag 4 (down to residue 1). The end side gives minDrag 7 and maxDrag 8.
     */
    private DragSelection(SequenceViewerController viewer, int residueOffset, Point pressPoint, AnnotationRecord2 annotation, int intervalNumber, boolean startSide) {
        this.viewer = viewer;
        this.pressPoint = pressPoint;

        this.annotation = annotation;
        this.circular = viewer.hasWrapAround(annotation.getSequence());
        this.intervalNumber = intervalNumber;
        this.startSide = startSide;

        SequenceAnnotationInterval interval = annotation.getIntervals().get(intervalNumber);
        int sequenceLength = viewer.sequenceStore.getSequenceLength(annotation.getSequence());
        int maxIdx = interval.getMaximumIndex();
        int minIdx = interval.getMinimumIndex();

        // clip non-circular intervals to sequence bounds
        if (!circular) {
            maxIdx = Math.min(maxIdx, sequenceLength);
            minIdx = Math.max(minIdx, 1);
        }

        if (this.startSide) {
            maxDrag = (maxIdx - minIdx);
            minDrag = minIdx - 1;

            if (circular) {
                // On a circular sequence the outward range is the rest of the sequence. Example:
                // length 20 and interval length 8 give 12.
                minDrag = sequenceLength - interval.getLength();
            } else {
                if (interval.getMinimumIndex() < 1) {
                    // Example: a minimum index of -2 gives an offset of 3, added to any non-zero
                    // drag.
                    truncationOffset = 1 - interval.getMinimumIndex(); // these are one-based
                    if (!interval.isTruncatedAtMinimumIndex()) {
                        truncated = true;
                    }
                }
            }
        } else {
            minDrag = (maxIdx - minIdx);
            maxDrag = sequenceLength - maxIdx;

            if (circular) {
                maxDrag = sequenceLength - interval.getLength();
            } else {
                if (interval.getMaximumIndex() > sequenceLength) {
                    // Example: length 20 and a maximum index of 23 give -3.
                    truncationOffset = sequenceLength - interval.getMaximumIndex(); // these are one-based
                    if (!interval.isTruncatedAtMaximumIndex()) {
                        truncated = true;
                    }
                }
            }
        }

        // residueOffset is kept zero-based, within 0..length-1. selected is fixed at construction
        // time.
        this.residueOffset = wrapResidue(residueOffset);
        selected = (viewer.selectionModel.getSelectedAnnotation() == annotation);
    }

    /** Keeps a residue number inside the bounds of the sequence */
    private int wrapResidue(int residueNumber) {
        int sequenceLength = viewer.sequenceStore.getSequenceLength(annotation.getSequence());
        if (circular) {
            if (residueNumber >= sequenceLength) {
                residueNumber -= sequenceLength;
            }
            if (residueNumber < 0) {
                residueNumber += sequenceLength;
            }
        } else {
            if (residueNumber >= sequenceLength) {
                residueNumber = sequenceLength -1;
            }
            if (residueNumber < 0) {
                residueNumber = 0;
            }
        }
        return residueNumber;
    }

    /** 
     * Determines how close the press point is to the drag handle, in pixels.
     * @return the signed horizontal distance, or Integer.MAX_VALUE if it's not close. */
    private int distanceToHandle() {
        SequenceAnnotationInterval interval = annotation.getIntervals().get(intervalNumber);
        // Intervals between bases are never draggable.
        if (interval.isBetweenBases()) {
            return Integer.MAX_VALUE; // annotation dragging not supported for between bases
        }

        int residueNumber = wrapResidue((startSide ? interval.getMinimumIndex() -1 : interval.getMaximumIndex() - 1));
        Point2D pos = viewer.coordinateMapper.getPosition(annotation.getSequence(), residueNumber, CanvasLayout.CanvasPosition.ANNOTATION, annotation.getAnnotationIndex(), null);

        // Half a residue is shifted outward, left for the start and right for the end, so the
        // handle sits on the outer border of the edge residue. The grab area is within 10 px
        // vertically and 8 px horizontally. A positive distance means the press is to the right.
        double tolerance = viewer.viewportModel.residueWidth / 2.0;
        int toleranceDirection = startSide ? -1 : 1;
        double distance = pressPoint.getX() - (pos.getX() + tolerance * toleranceDirection);

        if (Math.abs(pos.getY() - pressPoint.getY()) <= 10 && Math.abs(distance) <= 8) {
            return (int)distance;
        } else {
            return Integer.MAX_VALUE; // nope
        }
    }

    /** Returns the new number of the residue under the mouse, or null if it can't be determined. */
    public Integer getNewResidue() {
        DragOffset newDragOffset = computeOffset();
        // A zero residue offset gives null, even when afterBoundary is set.
        if (newDragOffset.residues == 0) {
            return null;
        }

        int numResidues = residueOffset + newDragOffset.residues;
        if (circular) {
            int sequenceLength = viewer.sequenceStore.getSequenceLength(annotation.getSequence());
            while (numResidues >= sequenceLength) {
                numResidues -= sequenceLength;
            }
            while (numResidues < 0) {
                numResidues += sequenceLength;
            }
        }

        return numResidues;
    }

    /**
     * Returns the number of residues the side of an annotation has been dragged.
     * Does not move the annotation, it is still in original place after this
     * function is called.
     */
    private DragOffset computeOffset() {
        Point loc = viewer.viewRefresher.getMousePosition(true);

        CanvasLayout.Location l = viewer.coordinateMapper.getLocation(loc, false, true, true);
        int numResidues = l.residueNumber - residueOffset;

        // On a circular sequence, a move beyond one limit is retried the other way round before
        // clamping. Example: length 20, maxDrag 7, minDrag 12: +15 becomes -5.
        if (circular) {
            int sequenceLength = viewer.sequenceStore.getSequenceLength(annotation.getSequence());
            if (numResidues > maxDrag) {
                numResidues -= sequenceLength;
            }

            if (numResidues < -minDrag) {
                numResidues += sequenceLength;
            }
        }

        if (numResidues > maxDrag) {
            numResidues = maxDrag;
        }
        if (numResidues < -minDrag) {
            numResidues = -minDrag;
        }

        // A zero move omits the truncation offset, so isZero holds for it.
        if (numResidues == 0) {
            return new DragOffset(numResidues, false);
        }

        //Complete the offset if we're doing a truncation
        return new DragOffset(numResidues + truncationOffset, truncated);
    }

}
