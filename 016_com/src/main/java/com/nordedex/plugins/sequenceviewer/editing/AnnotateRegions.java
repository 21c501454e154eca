/*
 * Adds one annotation to every sequence index covered by a list of intervals, as an editing
 * action. The intervals are flattened into a set of sequence indices in first-seen order, so an
 * index covered by several intervals is annotated only once. When the action is restricted to the
 * selection, each sequence gets a copy of the annotation whose intervals are that sequence's
 * selected residues. Otherwise the same annotation object is added to each sequence. Listeners are
 * notified once, after all sequences are done.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AnnotateRegions extends EditingAction {
    SequenceAnnotation annotation;
    private boolean restrictToSelection;
    List<Interval> intervals;

    public AnnotateRegions(SequenceAnnotation annotation, List<Interval> intervals, boolean restrictToSelection) {
        super();
        this.annotation = annotation;
        this.restrictToSelection = restrictToSelection;
        // The list is copied into a new ArrayList, so later changes to the caller's list do not
        // change what this action applies.
        this.intervals = new ArrayList<Interval>(intervals);
    }

    @Override
    public String toString() {
        return "Annotate " + intervals + " annotation=" + annotation;
    }

    @Override
    public EditingAction apply(SequenceViewerManager controller, boolean isInteractive, boolean isUndoRedo) {

        Set<Integer> affectedSequences = new LinkedHashSet<Integer>();

        for (Interval interval : intervals) {
            // Each interval is iterated as sequence indices, and the set collapses overlaps
            // between intervals.
            for (int seqIndex : interval) {
                affectedSequences.add(seqIndex);
            }
        }
        SequenceViewerSelectionState selectionState = controller.selectionModel.copySelectionState();

        for (int seqIndex : affectedSequences) {
            // the annotation we will give to this sequence
            SequenceAnnotation sequenceAnnotation;

            if (restrictToSelection) {
                // The selected residue intervals are read per sequence, so sequences with
                // different selections get differently shaped copies of the annotation.
                List<Interval> selected = selectionState.getSelectedResiduesForSequence(seqIndex);
                sequenceAnnotation = annotation.copyWithoutIntervals();
                for (Interval interval2 : selected) {
                    sequenceAnnotation.addInterval(new SequenceAnnotationInterval(interval2));
                }
            } else {
                sequenceAnnotation = annotation;
            }

            // The final flag is false during undo/redo and true otherwise.
            controller.annotationManager.addAnnotation(seqIndex, sequenceAnnotation, !isUndoRedo);
            controller.editingModel.markPropertyEdited(seqIndex);
        }
        // Fired once after the loop rather than once per sequence.
        controller.annotationManager.fireAnnotationsChanged();
        return null;
    }
}
