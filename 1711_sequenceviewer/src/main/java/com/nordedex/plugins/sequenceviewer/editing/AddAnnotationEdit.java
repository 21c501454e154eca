/*
 * Adds a copy of a template annotation to each sequence position covered by the stored intervals,
 * placing the result on a named track. apply2 collects the distinct positions, then for each one
 * builds the annotation's intervals, either from that sequence's current selection or from the
 * template itself. When the template is used, its intervals are first shifted by the viewer's
 * sequence offset or wrapped into the view, and a single interval is clipped to the shown range.
 * The annotation may then be split into one annotation per interval, and each result is resolved
 * and handed to the shared WarningMessage, which reports failures once all positions are done. The
 * static offset helpers are public and can also be used to shift whole tracks or annotation lists.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.images.WarningMessage;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

/**
 * Adds an annotation to every sequence covered by the given intervals, on the given track.
 *
 */
public class AddAnnotationEdit extends EditAction {
    /**
     * Template copied per position; it is never modified itself, because every path works on
     * copyWithoutIntervals or on a new annotation returned by offsetAnnotation.
     */
    private SequenceAnnotation annotation; // the annotation being added

    /**
     * When true, the template's own intervals are discarded and each sequence's currently selected
     * intervals are used instead.
     */
    private boolean useSelectionIntervals; //whether to use the intervals in the selection model or the one here

    /**
     * Null means selection-derived intervals keep the default direction of a new
     * SequenceAnnotationInterval; it is not applied to the template's own intervals.
     */
    private final SequenceAnnotationInterval.Direction direction;

    private final boolean splitIntervals; // whether each interval becomes a separate annotation
    /**
     * Copied in the constructor, so later changes to the caller's list do not alter which
     * positions this edit touches.
     */
    private List<Interval> intervals; // all the intervals that changes are made in.
    private String trackName;

    /**
     * Collects problems from every position during apply2, and is reported once after the loop.
     */
    private WarningMessage warning = new WarningMessage("Can't add annotations to tracks",
            "Annotations couldn't be added to tracks since one or more sequences don't support tracks");

    /**
     * Delegates with a null direction.
     */
    public AddAnnotationEdit(SequenceAnnotation annotation, List<Interval> intervalsWhenBegan, boolean useSelectionIntervals, boolean splitIntervals, String trackName) {
        this(annotation, intervalsWhenBegan, useSelectionIntervals, null, splitIntervals, trackName);
    }

    public AddAnnotationEdit(SequenceAnnotation annotation, List<Interval> intervalsWhenBegan, boolean useSelectionIntervals, SequenceAnnotationInterval.Direction direction, boolean splitIntervals, String trackName) {
        this.annotation = annotation;
        this.useSelectionIntervals = useSelectionIntervals;
        this.direction = direction;
        this.splitIntervals = splitIntervals;
        this.intervals = new ArrayList<Interval>(intervalsWhenBegan);
        this.trackName = trackName;
    }

    @Override
    public String toString() {
        return "Annotate " + intervals + " annotation=" + annotation + " on track " + trackName;
    }

    @Override
    public EditAction apply2(SequenceViewerContext context, boolean rewindable, boolean showWarnings) {
        // Positions are gathered up front so a sequence covered by several overlapping intervals
        // is annotated only once.
        final Set<Integer> set = collectPositions();

        SequenceViewerSelectionState currentSelection = context.selectionModel.getSelectionState();

        for (int position : set) {
            SequenceAnnotation tmpAnnotation = this.annotation;

            if(useSelectionIntervals) {
                // Intervals are read per sequence from the selection at apply time, not from when
                // the edit was created.
                List<Interval> position1 = currentSelection.getSelectedIntervals(position);

                tmpAnnotation = tmpAnnotation.copyWithoutIntervals();
                for(Interval i : position1) {
                    i = offsetInterval(context, position, i);
                    SequenceAnnotationInterval annotationInterval = new SequenceAnnotationInterval(i);
                    if(direction != null) {
                        annotationInterval = annotationInterval.withDirection(direction);
                    }
                    tmpAnnotation.addInterval(annotationInterval);
                }

            } else {

                // Offsetting returns the same template object when no offset is needed, and a copy
                // otherwise.
                tmpAnnotation = offsetAnnotation(context, position, tmpAnnotation);
                // attempt to truncate
                List<SequenceAnnotationInterval> intervals = tmpAnnotation.getIntervals();
                // Clipping is only attempted for a real sequence (non-negative position) with
                // exactly one interval; multi-interval annotations are added unclipped.
                if (position >= 0 && intervals.size() == 1 && !context.sequenceSettings.ignoresShownRange(position)) {
                    SequenceAnnotationInterval interval = intervals.get(0);

                    // The annotation indices are one-based with an inclusive maximum, while the
                    // shown range is zero-based with an exclusive end, hence the "- 1" adjustments
                    // below.
                    int intervalStartOneIndex = interval.getMinimumIndex();
                    int intervalEndExclusive = interval.getMaximumIndex();

                    int shownRangeStart = context.sequenceRanges.getShownStart(position);
                    int shownRangeEndExclusive = context.sequenceRanges.getShownEnd(position);


                    // skip annotations entirely outside the shown range
                    if (intervalEndExclusive - 1 < shownRangeStart || intervalStartOneIndex - 1 >= shownRangeEndExclusive) {
                        continue;
                    }
                    // Example: interval 5..20 with shown range start 9, end 15 becomes 10..15,
                    // i.e. max(5, 9 + 1) to min(20, 15), keeping the original direction and
                    // truncation flags.
                    if (shownRangeStart > intervalStartOneIndex - 1 || shownRangeEndExclusive < intervalEndExclusive) {
                        tmpAnnotation = tmpAnnotation.copyWithoutIntervals();
                        tmpAnnotation.addInterval(new SequenceAnnotationInterval(Math.max(intervalStartOneIndex, shownRangeStart + 1), Math.min(intervalEndExclusive, shownRangeEndExclusive), interval.getDirection(), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex()));
                    }
                }


            }

            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

            // Splitting only happens when there is more than one interval; otherwise the
            // annotation is added whole.
            if(splitIntervals && tmpAnnotation.getIntervals().size() > 1) {
                for(SequenceAnnotationInterval interval : tmpAnnotation.getIntervals()) {
                    SequenceAnnotation a = tmpAnnotation.copyWithoutIntervals();
                    a.addInterval(interval);
                    annotations.add(AnnotationPropertySource.resolveAnnotation(context, a, position));
                }
            } else {
                annotations.add(AnnotationPropertySource.resolveAnnotation(context, tmpAnnotation, position));
            }

            // Problems are suppressed here when warnings are not wanted and are collected for the
            // single report after the loop.
            warning.addAnnotations(context, position, trackName, annotations, ! showWarnings);
        }

        warning.reportProblems(context, showWarnings);

        context.annotationModel.fireAnnotationsChanged();

        // No rewinding edit is returned.
        return null;
    }

    /**
     * Returns the same track when there is no positive offset or no annotations; otherwise it
     * builds a copy whose annotations have been offset.
     */
    public static SequenceTrack offsetTrack(SequenceViewerContext context, int position, SequenceTrack track) {
        if(context.getSequenceOffset() <= 0 || track.getSequenceAnnotationCount() == 0) {
            return track;
        }
        List<SequenceAnnotation> annotations = track.getSequenceAnnotations(ProgressListener.EMPTY);
        SequenceTrack copyWithoutAnnotations = track.createCopyWithoutAnnotations();
        copyWithoutAnnotations.setAnnotations(offsetAnnotations(context, position, annotations));
        return copyWithoutAnnotations;
    }

    public static List<SequenceAnnotation> offsetAnnotations(SequenceViewerContext context, int position, List<SequenceAnnotation> annotations) {
        if(context.getSequenceOffset() <= 0 || annotations.isEmpty()) {
            return annotations;
        }
        List<SequenceAnnotation> list = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation ann : annotations) {
            list.add(offsetAnnotation(context, position, ann));
        }
        return list;
    }

    /**
     * When the viewer uses a sequence offset, intervals are shifted across the shown range;
     * otherwise they are wrapped back into the view length.
     */
    private static SequenceAnnotation offsetAnnotation(SequenceViewerContext context, int position, final SequenceAnnotation annotation) {
        if (!needsOffset(context, position)) {
            return annotation;
        }
        SequenceAnnotation offsetAnnotation = annotation.copyWithoutIntervals();


        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            if(context.usesSequenceOffset()) {
                offsetAnnotation.addInterval(offsetSequenceInterval(context, position, interval));
            } else {
                offsetAnnotation.addInterval(offsetIntervalIntoView(interval, context.sequenceRanges.getViewLength(position)));
            }
        }
        return offsetAnnotation;
    }

    /**
     * Example: minimum 250 with view length 100 steps the shift through 0, -100 and -200, stopping
     * once 250 - 200 = 50 is within 100, so the interval is moved by -200.
     */
    private static SequenceAnnotationInterval offsetIntervalIntoView(SequenceAnnotationInterval interval, int viewLengthInCharacters) {
        int min = interval.getMinimumIndex();
        if (min <= viewLengthInCharacters) {
            return interval;
        }
        int offset = viewLengthInCharacters;
        int offsetInterval;
        // shift back by whole view lengths until the start lies within the view
        for (offsetInterval = 0; min + offsetInterval > offset; offsetInterval -= offset) {

        }
        return interval.offsetBy(offsetInterval);
    }

    /**
     * Example: offset 100, shown range 100..200 and interval 10..20: because 19 < 100 it moves to
     * 110..120, and the second check then leaves it there since 109 < 200. The two checks run in
     * order, so a forward shift can be undone by the backward one.
     */
    private static SequenceAnnotationInterval offsetSequenceInterval(SequenceViewerContext context, int position, SequenceAnnotationInterval interval) {
        if(context.getSequenceOffset() > 0 && position >= 0) {
                if(interval.getMaximumIndex() - 1 < context.sequenceRanges.getShownStart(position)) {
                    interval = interval.offsetBy(context.getSequenceOffset());
                }

                if(interval.getMinimumIndex() - 1 >= context.sequenceRanges.getShownEnd(position)) {
                    interval = interval.offsetBy(-context.getSequenceOffset());
                }
        }
        return interval;
    }

    /**
     * An offset is needed for a positive sequence offset, or when there are several sequences and
     * this one is wrapped.
     */
    private static boolean needsOffset(SequenceViewerContext context, int position) {
        return context.getSequenceOffset() > 0 || context.getSequenceCount() > 1 && context.isWrapped(position);
    }

    /**
     * Uses the same rule as offsetSequenceInterval, but compares the plain Interval's minimum and
     * inclusive maximum directly, with no one-based adjustment.
     */
    private static Interval offsetInterval(SequenceViewerContext context, int position, Interval interval) {
        if(context.getSequenceOffset() > 0 && position >= 0) {
                if(interval.getMaxInclusive() < context.sequenceRanges.getShownStart(position)) {
                    interval = interval.offsetBy(context.getSequenceOffset());
                }

                if(interval.getMin() >= context.sequenceRanges.getShownEnd(position)) {
                    interval = interval.offsetBy(-context.getSequenceOffset());
                }
        }
        return interval;
    }

    /**
     * The LinkedHashSet drops duplicate positions and keeps the first-seen order, so sequences are
     * annotated in the order the intervals list them.
     */
    private Set<Integer> collectPositions() {
        //we will collect positions in this set
        Set<Integer> set = new LinkedHashSet<Integer>();
        for(Interval interval : intervals) {
            for(Integer position : interval) {
                set.add(position);
            }
        }

        return set;
    }


    /**
     * This edit is never coalesced with another edit.
     */
    @Override
    public boolean canCoalesceWith(SequenceViewerContext context) {
        return false;
    }
}
