/*
 * Adds a copy of one annotation to every sequence index covered by a list of index ranges. For
 * each sequence, the intervals come either from that sequence's current selection, replacing the
 * annotation's own intervals and optionally given a fixed direction, or from the annotation
 * itself. In the second case they are shifted into the displayed window and, for single-interval
 * annotations on a partly hidden sequence, clipped or dropped. The result may be split into one
 * annotation per interval. Each result is wrapped by Notice.createEntry and passed to one shared
 * Notice that adds it to the named track; its warning is shown once after all sequences. The
 * static helpers shift whole tracks or annotation lists the same way for other callers.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.Notice;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

/**
 * An action which annotates a set of sequences.
 */
public class AnnotateAction extends EditOperation {

    /**
     * Template annotation. It is never changed in place: every path that alters intervals first
     * takes a copyWithoutIntervals copy.
     */
    private SequenceAnnotation annotation;
    private boolean useSelectionIntervals;

    /**
     * Direction given to each interval built from the selection; null keeps the direction the new
     * interval is constructed with. It is ignored when the annotation's own intervals are used.
     */
    private final SequenceAnnotationInterval.Direction direction;
    /**
     * When true, an annotation that ends up with more than one interval is turned into one
     * annotation per interval.
     */
    private final boolean splitIntervals;

    /**
     * Ranges of sequence indices to annotate, copied so later changes to the caller's list have no
     * effect. Each index is expanded by getIntervalIndices.
     */
    private List<Interval> intervals;

    private String trackName;
    
    /**
     * Shared by every sequence handled in one execute call: entries are added to tracks through it
     * inside the loop, and showWarning is called on it once afterwards.
     */
    private Notice trackWarning = new Notice("Can't add annotations to tracks", "Annotations couldn't be added to tracks since one or more sequences don't support tracks");

    /**
     * @param annotation the annotation to add.
     * @param intervals ranges of the indices of the sequences to annotate.
     * @param useSelectionIntervals if this flag is set true then the intervals will be taken from the selection.
     *                              Otherwise the annotation's own intervals are used.
     */
    public AnnotateAction(SequenceAnnotation annotation, List<Interval> intervals, boolean useSelectionIntervals, boolean splitIntervals, String trackName) {
        // Passes a null direction, so selection-derived intervals keep their constructed
        // direction.
        this(annotation, intervals, useSelectionIntervals, null, splitIntervals, trackName);
    }

    /**
     * @param annotation the annotation to add.
     * @param intervals ranges of the indices of the sequences to annotate.
     * @param useSelectionIntervals if this flag is set true then the intervals will be taken from the selection.
     *                              Otherwise the annotation's own intervals are used.
     * @param direction the direction to set on intervals taken from the selection, or null to leave it unchanged.
     */
    public AnnotateAction(SequenceAnnotation annotation, List<Interval> intervals, boolean useSelectionIntervals, SequenceAnnotationInterval.Direction direction, boolean splitIntervals, String trackName) {
        this.annotation = annotation;
        this.useSelectionIntervals = useSelectionIntervals;
        this.direction = direction;
        this.splitIntervals = splitIntervals;
        this.intervals = new ArrayList<Interval>(intervals);
        this.trackName = trackName;
    }

    @Override
    public boolean isReversible(SequenceViewerManager manager) {
        // execute returns null instead of an inverse operation, so this edit can't be reversed.
        return false;
    }

    @Override
    public String toString() {
        return "Annotate " + intervals + " annotation=" + annotation + " on track " + trackName;
    }

    @Override
    public EditOperation execute(SequenceViewerManager manager, boolean writeDiagnostics, boolean wasManuallyApplied) {
        // Overlapping ranges yield each sequence index once, in first-seen order.
        Set<Integer> seqIndices = getIntervalIndices();
        SequenceViewerSelectionState selectionState = manager.selectionManager.getSelectionState();
        for(int index : seqIndices) {
            SequenceAnnotation annotationToAdd = annotation;
            if(useSelectionIntervals) {
                List<Interval> selectionIntervals = selectionState.getIntervals(index);

                // create a copy with no intervals
                annotationToAdd = annotationToAdd.copyWithoutIntervals();

                // and add our selected intervals to it
                for (Interval selectionInterval : selectionIntervals) {
                    // Plain selection intervals are compared directly with the 0-based visible
                    // bounds, unlike annotation intervals, which need the 1-based adjustment in
                    // shiftInterval.
                    selectionInterval = shiftPlainInterval(manager, index, selectionInterval);
                    SequenceAnnotationInterval annotationInterval = new SequenceAnnotationInterval(selectionInterval);
                    if (direction != null) {
                        annotationInterval = annotationInterval.withDirection(direction);
                    }
                    annotationToAdd.addInterval(annotationInterval);
                }
            } else {
                // Returns the annotation unchanged when needsShift is false; otherwise returns a
                // shifted copy.
                annotationToAdd = shiftAnnotation(manager, index, annotationToAdd);

                // Clip off parts of single-interval annotations that lie outside the displayed region.

                List<SequenceAnnotationInterval> intervals = annotationToAdd.getIntervals();
                // Clipping applies only when the sequence has a non-negative index, is not fully
                // shown, and the annotation has exactly one interval. Multi-interval annotations
                // pass through unclipped. A fully hidden interval hits the continue below, so
                // nothing is added to that sequence's track.
                if (index >= 0 && intervals.size() == 1 && !manager.sequenceVisibility.isFullyShown(index)) {
                    SequenceAnnotationInterval interval = intervals.get(0);
                    int from = interval.getMinimumIndex();
                    int to = interval.getMaximumIndex();
                    int start = manager.residues.getVisibleStart(index);
                    int end = manager.residues.getVisibleEnd(index);
                    // start/end are 0-based, from/to are 1-based
                    if(to - 1 < start || from - 1 >= end) {
                        // annotation completely hidden
                        continue;
                    } else if(start <= from - 1 && end >= to) {
                        // annotation completely visible
                    } else {
                        // clip hidden parts of annotation
                        annotationToAdd = annotationToAdd.copyWithoutIntervals();
                        // Example: visible start 10 and end 20 (0-based, end exclusive) with an
                        // annotation from 5 to 15. The annotation is neither hidden (14 >= 10 and
                        // 4 < 20) nor fully visible (10 > 4), so it becomes max(5, 11)..min(15,
                        // 20) = 11..15. The original direction and truncation flags are kept.
                        annotationToAdd.addInterval(new SequenceAnnotationInterval(
                                Math.max(from, start+1), Math.min(to, end), interval.getDirection(),
                                interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex()));
                    }
                }
            }

            // A fresh list of entries for this sequence only.
            List annotationsToSet = new ArrayList<>();
            // Split into one annotation per interval when there are several
            if(splitIntervals && annotationToAdd.getIntervals().size() > 1) {
                // Example: intervals 1..5 and 10..20 become two annotations. Each copy keeps the
                // template's non-interval data through copyWithoutIntervals.
                for (SequenceAnnotationInterval interval : annotationToAdd.getIntervals()) {
                    SequenceAnnotation shiftedCopy = annotationToAdd.copyWithoutIntervals();
                    shiftedCopy.addInterval(interval);
                    annotationsToSet.add(Notice.createEntry(manager, shiftedCopy, index));
                }

            } else {
                annotationsToSet.add(Notice.createEntry(manager, annotationToAdd, index));
            }

            trackWarning.addToTrack(manager, index, trackName, annotationsToSet, !wasManuallyApplied);

        }

        // Called after the loop, so the track warning is raised at most once per execute rather
        // than once per sequence.
        trackWarning.showWarning(manager, wasManuallyApplied);

        // Layout is refreshed once, after every sequence has been given its entries.
        manager.annotationsManager.refreshLayout();

        return null;
    }

    /**
     * When the display length is positive and the track has annotations, returns a copy of the
     * track holding shifted annotations. Otherwise it returns the same track object.
     */
    public static SequenceTrack shiftTrack(SequenceViewerManager manager, int sequenceIndex, SequenceTrack track) {
        if (manager.getDisplayLength() > 0 && track.getSequenceAnnotationCount() != 0) {
            List<SequenceAnnotation> annotations = track.getSequenceAnnotations(ProgressListener.EMPTY);
            track = track.createCopyWithoutAnnotations();
            track.setAnnotations(shiftAnnotations(manager, sequenceIndex, annotations));
        }
        return track;
    }


    /**
     * Returns a new list of shifted annotations, or the input list itself when the display length
     * is not positive or the list is empty.
     */
    public static List<SequenceAnnotation> shiftAnnotations(SequenceViewerManager manager, int sequenceIndex, List<SequenceAnnotation> annotations) {
        if (manager.getDisplayLength() > 0 && !annotations.isEmpty()) {
            List<SequenceAnnotation> shifted = new ArrayList<SequenceAnnotation>();
            for (SequenceAnnotation annotation : annotations) {
                shifted.add(shiftAnnotation(manager, sequenceIndex, annotation));
            }
            return shifted;
        } else {
            return annotations;
        }
    }

    /**
     * Alignments shift each interval against the visible window. Other documents wrap intervals
     * that start past the sequence length back into range.
     */
    private static SequenceAnnotation shiftAnnotation(SequenceViewerManager manager, int sequenceIndex, SequenceAnnotation annotation) {
        if (needsShift(manager, sequenceIndex)) {
            SequenceAnnotation outAnnotation = annotation.copyWithoutIntervals();
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                if (manager.isAlignment()) {
                    outAnnotation.addInterval(shiftInterval(manager, sequenceIndex, interval));
                } else {
                    outAnnotation.addInterval(wrapInterval(interval, manager.residues.getLength(sequenceIndex)));
                }
            }
            annotation = outAnnotation;
        }
        return annotation;
    }

    /**
     * Example: length 100 and minimum index 250. moveLeft goes to -100 (150 > 100), then to -200
     * (50), so the interval is offset by -200 to start at 50. Starts at or below the length are
     * returned unchanged.
     */
    private static SequenceAnnotationInterval wrapInterval(SequenceAnnotationInterval interval, int length) {
        int start = interval.getMinimumIndex();
        int moveLeft = 0;
        if(start > length) {
            while(start + moveLeft > length) {
                moveLeft -= length;
            }
        }
        if(moveLeft != 0) {
            interval = interval.offsetBy(moveLeft);
        }
        return interval;
    }

    /**
     * Example: display length 100 and visible start 50. An interval at 1-based 10..20 has 0-based
     * max 19 < 50, so it moves to 110..120. The end check runs afterwards on the moved interval.
     * Nothing changes when the display length is not positive or the index is negative.
     */
    private static SequenceAnnotationInterval shiftInterval(SequenceViewerManager manager, int sequenceIndex, SequenceAnnotationInterval interval) {
        if(manager.getDisplayLength() > 0 && sequenceIndex >= 0) {
            if (interval.getMaximumIndex() - 1 < manager.residues.getVisibleStart(sequenceIndex)) {
                interval = interval.offsetBy(manager.getDisplayLength());
            }
            if (interval.getMinimumIndex() - 1 >= manager.residues.getVisibleEnd(sequenceIndex)) {
                interval = interval.offsetBy(-manager.getDisplayLength());
            }
        }
        return interval;
    }

    /**
     * True when a display length is set, or when there are several sequences and this one is
     * transformed. In the second case alignments still aren't moved by shiftInterval unless the
     * display length is positive.
     */
    private static boolean needsShift(SequenceViewerManager manager, int sequenceIndex) {
        return manager.getDisplayLength() > 0 || (manager.getSequenceCount() > 1 && manager.isSequenceTransformed(sequenceIndex));
    }

    /**
     * Same rule as shiftInterval, but for plain intervals whose bounds are already in the visible
     * range's 0-based terms.
     */
    private static Interval shiftPlainInterval(SequenceViewerManager manager, int sequenceIndex, Interval interval) {
        if(manager.getDisplayLength() > 0 && sequenceIndex >= 0) {
            if (interval.getMaxInclusive() < manager.residues.getVisibleStart(sequenceIndex)) {
                interval = interval.offsetBy(manager.getDisplayLength());
            }
            if (interval.getMin() >= manager.residues.getVisibleEnd(sequenceIndex)) {
                interval = interval.offsetBy(-manager.getDisplayLength());
            }
        }
        return interval;
    }

    /**
     * @return the indices of the sequences to be annotated.
     */
    private Set<Integer> getIntervalIndices() {
        // Iterating an Interval yields its indices, and the set removes duplicates across ranges.
        Set<Integer> indices = new LinkedHashSet<Integer>();
        for (Interval interval : intervals) {
            for (Integer i : interval) {
                indices.add(i);
            }
        }
        return indices;
    }


}
