/*
 * Rotates sequence 0 so that the residue at the resolved offset becomes the first, then moves
 * every annotation and any nucleotide graph by the same amount. apply2 runs the sequence,
 * annotation and graph steps in turn, then clears the selection and refreshes the overview and
 * annotation settings. resolveOffset is shared by all three steps, so a negative offset counts
 * back from the end of the sequence in each. Annotation intervals are wrapped back into range
 * rather than clipped.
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
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationMapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

import java.util.ArrayList;
import java.util.List;

public class MoveOffset extends EditAction {

    /**
     * Signed rotation amount. It must lie between minus the sequence length and the length, or the
     * subSequence calls in rotateSequence throw.
     */
    private final int offset;

    public MoveOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "MoveOffset:" + offset;
    }

    @Override
    public EditAction apply2(SequenceViewerContext c, boolean setModified, boolean isUndoing) {
        rotateSequence(c);
        shiftAnnotations(c);
        rotateGraph(c);
        // After rotation the old selection coordinates no longer cover the same residues, so the
        // selection is dropped.
        c.selection.clear();
        c.viewComponents.overview.update();
        c.annotationSettings.refresh();
        return null;
    }

    private void rotateSequence(final SequenceViewerContext c) {
        CharSequence sequence = c.sequences.getCharSequence(0);
        int resolvedOffset = resolveOffset(sequence.length());
        // For ABCDEFGHIJ with resolved offset 3 this builds DEFGHIJABC: the tail from index 3,
        // followed by the first three characters.
        StringBuilder builder = new StringBuilder(sequence.subSequence(resolvedOffset, sequence.length())).append(sequence.subSequence(0, resolvedOffset));
        c.sequences.setSequence(0, SequenceCharSequence.valueOf(builder));
        c.editing.sequenceEdited(0);
    }

    private int resolveOffset(int sequenceLength) {
        // For length 10, offset -3 resolves to 7 and offset 3 stays 3. An offset of 0 or of the
        // full length leaves the sequence unchanged.
        return offset >= 0 ? offset : sequenceLength + offset;
    }

    private void rotateGraph(SequenceViewerContext context) {
        ExtendedNucleotideGraph oldGraph = context.graphs.getGraph(0);
        if(oldGraph == null) {
            return;
        }
        // The graph is wrapped in a circular placeholder sequence so it can be rotated by extracting an interval
        DefaultNucleotideGraphSequence annotatedSequence = createCircularSequence(oldGraph);
        int resolvedOffset = resolveOffset(annotatedSequence.getSequenceLength());
        // The 1-based interval runs past the end of the circular sequence. For length 10 and
        // resolved offset 3 it is 4..13, which continues from 10 back to 1..3, matching the
        // rotated residues.
        SequenceAnnotationInterval offsetInterval = new SequenceAnnotationInterval(resolvedOffset + 1, annotatedSequence.getSequenceLength() + resolvedOffset);
        NucleotideGraphSequenceDocument doc = (NucleotideGraphSequenceDocument) SequenceExtractionUtilities.extractIntervals(annotatedSequence, new SequenceAnnotationInterval[]{offsetInterval});
        context.graphs.setGraph(0, doc);
    }

    private static DefaultNucleotideGraphSequence createCircularSequence(NucleotideGraph graph) {
        CharSequence fakeSequence = CharSequenceUtilities.repeatedCharSequence("A", graph.getSequenceLength());
        DefaultNucleotideGraphSequence annotatedSequence = new DefaultNucleotideGraphSequence("", "", fakeSequence, null, graph);
        annotatedSequence.setCircular(true);
        return annotatedSequence;
    }

    private void shiftAnnotations(SequenceViewerContext c) {
        // Annotations of type extracted region are deleted instead of being shifted with the rest.
        c.annotationModel.removeAnnotationType("extracted region", null, 0, false);

        final int length = c.sequences.getLength(0);
        // The list is copied before removeAllAnnotations, so the loop does not depend on the
        // model's list after the model is emptied.
        List<SequenceAnnotationWrapper> annotationWrappers =  new ArrayList<SequenceAnnotationWrapper>(c.annotationModel.getAnnotations(0, false));
        c.annotationModel.removeAllAnnotations(0);

        for(SequenceAnnotationWrapper wrapper : annotationWrappers) {
            c.annotationModel.addAnnotation(0, shiftAnnotation(length, wrapper.getSequenceAnnotation()), false);
        }
        // Annotations held in tracks are shifted separately through each track's mapper, using the
        // same length captured above.
        for(SequenceViewerAnnotationTrack track : c.annotationModel.getTracks(0)) {
            track.mapAnnotations(new AnnotationMapper() {
                @Override
                public SequenceAnnotationWrapper map(SequenceAnnotationWrapper wrapper) {
                    return wrapper.withAnnotation(shiftAnnotation(length, wrapper.getSequenceAnnotation()));
                }
            });
        }
        // Listeners are notified once, after both the plain annotations and the track annotations
        // have moved.
        c.annotationModel.fireAnnotationsChanged();
    }

    private SequenceAnnotation shiftAnnotation(int length, SequenceAnnotation sequenceAnnotation) {
        SequenceAnnotation newAnnotation = new SequenceAnnotation(sequenceAnnotation);
        List<SequenceAnnotationInterval> intervals = newAnnotation.getIntervals();
        // Walks a copy, because the loop removes and adds intervals on the same annotation while
        // going through them.
        for(SequenceAnnotationInterval interval : new ArrayList<SequenceAnnotationInterval>(intervals)) {
            SequenceAnnotationInterval newInterval = shiftInterval(length, interval);
            newAnnotation.removeInterval(interval);
            newAnnotation.addInterval(newInterval);
        }
        return newAnnotation;
    }

    // Shifts the interval and wraps it back into the range 1..length
    private SequenceAnnotationInterval shiftInterval(int length, SequenceAnnotationInterval interval) {
        // Example with length 10 and resolved offset 3: interval 2..5 becomes -1..2, and since its
        // minimum is below 1, 10 is added, giving 9..12, which runs past the end. Interval 6..8
        // simply becomes 3..5. Only the minimum is wrapped. The length > 0 checks keep the loops
        // from spinning on an empty sequence.
        SequenceAnnotationInterval newInterval = interval.offsetBy(-resolveOffset(length));
        while(length > 0 && newInterval.getMinimumIndex() > length) {
            newInterval = newInterval.offsetBy(-length);
        }
        while(length > 0 && newInterval.getMinimumIndex() < 1) {
            newInterval = newInterval.offsetBy(length);
        }
        return newInterval;
    }
}
