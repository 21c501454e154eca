/*
 * Rotates sequence 0 so that the residue at offset becomes the first one. Annotations on that
 * sequence are shifted to match, and any attached chromatogram graph is rotated the same way.
 * Finally, the option to show original residue positions is switched off. The three steps must all
 * use the same offset so that residues, annotations and graph stay in register. A negative offset
 * counts back from the end of the sequence.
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
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRecord2;

import java.util.ArrayList;
import java.util.List;

public class DeleteSiteEdit extends EditingAction {

    /**
     * Position of the residue that becomes the new start; negative values are resolved against the
     * sequence length.
     */
    private final int offset;

    public DeleteSiteEdit(int offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "MoveOffset:" + offset;
    }

    @Override
    public EditingAction apply(SequenceViewerManager controller, boolean foreground, boolean reversing) {
        rotateSequence(controller);
        shiftAnnotations(controller);
        rotateGraph(controller);
        controller.controls.properties.showOriginalResiduePositions.setValue(false);
        return null;
    }

    private void rotateSequence(SequenceViewerManager controller) {
        CharSequence residues = controller.sequenceStore.getSequence(0);
        // For "ABCDEFGHIJ" with offset 3 the result is "DEFGHIJ" + "ABC". With offset -2,
        // realOffset is 8, giving "IJABCDEFGH".
        int realOffset = resolveOffset(residues.length());

        StringBuilder rotatedSequence = new StringBuilder();
        rotatedSequence.append(residues.subSequence(realOffset, residues.length()));
        rotatedSequence.append(residues.subSequence(0, realOffset));
        controller.sequenceStore.setSequence(0, SequenceCharSequence.valueOf(rotatedSequence));

        controller.editingModel.markResidueEdited(0);
    }

    private int resolveOffset(int sequenceLength) {
        // No range check is made, so a resolved value outside 0..length makes subSequence throw.
        int realOffset = offset >= 0 ? offset : sequenceLength + offset;
        return realOffset;
    }

    private void rotateGraph(SequenceViewerManager controller) {
        ExtendedNucleotideGraph graph = controller.sequenceMetadata.getGraph(0);
        if(graph == null) {
            return;
        }
        // The graph is wrapped in a circular sequence of repeated "A" residues of the same length,
        // so the extraction below can run past the end and wrap.
        DefaultNucleotideGraphSequence sequence = createCircularSequence(graph);

        int realOffset = resolveOffset(sequence.getSequenceLength());
        // This 1-based interval spans a full length starting after realOffset. For length 10 and
        // offset 3 it is 4..13, which wraps back through position 3.
        SequenceAnnotationInterval rotatedInterval = new SequenceAnnotationInterval(realOffset+1, sequence.getSequenceLength() + realOffset);
        NucleotideGraphSequenceDocument extractedDoc = (NucleotideGraphSequenceDocument) SequenceExtractionUtilities.extractIntervals(sequence, rotatedInterval);
        controller.sequenceMetadata.setDocument(0, extractedDoc);
    }

    private static DefaultNucleotideGraphSequence createCircularSequence(NucleotideGraph graph1) {
        CharSequence residues = CharSequenceUtilities.repeatedCharSequence("A", graph1.getSequenceLength());
        DefaultNucleotideGraphSequence sequence = new DefaultNucleotideGraphSequence("", "", residues, null, graph1);
        sequence.setCircular(true);
        return sequence;
    }

    private void shiftAnnotations(SequenceViewerManager controller) {
        controller.annotationManager.addAnnotation("extracted region", null, 0);

        // Read after rotateSequence; the rotation keeps the length unchanged.
        int length = controller.sequenceStore.getLength(0);
        // Copied before clearAnnotations so the loop does not read the manager's list after it is
        // cleared.
        ArrayList<AnnotationRecord2> originalAnnotations = new ArrayList<AnnotationRecord2>(controller.annotationManager.getAnnotations(0, false));
        controller.annotationManager.clearAnnotations(0);
        for(AnnotationRecord2 record : originalAnnotations) {
            controller.annotationManager.addAnnotation(0, shiftAnnotation(length, record.getAnnotation()), false);
        }
        controller.annotationManager.commitChanges();
    }

    private SequenceAnnotation shiftAnnotation(int length, SequenceAnnotation annotation) {
        // The copy is modified and re-added, leaving the record's own annotation object untouched.
        annotation = new SequenceAnnotation(annotation);
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        // Iterates over a copy because each step removes and adds on the annotation's interval
        // list.
        for(SequenceAnnotationInterval interval : new ArrayList<SequenceAnnotationInterval>(intervals)) {
            SequenceAnnotationInterval shifted = shiftInterval(length, interval);
            annotation.removeInterval(interval);
            annotation.addInterval(shifted);
        }
        return annotation;
    }

    private SequenceAnnotationInterval shiftInterval(int length, SequenceAnnotationInterval interval) {
        int realOffset = resolveOffset(length);
        // For length 10 and offset 3, interval 5..6 becomes 2..3. Interval 2..4 becomes -1..1, and
        // the loop below lifts it to 9..11, so the maximum may run past length on a wrapped
        // interval.
        SequenceAnnotationInterval shifted = interval.offsetBy(-realOffset);
        while (shifted.getMinimumIndex() > length) {
            shifted = shifted.offsetBy(-length);
        }
        while(shifted.getMinimumIndex() < 1) {
            shifted = shifted.offsetBy(length);
        }
        return shifted;
    }
}
