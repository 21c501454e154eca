/*
 * Creates annotations from a template annotation and hands them to a TrackAnnotationAdder,
 * sequence by sequence, for adding under the track name given. The stored intervals are read as
 * ranges of sequence indices, and apply visits each index once. For each sequence, the
 * annotation's intervals come either from that sequence's current selection or from the template.
 * A single template interval on a non-circular sequence is first clipped to the sequence's start
 * and end. The result can be split into one annotation per interval, and the adder is finished
 * once after the loop.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import unnamed.TrackAnnotationAdder;

/**
 * Edit operation for creating new annotations.
 */
public class AddAnnotationsToTracks extends EditOperation {
    private SequenceAnnotation annotation;
    private boolean intervalsFromSelection;
    private final boolean splitIntervals;
    /**
     * Ranges of sequence indices to annotate, not residue positions; getSelectedIndices expands
     * them.
     */
    private List<Interval> intervals;
    private String trackName;
    /**
     * Shared by every sequence in one apply call; it is built with the warning text shown when a
     * sequence lacks track support, and finish is called once after the loop.
     */
    private TrackAnnotationAdder trackWarning = new TrackAnnotationAdder(
            "Can't add annotations to tracks",
            "Annotations couldn't be added to tracks since one or more sequences don't support tracks"
    );
    public AddAnnotationsToTracks(SequenceAnnotation annotation, List<Interval> intervals,
                                  boolean intervalsFromSelection, boolean splitIntervals, String trackName) {
        this.annotation = annotation;
        this.intervalsFromSelection = intervalsFromSelection;
        this.splitIntervals = splitIntervals;
        // Copied so later changes to the caller's list do not change which sequences are
        // annotated.
        this.intervals = new ArrayList<Interval>(intervals);
        this.trackName = trackName;
    }

    @Override
    public String toString() {
        return "Annotate " + intervals + " annotation=" + annotation+" on track "+trackName;
    }

    @Override
    public EditOperation apply(SequenceViewer viewer, boolean saveInUndoStack, boolean doAnnotateOnly) {
        Set<Integer> sequenceIndices = getSelectedIndices();
        SequenceViewerSelectionState selectionState = viewer.selection.getState();
        for (int sequenceIndex : sequenceIndices) {
            // Starts from the shared template; every change below works on a copy, so the template
            // stays untouched for the next sequence.
            SequenceAnnotation annotationToAdd = annotation;
            if (intervalsFromSelection) {
                // Each sequence takes its own selected intervals, so the same template can get
                // different positions on different rows.
                List<Interval> intervalsForSequence = selectionState.getSelectedIntervals(sequenceIndex);
                annotationToAdd = annotationToAdd.copyWithoutIntervals();
                for (Interval interval : intervalsForSequence) {
                    annotationToAdd.addInterval(new SequenceAnnotationInterval(interval));
                }
            }
            else {
                List<SequenceAnnotationInterval> annotationIntervals = annotationToAdd.getIntervals();
                // Only a single-interval template on a non-negative, non-circular sequence is
                // clipped; all other cases pass through unchanged.
                if (sequenceIndex >= 0 && annotationIntervals.size() == 1 && !viewer.layout.isCircular(sequenceIndex)) {
                    int annotMinNum = annotationIntervals.get(0).getMinimumIndex();
                    int annotMaxNum = annotationIntervals.get(0).getMaximumIndex();
                    int seqStart = viewer.alignment.getStart(sequenceIndex);
                    int seqEnd = viewer.alignment.getEnd(sequenceIndex);
                    //clip the annotation by the sequence range if necessary
                    if (annotMaxNum - 1 < seqStart || annotMinNum - 1 >= seqEnd) continue;
                    // For example, with seqStart 10, seqEnd 20 and annotation 5..15, this test
                    // fails, and the clipped interval becomes max(5, 11)..min(15, 20) = 11..15,
                    // keeping the original direction.
                    if (seqStart <= annotMinNum - 1 && seqEnd >= annotMaxNum) {
                        //annotation interval is entirely in range
                    } else {
                        annotationToAdd = annotationToAdd.copyWithoutIntervals();
                        annotationToAdd.addInterval(new SequenceAnnotationInterval(
                                Math.max(annotMinNum, seqStart + 1),
                                Math.min(annotMaxNum, seqEnd),
                                annotationIntervals.get(0).getDirection()));
                    }
                }
            }
            List<SequenceAnnotation> annotsToAdd = new ArrayList<SequenceAnnotation>();
            // Splitting applies only when there is more than one interval; otherwise the whole
            // annotation is added as one.
            if (splitIntervals && annotationToAdd.getIntervals().size() > 1) {
                //one annotation per interval
                for (SequenceAnnotationInterval interval : annotationToAdd.getIntervals()) {
                    SequenceAnnotation singleInterv = annotationToAdd.copyWithoutIntervals();
                    singleInterv.addInterval(interval);
                    annotsToAdd.add(singleInterv);
                }
            } else {
                annotsToAdd.add(annotationToAdd);
            }
            
            // The last flag is the inverse of doAnnotateOnly.
            trackWarning.addAnnotations(viewer, sequenceIndex, trackName, annotsToAdd, !doAnnotateOnly);
        }
        trackWarning.finish(viewer, doAnnotateOnly);
        // Listeners are notified once for the whole operation rather than once per sequence.
        viewer.annotations.fireAnnotationsChanged();
        return null;
    }

    private Set<Integer> getSelectedIndices() {
        // A LinkedHashSet keeps first-seen order and drops duplicates, so overlapping ranges still
        // annotate each sequence only once.
        Set<Integer> indices = new LinkedHashSet<Integer>();
        for (Interval interval : intervals) {
            for (Integer selected : interval) {
                indices.add(selected);
            }
        }
        return indices;
    }
}
