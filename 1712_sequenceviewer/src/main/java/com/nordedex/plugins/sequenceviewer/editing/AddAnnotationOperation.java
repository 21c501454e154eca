package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.AnnotationBuffer;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

public class AddAnnotationOperation extends EditingAction {
    private SequenceAnnotation annotation; 
    private boolean appendIntervals;
    private final boolean splitIntervals;
    private List<Interval> intervals;
    private final SequenceAnnotationInterval.Direction direction;
    private String trackName;

    private AnnotationBuffer unsupportedTrackWarning = new AnnotationBuffer("Can't add annotations to tracks",
            "Annotations couldn't be added to tracks since one or more sequences don't support tracks");
    @SuppressWarnings("AssignmentToCollectionOrArrayFieldFromParameter")

    public AddAnnotationOperation(SequenceAnnotation annotation, List<Interval> intervals, boolean appendInterval, boolean splitIntervals, String trackName) {
        this(annotation, intervals, appendInterval, null, splitIntervals, trackName);
    }

    public AddAnnotationOperation(SequenceAnnotation annotation, List<Interval> intervals, boolean appendIntervals, SequenceAnnotationInterval.Direction direction, boolean splitIntervals, String trackName)
    {
        this.appendIntervals = appendIntervals;
        this.annotation = annotation;
        this.direction = direction;
        this.splitIntervals = splitIntervals;
        // Intervals are copied so later changes to the caller's list don't change which positions
        // this operation covers.
        this.intervals = new ArrayList<Interval>(intervals);
        this.trackName = trackName;
    }

    @Override
    public String toString() {
        return "Annotate "+ intervals +" annotation="+ annotation +" on track "+trackName;
    }

    @Override
    public EditingAction apply(SequenceViewerManager manager, boolean silent, boolean lastOperation) {
        // Each residue track index covered by any interval is visited once, in first-seen order.
        Set<Integer> positions = positions();

        SequenceViewerSelectionState selection = manager.selectionManager.getSelectionState();
        for (int i : positions) {
            SequenceAnnotation sa = annotation;

            // In append mode the annotation's own intervals are discarded and rebuilt from the
            // current selection on this track, shifted into column space.
            if (appendIntervals) {
                List<Interval> region = selection.getRegionsAt(i);
                sa = sa.copyWithoutIntervals();
                for (Interval interval : region) {
                    Interval offsetInterval = offsetInterval(manager, i, interval);
                    SequenceAnnotationInterval saInterval = new SequenceAnnotationInterval(offsetInterval);
                    if (direction != null) {
                        saInterval = saInterval.withDirection(direction);
                    }
                    sa.addInterval(saInterval);
                }
            } else {
                sa = annotate(manager, i, sa);
                List<SequenceAnnotationInterval> intervals = sa.getIntervals();
                // Clipping applies only to single-interval annotations on unfiltered tracks with a
                // non-negative index; multi-interval annotations pass through unchanged.
                if (i >= 0 && intervals.size() == 1 && !manager.sequenceFilter.isSequenceFiltered(i)) {
                    // Don't add annotations that are outside the extents of the sequence
                    SequenceAnnotationInterval interval = intervals.get(0);
                    int min = interval.getMinimumIndex();
                    int max = interval.getMaximumIndex();
                    int start = manager.residues.getStart(i);
                    int end = (manager.residues.getEnd(i));
                    // Intervals look 1-based inclusive while start and end look 0-based, hence the
                    // minus one. With start 10 and end 20, interval 5..8 lies wholly before and is
                    // skipped, and 5..15 is clipped to 11..15.
                    if (max-1 < start || min-1 >= end) {
                        continue;
                    }
                    else if (start > min-1 || end < max) {
                        sa = sa.copyWithoutIntervals();
                        sa.addInterval(new SequenceAnnotationInterval(
                                Math.max(min, start+1),
                                Math.min(max, end), interval.getDirection(),
                                interval.isTruncatedAtMinimumIndex(),
                                interval.isTruncatedAtMaximumIndex()));
                    }
                }
            }

            List<SequenceAnnotation> finalAnnotationList = new ArrayList<SequenceAnnotation>();
            // With splitting on, an annotation with several intervals becomes one annotation per
            // interval, each keeping the original's other properties.
            if(splitIntervals && sa.getIntervals().size() > 1) {
                for(SequenceAnnotationInterval interval : sa.getIntervals()) {
                    SequenceAnnotation copyWithoutIntervals = sa.copyWithoutIntervals();
                    copyWithoutIntervals.addInterval(interval);
                    finalAnnotationList.add(copyWithoutIntervals);
                }
            } else {
                finalAnnotationList.add(sa);
            }

            // Passing !lastOperation lets the buffer hold annotations back until the last
            // operation, when the flush below writes them and reports once if some sequence
            // doesn't support tracks.
            unsupportedTrackWarning.addAnnotations(manager, i, trackName, finalAnnotationList, !lastOperation);
        }
        unsupportedTrackWarning.flushAnnotations(manager, lastOperation);
        manager.annotations.repaint();

        // Returns null, so no reverse operation is offered.
        return null;
    }

    /**
     * Takes a seequence track and returns an annotated copy of that track. If annotation isn't needed then the passed in
     * sequence track is returned without modification
     * 
     * @param manager the relevant sequence viewer manager
     * @param index the sequence index track to be annotated
     * @param track the sequence track to annotate
     * @return a copy of the passed in sequence track annotated to column positions if necessary, otherwise the passed in track
     * @see #annotateList(SequenceViewerManager, int, java.util.List) 
     * @see #annotate(SequenceViewerManager, int, com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation)
     */
    public static SequenceTrack annotateTrack(SequenceViewerManager manager, int index, SequenceTrack track) {
        // When the display max length is zero or less, no column offset is in use, so the track is
        // returned as is.
        if(manager.getDisplayMaxLength() <= 0 || track.getSequenceAnnotationCount() == 0) {
            return track;
        }
        List<SequenceAnnotation> sequenceAnnotations = track.getSequenceAnnotations(ProgressListener.EMPTY);
        SequenceTrack copy = track.createCopyWithoutAnnotations();
        copy.setAnnotations(annotateList(manager, index, sequenceAnnotations));
        return copy;
    }

    /**
     * Annotate each annotation in a list so that its intervals occur at column values and not absolute nucleotide positions.
     *
     * @param manager the relevant sequence viewer manager
     * @param index the residue track to be annotated
     * @param annotationList the list of annotations to annotate
     * @return a copy of the list with the annotations
     * @see #annotate(SequenceViewerManager, int, com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation)
     * @see #annotateTrack(SequenceViewerManager, int, com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack)
     */
    public static List<SequenceAnnotation> annotateList(SequenceViewerManager manager, int index, List<SequenceAnnotation> annotationList) {
        // This returns the same list, not a copy, when no offset is needed or the list is empty.
        if(manager.getDisplayMaxLength() <= 0 || annotationList.isEmpty()) {
            return annotationList;
        }
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation sa : annotationList) {
            result.add(annotate(manager, index, sa));
        }
        return result;
    }

    /**
     * Annotate a single annotation so that its intervals occur at column values and not absolute nucleotide positions.
     *
     * @param manager the relevant sequence viewer manager
     * @param index the index of the residue track that the annotation is from
     * @param original the annotation to annotate
     * @return a copy of the annotation which has the intervals annotated as column values. If {@code original} does not need annotating then {@code original}
     * is returned without change.
     * @see #annotateList(SequenceViewerManager, int, java.util.List) 
     * @see #annotateTrack(SequenceViewerManager, int, com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack)
     */
    private static SequenceAnnotation annotate(SequenceViewerManager manager, int index, SequenceAnnotation original) {
        // Intervals are still copied into a new annotation even when none of them moves.
        if(manager.getDisplayMaxLength() <= 0) {
            return original;
        }
        SequenceAnnotation annotation = original.copyWithoutIntervals();
        for(SequenceAnnotationInterval interval : original.getIntervals()) {
            annotation.addInterval(offsetAnnotationInterval(manager, index, interval));
        }
        return annotation;
    }

    /**
     * Offsets an annotation interval by the display max length so that is occurs at a column position and not a nucleotide
     * position
     *
     * @param manager the relevant sequence viewer manager
     * @param index the index of the residue track that the interval is from
     * @param interval the interval to offset
     * @return a new interval with the correct offset, if it is necessary
     * @see #offsetInterval(SequenceViewerManager, int, Interval)
     * @see #annotate(SequenceViewerManager, int, com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation)
     */
    private static SequenceAnnotationInterval offsetAnnotationInterval(SequenceViewerManager manager, int index, SequenceAnnotationInterval interval) {
        // A negative index means there is no residue track to compare against.
        if(manager.getDisplayMaxLength() <= 0 || index < 0) {
            return interval;
        }

        // An interval that ends before the track's start is moved forward one display length. Then
        // one that starts at or past the end is moved back. Both checks can fire, in that order.
        if(interval.getMaximumIndex()-1 < manager.residues.getStart(index))
        {
            interval = interval.offsetBy(manager.getDisplayMaxLength());
        }

        if(interval.getMinimumIndex()-1 >= manager.residues.getEnd(index))
        {
            interval = interval.offsetBy(-manager.getDisplayMaxLength());
        }

        return interval;
    }

    /**
     * Offsets an interval by the display max length so that is occurs at a column position and not a nucleotide
     * position
     *
     * @param manager the relevant sequence viewer manager
     * @param index the index of the residue track that the interval is from
     * @param interval the interval to offset
     * @return a new interval with the correct offset, if it is necessary
     * @see #annotate(SequenceViewerManager, int, com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation)
     */
    private static Interval offsetInterval(SequenceViewerManager manager, int index, Interval interval) {
        if(manager.getDisplayMaxLength() <= 0 || index < 0) {
            return interval;
        }

        // This is the same rule as offsetAnnotationInterval, using the inclusive max and 0-based
        // min of Interval instead of the minus-one adjustment.
        if(interval.getMaxInclusive() < manager.residues.getStart(index))
        {
            interval = interval.offsetBy(manager.getDisplayMaxLength());
        }

        if(interval.getMin() >= manager.residues.getEnd(index))
        {
            interval = interval.offsetBy(-manager.getDisplayMaxLength());
        }

        return interval;
    }

    private Set<Integer> positions() {
        Set<Integer> positions = new LinkedHashSet<Integer>();
        for (Interval i : intervals) {
            // Each Interval is iterated as the positions it contains, so overlapping intervals
            // count a position only once.
            for (Integer position : i) {
                positions.add(position);
            }
        }
        return positions;
    }
}
