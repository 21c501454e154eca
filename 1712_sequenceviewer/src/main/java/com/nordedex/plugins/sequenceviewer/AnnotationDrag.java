/*
 * Drags one edge of one annotation interval to follow the mouse, editing the annotation live.
 * create picks the start or end edge near the press point and returns a configured drag, or null.
 * update then runs as the mouse moves: each time the target changes, it reverses the previous
 * adjustment through cancel and then applies the new one. The constructor fixes the anchor residue
 * and the allowed movement range. computeTarget turns the mouse position into a clamped residue
 * offset plus codon reading-frame state, and createEdit turns the final target into a replace
 * operation.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.editing.ReplaceAnnotationOperation;

import java.awt.Point;
import java.awt.geom.Point2D;

public class AnnotationDrag {
    private SequenceViewerManager viewer;
    private DragTarget target;
    private Point startPoint;
    private SequenceAnnotationWrapper annotation;
    private int intervalIndex;
    private boolean atStart;
    /**
     * Codon start index for coding annotations, or -1 otherwise; a non-negative value switches on
     * reading-frame tracking in computeTarget.
     */
    private final int originalStart;
    /**
     * Zero-based residue under the mouse when the drag began, normalized into the sequence; every
     * delta is measured from it.
     */
    private final int anchor;
    /**
     * Zero-based index of the dragged edge residue before any movement, e.g. 0 for the start of an
     * interval beginning at residue 1.
     */
    private final int baseOffset;
    /**
     * Residues of the interval lying outside a linear sequence; added to every non-zero offset.
     */
    private int wrapShift = 0;
    private boolean hitTruncation = false;
    /**
     * maxDelta and minDelta are the largest rightward and leftward moves in residues; minDelta is
     * stored as a positive count and applied as -minDelta.
     */
    private int maxDelta;
    private int minDelta;
    /**
     * Becomes true once the mouse leaves a 10 pixel radius around startPoint and then stays true,
     * so small jitters before that never edit.
     */
    private boolean moved = false;
    private boolean circular;
    /**
     * Whether the annotation was the selected one when the drag began; if so the selection is
     * restored after each edit.
     */
    private final boolean selected;

    /**
     * Returns null when dragging is off, no user-editable annotation interval is found at the
     * mouse, or the annotation is unselected while editing is disabled. Otherwise it builds
     * candidates for both edges and keeps the one that computeDelta can reach.
     */
    public static AnnotationDrag create(SequenceViewerManager viewer) {
        if (!viewer.viewerStatistics.isAnnotationDragEnabled()) return null;

        Point origin = viewer.scrollHandler.getMousePosition(true);
        SequenceViewerLocations.Location location = viewer.locations.findLocation(origin, false, true, true, false, 8, true);
        if (location.annotation == null || location.annotationInterval < 0) return null;

        SequenceAnnotationWrapper annotation = viewer.annotations.getWrapper(location.annotation);
        if (!annotation.isUserEditable()) return null;


        if(!(annotation.equals(viewer.selectionManager.getSelectedAnnotation())) &&
                !(viewer.editing.isEditingEnabled())) return null;

        AnnotationDrag start = new AnnotationDrag(viewer, location.residueNumber, origin, annotation, location.annotationInterval, true);
        AnnotationDrag end = new AnnotationDrag(viewer, location.residueNumber, origin, annotation, location.annotationInterval, false);

        int distStart = start.computeDelta();
        int distEnd = end.computeDelta();

        // Tie example: distStart -3 and distEnd 3 have equal magnitude, and because distEnd is
        // positive (mouse right of the end edge) the end drag is returned.
        if(distStart < Integer.MAX_VALUE && distEnd < Integer.MAX_VALUE) {
            // both are possible targets for the drag.  Choose the most appropriate by seeing
            // which is closest to the mouse, or failing that, which is to the right of the mouse.
            if(Math.abs(distEnd) < Math.abs(distStart)) return end;
            if(Math.abs(distStart) < Math.abs(distEnd)) return start;
            if(distEnd > 0) return end;
            return start;

        } else if(distEnd < Integer.MAX_VALUE) {
            return end;
        } else if(distStart < Integer.MAX_VALUE) {
            return start;
        } else {
            return null;
        }
    }

    /**
     * Motion within 10 pixels of the start is ignored until the first larger move. After that,
     * each call recomputes the target and returns early if it is unchanged, so repeated mouse
     * events do not re-edit the annotation.
     */
    public void update() {
        Point newPosition = viewer.scrollHandler.getMousePosition(true);
        if(!moved && startPoint.distance(newPosition) <= 10.0) {
            return;
        }
        moved = true;

        DragTarget newTarget = computeTarget();
        if(newTarget.equals(target)) return;

        // Targets are offsets from the edge's position at drag start, so the previous target is
        // reverted through cancel before the new one is applied.
        cancel();
        target = newTarget;

        apply(annotation, newTarget);
        viewer.annotations.refresh();
        if(selected) {
            // keep the dragged annotation selected
            viewer.selectionManager.setSelection(viewer.selectionManager.getSelectionFor(annotation));
        }
        viewer.selectionManager.fireSelectionChanged();
    }

    /**
     * A residue edit is begun only for non-interactive annotations, and then the edge is shifted
     * by the target's offset, wrapped flag and reading-frame state.
     */
    private void apply(SequenceAnnotationWrapper annotation, DragTarget target) {
        if(!annotation.isInteractive()) {
            viewer.residues.beginEdit();
        }
        annotation.adjustInterval(intervalIndex, atStart, target.offset, target.wrapped, false, target.wrapState);
    }

    /**
     * Replays the current target on another wrapper; does nothing before the first target is set
     * or after cancel has cleared it.
     */
    public void applyTo(SequenceAnnotationWrapper annotationToDragOnto) {
        if(target != null) {
            apply(annotationToDragOnto, target);
        }
    }

    public boolean isMoved() {
        return moved;
    }

    public SequenceAnnotationWrapper getAnnotation() {
        return annotation;
    }

    /**
     * Returns null when there is no target or it changes nothing; otherwise captures the
     * annotation as it currently stands together with its key.
     */
    public ReplaceAnnotationOperation createEdit() {
        if(target == null || target.isNoop()) return null;

        SequenceAnnotation oldAnnotation = annotation.getAnnotation(true);
        return new ReplaceAnnotationOperation(oldAnnotation, annotation.getKey());
    }

    public DragTarget getTarget() {
        return target;
    }

    /**
     * On a linear sequence the interval is clamped to residues 1 to seqLength before the ranges
     * are derived. Example with length 100 and interval 1..10: the start edge gets baseOffset 0,
     * maxDelta 9 and minDelta 0; the end edge gets baseOffset 9, minDelta 9 and maxDelta 90.
     */
    private AnnotationDrag(SequenceViewerManager viewer, int residueNumber, Point startPoint, SequenceAnnotationWrapper annotation, int intervalIndex, boolean atStart) {
        this.viewer = viewer;
        this.startPoint = startPoint;
        this.annotation = annotation;
        this.originalStart = annotation.isCodingType() ? annotation.getCodonStartIndex() : -1;

        circular = viewer.isCircularSequence(annotation.getSequenceIndex());
        this.intervalIndex = intervalIndex;
        this.atStart = atStart;
        SequenceAnnotationInterval ivl = annotation.getInterval(intervalIndex);
        int seqLength = viewer.residues.getSequenceLength(annotation.getSequenceIndex());
        int end = ivl.getMaximumIndex();
        int start = ivl.getMinimumIndex();
        if(!circular) {
            end = Math.min(end, seqLength);
            start = Math.max(start, 1);
        }
        if(this.atStart) {
            baseOffset = start-1;
            maxDelta = end-start;
            minDelta = start-1;
            // On a circular sequence the start edge may move left by everything outside the
            // interval, e.g. 100 - 10 = 90 for a 10-residue interval.
            if(circular) {
                minDelta = seqLength - ivl.getLength();
            } else if(ivl.getMinimumIndex() < 1) {
                wrapShift = 1-ivl.getMinimumIndex();
                if(!ivl.isTruncatedAtMinimumIndex()) {
                    hitTruncation = true;
                }
            }
        } else {
            baseOffset = end-1;
            minDelta = end-start;
            maxDelta = seqLength-end;
            if(circular) {
                maxDelta = seqLength - ivl.getLength();
            } else if(ivl.getMaximumIndex() > seqLength) {
                // wrapShift is negative here, e.g. maximum 103 on a sequence of 100 gives -3.
                wrapShift = seqLength - ivl.getMaximumIndex();
                if(!ivl.isTruncatedAtMaximumIndex()) {
                    hitTruncation = true;
                }
            }
        }

        this.anchor = normalize(residueNumber);
        selected = annotation.equals(viewer.selectionManager.getSelectedAnnotation());
    }

    /**
     * Circular sequences wrap by one length and linear ones clamp. With length 100, 105 becomes 5
     * when circular or 99 when linear, and -1 becomes 99 or 0.
     */
    private int normalize(int n) {
        int seqLength = viewer.residues.getSequenceLength(annotation.getSequenceIndex());
        if(circular) {
            if(n >= seqLength) n -= seqLength;
            if(n < 0) n += seqLength;
        } else {
            if(n >= seqLength) n = seqLength-1;
            if(n < 0) n = 0;
        }
        return n;
    }

    /**
     * Returns the horizontal pixel distance from the press point to this edge, positive when the
     * press is right of it. It returns Integer.MAX_VALUE when the interval lies between bases, or
     * when the press is more than 10 pixels above or below the edge or more than 8 pixels to
     * either side.
     */
    private int computeDelta() {
        // only used to find which end of the interval to drag.
        SequenceAnnotationInterval ivl = annotation.getInterval(intervalIndex);
        if(ivl.isBetweenBases()) return Integer.MAX_VALUE;

        int residue = atStart ? ivl.getMinimumIndex()-1 : ivl.getMaximumIndex()-1;
        residue = normalize(residue);
        Point2D location = viewer.locations.getPositionForAnnotation(annotation.getSequenceIndex(), residue, SequenceViewerLocations.CanvasPosition.ANNOTATION, annotation.getKey(), null);
        // Shifts half a residue width left for the start edge and right for the end edge from the
        // position returned for the edge residue.
        double locationX = location.getX() + (viewer.layout.residueWidth/2.0) * (atStart ? -1 : 1);
        double delta = startPoint.getX() - locationX;

        // if the mouse is above or below, we are not dragging this end regardless of distance
        boolean match = Math.abs(location.getY() - startPoint.getY()) <= 10.0;
        if(!match || Math.abs(delta) > 8.0) {
            return Integer.MAX_VALUE;
        }

        // The cast truncates toward zero, so 7.9 becomes 7 and -7.9 becomes -7.
        return (int)delta;
    }

    /**
     * Returns the zero-based index the edge would move to, wrapped into range on circular
     * sequences, or null when the current mouse position gives a zero offset; linear results are
     * returned unwrapped.
     */
    public Integer getTargetIndex() {
        DragTarget target = computeTarget();
        if(target.offset == 0) return null;

        int n = baseOffset + target.offset;
        if(circular) {
            int seqLength = viewer.residues.getSequenceLength(annotation.getSequenceIndex());
            while(n >= seqLength) {
                n -= seqLength;
            }
            while(n < 0) {
                n += seqLength;
            }
        }
        return n;
    }

    /**
     * Circular example: length 100, end edge of interval 90..99 (minDelta 9, maxDelta 90), anchor
     * 98 and mouse on residue 2 give delta -96. That is below -9, so 100 is added to reach 4.
     */
    private DragTarget computeTarget() {
        // compute the delta
        Point o = viewer.scrollHandler.getMousePosition(true);
        SequenceViewerLocations.Location location = viewer.locations.getLocationAt(o, false, true, true);
        int delta = location.residueNumber-anchor;

        if(circular){
            int seqLength = viewer.residues.getSequenceLength(annotation.getSequenceIndex());
            if(delta > maxDelta) delta -= seqLength;
            if(delta < -minDelta) delta += seqLength;
        }
        // Clamping after the circular correction keeps the edge between minDelta and maxDelta, so
        // a start edge can reach its end residue but not pass it, and likewise for the end edge.
        if(delta > maxDelta) delta = maxDelta;
        if(delta < -minDelta) delta = -minDelta;

        if(delta == 0) {
            // With no movement the original codon start is carried as the state, which is -1 for
            // non-coding annotations.
            return new DragTarget(delta, false, originalStart);
        }

        int wrapState = -1;
        // iNew and i bound the residues the edge sweeps across. The countResidues result over that
        // span, negated for leftward moves and shifted by wrapShift, is the move size used for the
        // reading frame.
        if(originalStart >= 0) {
            SequenceAnnotationInterval ivl = annotation.getInterval(intervalIndex);
            int iNew, i;
            if(atStart) {
                if(delta < 0) {
                    iNew = baseOffset-1;
                    i = baseOffset+delta;
                } else {
                    iNew = baseOffset;
                    i = baseOffset+delta-1;
                }
            } else {
                if(delta < 0) {
                    iNew = baseOffset;
                    i = baseOffset + delta + 1;
                } else {
                    iNew = baseOffset + 1;
                    i = baseOffset + delta;
                }
            }
            int actualDelta = viewer.residues.countResidues(annotation.getSequenceIndex(), Math.min(iNew, i), Math.max(iNew, i), null);
            if(delta < 0) actualDelta = -actualDelta;
            actualDelta += wrapShift;

            // The frame state is set only for the start of the first interval of a rightward
            // annotation or the end of the last interval of a leftward one. Truncated ends get a
            // frame in 0..2 (originalStart 1 and actualDelta 5 give (1-5)%3 = -1, then (3-1)%3 =
            // 2), and untruncated ends get 0.
            if(atStart && intervalIndex == 0 && ivl.getDirection().isDirectedRight()) {
                if(ivl.isTruncatedAtMinimumIndex()) {
                    wrapState = (originalStart-actualDelta) % 3;
                    wrapState = (3 + wrapState) % 3;
                } else {
                    wrapState = 0;
                }
            }
            if(!atStart && intervalIndex == annotation.getNumberOfIntervals()-1 && ivl.getDirection().isDirectedLeft()) {
                if(ivl.isTruncatedAtMaximumIndex()) {
                    wrapState = (originalStart+actualDelta) % 3;
                    wrapState = (3 + wrapState) % 3;
                } else {
                    wrapState = 0;
                }
            }
        }

        // The offset includes wrapShift, so a start edge at minimum -2 dragged one residue right
        // yields offset 1 + 3 = 4.
        return new DragTarget(delta + wrapShift, hitTruncation, wrapState);
    }

    /**
     * Immutable drag result holding the residue offset, the truncation flag and the reading-frame
     * state, which is -1 when no frame was computed.
     */
    private static class DragTarget {
        public final int offset;
        public final boolean wrapped;
        private final int wrapState;

        private DragTarget(int offset, boolean wrapped, int wrapState) {
            this.offset = offset;
            this.wrapped = wrapped;
            this.wrapState = wrapState;
        }

        public boolean isNoop() {
            return offset == 0 && !wrapped && wrapState < 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DragTarget that = (DragTarget) o;

            if (offset != that.offset) return false;
            if (wrapped != that.wrapped) return false;
            if (wrapState != that.wrapState) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = offset;
            result = 31 * result + (wrapped ? 1 : 0);
            return result;
        }
    }

    /**
     * Adjusts the same edge by the negated offset to reverse the applied target, then clears
     * target. The selection is restored whether or not anything was reverted.
     */
    public void cancel() {
        if(target != null && !target.isNoop()) {
            viewer.residues.beginEdit();
            annotation.adjustInterval(intervalIndex, atStart, -target.offset, false, target.wrapped, target.wrapState);
            target = null;   // ensure further calls to cancel do nothing
            viewer.annotations.refresh();
        }
        if(selected) {
            // keep the dragged annotation selected
            viewer.selectionManager.setSelection(viewer.selectionManager.getSelectionFor(annotation));
        }
    }
}
