/*
 * Rotates the first sequence of the viewer so that it starts at a new position, then moves its
 * annotations, annotation tracks and chromatogram graph to match. apply runs rotateSequence,
 * shiftAnnotations and rotateGraph in that order, and then clears the selection. All three steps
 * use resolveOffset against their own length, so the same offset gives the same rotation for
 * residues, intervals and graph. The operation only touches sequence index 0.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTransform;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

import java.util.ArrayList;
import java.util.List;

public class MoveOffset extends EditOperation {

    /**
     * Number of residues to rotate by. A negative value counts back from the end, as resolveOffset
     * explains.
     */
    private final int offset;

    public MoveOffset(int offset) {
        this.offset = offset;
    }


    @Override
    public String toString() {
        return "MoveOffset:"+offset;
    }

    @Override
    public EditOperation apply(final SequenceViewerManager viewer, boolean secondary, boolean delaySideEffects) {

        // Rotation keeps the length the same, so shiftAnnotations reads the same length after this
        // step as before it.
        rotateSequence(viewer);
        shiftAnnotations(viewer);
        rotateGraph(viewer);

        viewer.selection.clear();
        viewer.panels.overview.refresh();
        viewer.optionsPanel.refresh();
        // A null return means this edit supplies no inverse operation.
        return null;
    }

    private void rotateSequence(final SequenceViewerManager viewer) {
        CharSequence sequence = viewer.sequences.getCharSequence(0);
        int offset = resolveOffset(sequence.length());

        // With length 10 and offset 3, the new sequence is residues 3..9 followed by residues
        // 0..2. The resolved offset must lie between 0 and the length, or subSequence throws
        // IndexOutOfBoundsException.
        StringBuilder newSequence = new StringBuilder(
                sequence.subSequence(offset, sequence.length())).append(
                sequence.subSequence(0, offset));

        viewer.sequences.setCharSequence(0, SequenceCharSequence.valueOf(newSequence));
        viewer.changeNotifier.sequenceChanged(0);
    }

    // A negative offset counts back from the end of the sequence
    private int resolveOffset(int length) {
        // With length 10 and offset -3, this returns 7. That rotates the same way as an offset of
        // 7.
        return offset >= 0 ? offset : length + offset;
    }

    private void rotateGraph(SequenceViewerManager viewer) {
        ExtendedNucleotideGraph graph = viewer.graphs.getGraph(0);
        if (graph == null) {
            return;
        }

        DefaultNucleotideGraphSequence circularSequence = createCircularSequence(graph);
        int offset = resolveOffset(circularSequence.getSequenceLength());
        // The interval is 1-based and covers exactly one sequence length, starting at the new
        // first base. For length 10 and offset 3 it is 4..13, which runs past the end. The source
        // was marked circular before extraction for that reason.
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(1 + offset, offset + circularSequence.getSequenceLength());
        NucleotideGraphSequenceDocument newGraphSequence = (NucleotideGraphSequenceDocument)SequenceExtractionUtilities.extractIntervals(circularSequence, new SequenceAnnotationInterval[]{interval});
        viewer.graphs.setGraph(0, newGraphSequence);
    }

    private static DefaultNucleotideGraphSequence createCircularSequence(NucleotideGraph graph) {
        // Every residue is "A" because only the attached graph is wanted from the extraction.
        CharSequence sequence = CharSequenceUtilities.repeatedCharSequence("A", graph.getSequenceLength());
        DefaultNucleotideGraphSequence graphSequence = new DefaultNucleotideGraphSequence("", "", sequence, null, graph);
        graphSequence.setCircular(true);
        return graphSequence;
    }

    private void shiftAnnotations(SequenceViewerManager viewer) {
        // "extracted region" annotations are dropped rather than shifted.
        viewer.annotationModel.removeAnnotationsOfType("extracted region", null, 0, false);

        final int sequenceLength = viewer.sequences.getLength(0);

        // The wrappers are copied into a new list before clearAnnotations, so the loop does not
        // depend on the model's contents after they have been cleared.
        List<SequenceAnnotationWrapper> annotations = new ArrayList<SequenceAnnotationWrapper>(viewer.annotationModel.getAnnotationWrappers(
                0, false));
        viewer.annotationModel.clearAnnotations(0);

        for (SequenceAnnotationWrapper wrapper : annotations) {
            SequenceAnnotation ann = shiftAnnotation(sequenceLength, wrapper.getSequenceAnnotation());
            viewer.annotationModel.addAnnotation(0, ann, false);
        }

        // Track annotations are moved with the same shift as the sequence's own annotations,
        // through a wrapper mapping.
        for (SequenceViewerAnnotationTrack track : viewer.annotationModel.getTracks(0)) {
            track.applyWrapperMapping(new AnnotationTransform() {
                @Override
                public SequenceAnnotationWrapper transform(SequenceAnnotationWrapper wrapper) {
                    return wrapper.withAnnotation(shiftAnnotation(sequenceLength, wrapper.getSequenceAnnotation()));
                }
            });
        }

        // Listeners are told about the change once, after every annotation and track has been
        // updated.
        viewer.annotationModel.fireChanged();
    }

    private SequenceAnnotation shiftAnnotation(int sequenceLength, SequenceAnnotation ann) {
        // The change is made on a copy, and the wrapper's annotation is not changed in place.
        SequenceAnnotation annotation = new SequenceAnnotation(ann);
        List<SequenceAnnotationInterval>intervals = annotation.getIntervals();
        // The loop runs over a snapshot of the intervals because removeInterval and addInterval
        // change the annotation's live list.
        for (SequenceAnnotationInterval interval : new ArrayList<SequenceAnnotationInterval>(intervals)) {
            SequenceAnnotationInterval updatedInterval = shiftInterval(sequenceLength, interval);
            annotation.removeInterval(interval);
            annotation.addInterval(updatedInterval);
        }
        return annotation;
    }

    // Shifts the interval back by the offset and wraps it into the range 1..sequenceLength
    private SequenceAnnotationInterval shiftInterval(int sequenceLength, SequenceAnnotationInterval orig) {
        SequenceAnnotationInterval interval = orig.offsetBy(-resolveOffset(sequenceLength));
        // Wrapping checks only the minimum index, so a moved interval can still run past
        // sequenceLength. The sequenceLength > 0 guard keeps these loops from running forever on
        // an empty sequence. For length 10 and offset 3, the interval 2..5 becomes -1..2 and then
        // 9..12.
        while(sequenceLength > 0 && interval.getMinimumIndex() > sequenceLength){
            interval = interval.offsetBy(-sequenceLength);
        }

        while(sequenceLength > 0 && interval.getMinimumIndex() < 1){
            interval = interval.offsetBy(sequenceLength);
        }
        return interval;
    }

}
