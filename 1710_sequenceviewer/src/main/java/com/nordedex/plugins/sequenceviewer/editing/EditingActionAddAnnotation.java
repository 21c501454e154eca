/*
 * Adds one annotation template to every sequence index covered by a list of index intervals,
 * optionally placing it at the current selection or splitting it per interval. apply2 expands the
 * intervals into indices with getPositions, builds or shifts each sequence's copy, clips it to the
 * visible residues, and hands the result to a ConflictMessage that collects track failures and
 * reports them once after the loop. The static helpers move interval coordinates across the origin
 * of a circular sequence. annotateTrack and annotateTracks expose the same shifting for whole
 * tracks or annotation lists.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.messages.ConflictMessage;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

public class EditingActionAddAnnotation extends EditingAction {
    /**
     * Template annotation; it is never modified, since each sequence works on the template itself
     * or on a copy made with copyWithoutIntervals.
     */
    private SequenceAnnotation annotation;
    /**
     * When true, the template's own intervals are ignored and replaced by the selected intervals
     * of each sequence.
     */
    private boolean splitPerInterval;
    /**
     * Direction forced onto every selection-derived interval; null keeps the direction the new
     * interval is created with.
     */
    private final SequenceAnnotationInterval.Direction direction;
    /**
     * When true, a result with more than one interval is added as one single-interval annotation
     * per interval.
     */
    private final boolean splitMultiIntervals;

    /**
     * Ranges of sequence indices to annotate, copied in the constructor so later changes to the
     * caller's list have no effect.
     */
    private List<Interval> intervals;
    private String trackName;
    /**
     * Collects sequences that cannot take annotations on a track during apply2, then shows one
     * message after all sequences are processed.
     */
    private ConflictMessage errorNotifier = new ConflictMessage("Can't add annotations to tracks", "Annotations couldn't be added to tracks since one or more sequences don't support tracks");

    /**
     * Uses a null direction, so selection-derived intervals are not forced to any direction.
     */
    public EditingActionAddAnnotation(SequenceAnnotation annotation, List<Interval> intervals, boolean splitPerInterval, boolean splitMultiIntervals, String trackName) {
        this(annotation, intervals, splitPerInterval, null, splitMultiIntervals, trackName);
    }

    public EditingActionAddAnnotation(SequenceAnnotation annotation, List<Interval> intervals, boolean splitPerInterval, SequenceAnnotationInterval.Direction originalDirection, boolean splitMultiIntervals, String trackName) {
        this.annotation = annotation;
        this.splitPerInterval = splitPerInterval;
        this.direction = originalDirection;
        this.splitMultiIntervals = splitMultiIntervals;
        this.intervals = new ArrayList<Interval>(intervals);
        this.trackName = trackName;        
    }

    @Override
    public String toString() {
        return "Annotate " + intervals + " annotation=" + annotation + " on track " + trackName;
    }

    @Override
    public EditingAction apply2(SequenceViewerContext context, boolean directly, boolean noUndo) {
        // Each sequence index appears once, even where the given intervals overlap.
        Set<Integer> positions = getPositions();
        // The selection state is read once, so every sequence in this call sees the same
        // selection.
        SequenceViewerSelectionState selection = context.selection.getSelectionState();
        for(int seqIndex : positions) {
            SequenceAnnotation currentAnnotation = annotation;
            if(splitPerInterval) {
                List<Interval> selectedIntervals = selection.getSelectedIntervals(seqIndex);
                // Keeps the template's other data but drops its intervals, so only the selected
                // intervals end up on the annotation.
                currentAnnotation = currentAnnotation.copyWithoutIntervals();

                for(Interval sequenceInterval : selectedIntervals) {
                    // The selection is in 0-based sequence coordinates, so it is shifted with the
                    // Interval variant rather than with shiftInterval.
                    Interval shiftedInterval = shiftSequenceInterval(context, seqIndex, sequenceInterval);
                    SequenceAnnotationInterval interval = new SequenceAnnotationInterval(shiftedInterval);
                    if(direction != null) {
                        interval = interval.withDirection(direction);
                    }
                    currentAnnotation.addInterval(interval);
                }
            } else {
                // Returns the template unchanged unless a circular or gapped multi-sequence view
                // requires its intervals to be moved.
                currentAnnotation = annotateAnnotation(context, seqIndex, currentAnnotation);

                List<SequenceAnnotationInterval> intervals = currentAnnotation.getIntervals();
                // Negative indices and sequences shown in full are never clipped. Multi-interval
                // annotations are left as they are.
                if(seqIndex >= 0 && intervals.size() == 1 && !context.visibility.isEntireSequenceVisible(seqIndex)) {
                    // Only clip annotations that have a single interval
                    SequenceAnnotationInterval interval = intervals.get(0);
                    int min = interval.getMinimumIndex();
                    int max = interval.getMaximumIndex();

                    int visibleStart = context.residues.getStartIndex(seqIndex);
                    int visibleEnd = context.residues.getEndIndex(seqIndex);
                    // Interval bounds are 1-based and inclusive, and the visible range is 0-based
                    // with an exclusive end, hence the -1 on min and max. For example, with min 5,
                    // max 20 and visible range [9,15), neither test holds, so the annotation is
                    // kept.
                    if(max - 1 < visibleStart || min - 1 >= visibleEnd) {
                        // No visible part of interval, so no annotation is created
                        continue;
                    }
                    // Continuing the example, visibleStart 9 is greater than min-1 (4), so the
                    // interval is clipped to [max(5,10), min(20,15)], which is 10..15 in 1-based
                    // inclusive terms.
                    if(visibleStart > min - 1 || visibleEnd < max) {
                        // Clip intervals to fit in view
                        currentAnnotation = currentAnnotation.copyWithoutIntervals();
                        // +1 converts the 0-based visible start to a 1-based index
                        currentAnnotation.addInterval(new SequenceAnnotationInterval(Math.max(min, (visibleStart + 1)), Math.min(max, visibleEnd), interval.getDirection(), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex()));
                    }
                }
            }

            List<SequenceAnnotation> annotationsToAdd = new ArrayList<SequenceAnnotation>();
            // An annotation with a single interval is added as it is, even when splitting is
            // requested.
            if(splitMultiIntervals && currentAnnotation.getIntervals().size() > 1) {
                for(SequenceAnnotationInterval interval : currentAnnotation.getIntervals()) {
                    SequenceAnnotation toAdd = currentAnnotation.copyWithoutIntervals();
                    toAdd.addInterval(interval);
                    annotationsToAdd.add(toAdd);
                }
            } else {
                annotationsToAdd.add(currentAnnotation);
            }

            // The undo flag is the inverse of noUndo. A sequence that cannot take the track is
            // recorded in errorNotifier instead of failing the whole action.
            errorNotifier.addToTrack(context, seqIndex, trackName, annotationsToAdd, !noUndo);
        }
        // Shown only after the loop, so a failure on many sequences produces one message.
        errorNotifier.showIfNeeded(context, noUndo);
        context.annotations.flushEvents();
        return null;
    }

    /**
     * Annotate a track if it is circular
     *
     * @param context Context with sequence information
     * @param seqIndex Index of sequence the track is on
     * @param track Track to annotate
     * @return Annotated track if context is circular, otherwise the same track passed in
     */
    public static SequenceTrack annotateTrack(SequenceViewerContext context, int seqIndex, SequenceTrack track) {
        // Copying only happens for circular views with at least one annotation. In every other
        // case the caller gets the same track object back.
        if(context.getCircularLength() > 0 && track.getSequenceAnnotationCount() != 0) {
            List<SequenceAnnotation> annotations = track.getSequenceAnnotations(ProgressListener.EMPTY);
            SequenceTrack newTrack = track.createCopyWithoutAnnotations();
            // Each annotation is replaced by a shifted copy, and the copied track receives the new
            // list.
            newTrack.setAnnotations(annotateTracks(context, seqIndex, annotations));
            return newTrack;
        } else {
            return track;
        }
    }


    /**
     * Annotate a collection of annotations if it is circular
     *
     * @param context Context with sequence information
     * @param seqIndex Index of sequence the track is on
     * @param annotations Annotations to annotate
     * @return Annotated annotations if context is circular, otherwise the same annotations passed in
     */
    public static List<SequenceAnnotation> annotateTracks(SequenceViewerContext context, int seqIndex, List<SequenceAnnotation> annotations) {
        // Returns the caller's own list when the view is not circular or the list is empty, so
        // callers must not assume they got a new list.
        if(context.getCircularLength() > 0 && !annotations.isEmpty()) {
            List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();
            for(SequenceAnnotation annotation : annotations) {
                newAnnotations.add(annotateAnnotation(context, seqIndex, annotation));
            }
            return newAnnotations;
        } else {
            return annotations;
        }
    }

    /**
     * With a consensus, intervals are moved relative to the visible window with shiftInterval.
     * Without one, any interval starting past the end of the sequence is wrapped back by whole
     * sequence lengths.
     */
    private static SequenceAnnotation annotateAnnotation(SequenceViewerContext context, int seqIndex, SequenceAnnotation annotation) {
        if(!isShiftRequired(context, seqIndex)) {
            return annotation;
        }
        SequenceAnnotation newAnnotation = annotation.copyWithoutIntervals();
        for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
            if(context.hasConsensus()) {
                newAnnotation.addInterval(shiftInterval(context, seqIndex, interval));
            } else {
                SequenceAnnotationInterval shifted = shiftIntervalIntoRange(interval, context.residues.getLength(seqIndex));
                newAnnotation.addInterval(shifted);
            }
        }
        return newAnnotation;
    }

    // Fix intervals whose start lies beyond the sequence length
    private static SequenceAnnotationInterval shiftIntervalIntoRange(SequenceAnnotationInterval interval, int sequenceLength) {
        int min = interval.getMinimumIndex();
        if(min <= sequenceLength) {
            return interval;
        }
        int offset = 0;
        // Subtracts whole lengths until the start fits. For example, length 100 and min 250 give
        // offsets -100 (150, still too far) and then -200 (50), so the interval is moved by -200.
        while(min + offset > sequenceLength) {
            offset -= sequenceLength;
        }
        return interval.offsetBy(offset);
    }

    private static SequenceAnnotationInterval shiftInterval(SequenceViewerContext context, int seqIndex, SequenceAnnotationInterval interval) {
        if(context.getCircularLength() > 0 && seqIndex >= 0) {
            // An interval ending before the visible start is moved one circle forward. If it then
            // starts at or after the visible end, the second test moves it back.
            if(interval.getMaximumIndex() - 1 < context.residues.getStartIndex(seqIndex)) {
                interval = interval.offsetBy(context.getCircularLength());
            }
            if(interval.getMinimumIndex() - 1 >= context.residues.getEndIndex(seqIndex)) {
                interval = interval.offsetBy(-context.getCircularLength());
            }
        }
        return interval;
    }

    /**
     * When this is false, annotateAnnotation returns its input without copying.
     */
    private static boolean isShiftRequired(SequenceViewerContext context, int seqIndex) {
        // Annotations are always shifted on circular sequences, and on gapped sequences when there is more than one sequence
        return context.getCircularLength() > 0 || (context.getSequenceCount() > 1 && context.hasGaps(seqIndex));
    }

    private static Interval shiftSequenceInterval(SequenceViewerContext context, int seqIndex, Interval interval) {
        if(context.getCircularLength() > 0 && seqIndex >= 0) {
            // Same rule as shiftInterval but for 0-based Interval bounds, so no -1 adjustment is
            // needed.
            if(interval.getMaxInclusive() < context.residues.getStartIndex(seqIndex)) {
                interval = interval.offsetBy(context.getCircularLength());
            }
            if(interval.getMin() >= context.residues.getEndIndex(seqIndex)) {
                interval = interval.offsetBy(-context.getCircularLength());
            }
        }
        return interval;
    }

    @Override
    public boolean canApplyTo(SequenceViewerContext context) {
        // Returns false for every context.
        return false;
    }

    /**
     * LinkedHashSet drops indices repeated by overlapping intervals and keeps the order in which
     * they are first seen, which is the order apply2 processes sequences in.
     */
    private Set<Integer> getPositions() {
        Set<Integer> positions = new LinkedHashSet<Integer>();
        for(Interval interval : intervals) {
            for(int pos : interval) {
                positions.add(pos);
            }
        }
        return positions;
    }
}
