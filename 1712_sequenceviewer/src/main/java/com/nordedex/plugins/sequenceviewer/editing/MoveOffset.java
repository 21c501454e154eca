/*
 * Rotates sequence 0 so that the residue at offset becomes the first one, where a negative offset
 * counts back from the end, and brings its annotations and nucleotide graph in line. apply runs
 * rotateSequence, shiftAnnotations and shiftGraph in that order, each resolving the offset against
 * its own length, then refreshes the display and tree selection. It returns null.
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

public class MoveOffset extends EditingAction {

    private final int offset;

    public MoveOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "MoveOffset:"+offset;
    }

    @Override
    public EditingAction apply(final SequenceViewerManager manager, boolean setModified, boolean undoing) {
        rotateSequence(manager);
        shiftAnnotations(manager);
        shiftGraph(manager);

        manager.controls.display.refresh();
        manager.treeSelection.refresh();
        return null;
    }

    private void rotateSequence(SequenceViewerManager manager) {
        CharSequence sequence = manager.residues.getResidues(0);
        // Example: length 10, offset 3 turns ABCDEFGHIJ into DEFGHIJABC; offset -3 resolves to 7
        // and gives HIJABCDEFG.
        int offset = resolveOffset(sequence.length());
        StringBuilder sb = new StringBuilder(sequence.subSequence(offset, sequence.length()))
                .append(sequence.subSequence(0, offset));
        manager.residues.setResidues(0, SequenceCharSequence.valueOf(sb));
        manager.editing.markSequenceEditedAt(0);
    }

    /**
     * A negative offset is added to the length, e.g. -2 on length 10 gives 8.
     */
    private int resolveOffset(int sequenceLength) {
        return offset >= 0 ? offset : sequenceLength + offset;
    }

    private void shiftGraph(SequenceViewerManager manager) {
        final ExtendedNucleotideGraph graph = manager.nucleotideGraphs.getGraph(0);

        if(graph == null) {
            return;
        }

        DefaultNucleotideGraphSequence seq = createCircularSequence(graph);

        int offset = resolveOffset(seq.getSequenceLength());
        // The interval is 1-based and inclusive and runs past the end of the circular sequence,
        // e.g. length 10 with offset 3 gives 4..13, which covers every position once starting
        // after the offset.
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(offset+1, seq.getSequenceLength() + offset);

        NucleotideGraphSequenceDocument newGraphDoc = (NucleotideGraphSequenceDocument) SequenceExtractionUtilities.extractIntervals(seq, new SequenceAnnotationInterval[]{interval});

        manager.nucleotideGraphs.setGraph(0, newGraphDoc);
    }

    /**
     * Wraps the graph in a circular DefaultNucleotideGraphSequence of the graph's length, with
     * residues made by repeating one letter, so the extraction utilities can cut across the
     * sequence end.
     */
    private static DefaultNucleotideGraphSequence createCircularSequence(NucleotideGraph graph) {
        CharSequence fakeSequence = CharSequenceUtilities.repeatedCharSequence("A", graph.getSequenceLength());
        DefaultNucleotideGraphSequence seq = new DefaultNucleotideGraphSequence("", "", fakeSequence, null, graph);
        seq.setCircular(true);
        return seq;
    }

    private void shiftAnnotations(SequenceViewerManager manager) {
        // Annotations of type "extracted region" on sequence 0 are removed before the shift and so
        // are not carried over.
        manager.annotations.removeAnnotationsOfType("extracted region", null, 0, false);

        final int sequenceLength = manager.residues.getSequenceLength(0);
        // The annotations are copied into a new list because clearAnnotations runs next and they
        // are then re-added shifted.
        List<SequenceAnnotationWrapper> wrappers = new ArrayList<SequenceAnnotationWrapper>(manager.annotations.getAnnotations(0, false));
        manager.annotations.clearAnnotations(0);
        for(SequenceAnnotationWrapper wrapper : wrappers) {
            manager.annotations.addAnnotation(0, shiftAnnotation(sequenceLength, wrapper.getSequenceAnnotation()), false);
        }

        // Annotations held in tracks are shifted by the same rule, each wrapper cloned with its
        // shifted annotation.
        for(SequenceViewerAnnotationTrack track : manager.annotations.getTracks(0)) {
            track.transformAnnotations(new AnnotationTransform() {
                @Override
                public SequenceAnnotationWrapper transform(SequenceAnnotationWrapper wrapper) {
                    return wrapper.cloneWithAnnotation(shiftAnnotation(sequenceLength, wrapper.getSequenceAnnotation()));
                }
            });
        }

        manager.annotations.fireAnnotationsChanged();
    }

    private SequenceAnnotation shiftAnnotation(int sequenceLength, SequenceAnnotation annotation) {
        SequenceAnnotation newAnnotation = new SequenceAnnotation(annotation);
        List<SequenceAnnotationInterval> intervals = newAnnotation.getIntervals();
        // Iterates over a copy because each pass removes and adds intervals on newAnnotation.
        List<SequenceAnnotationInterval> clone = new ArrayList<SequenceAnnotationInterval>(intervals);
        for(SequenceAnnotationInterval interval : clone) {
            SequenceAnnotationInterval newInterval = shiftInterval(sequenceLength, interval);
            newAnnotation.removeInterval(interval);
            newAnnotation.addInterval(newInterval);
        }
        return newAnnotation;
    }

    private SequenceAnnotationInterval shiftInterval(int sequenceLength, SequenceAnnotationInterval interval) {

        //make sure adjusted index in safe range within sequence
        //note it may be possible to assume that the interval is well-formed and this loop unnecessary
        SequenceAnnotationInterval shifted = interval.offsetBy(-resolveOffset(sequenceLength));
        // Example: length 10, offset 3: interval 5..6 becomes 2..3, while 2..4 becomes -1..1 and
        // the next loop wraps it to 9..11.
        while (sequenceLength>0 && shifted.getMinimumIndex() > sequenceLength) {
            shifted = shifted.offsetBy(-sequenceLength);
        }

        // Both loops require a positive length; with length 0, offsetting by it could never change
        // the minimum and the loop would not end.
        while(sequenceLength > 0 && shifted.getMinimumIndex() < 1) {
            shifted = shifted.offsetBy(sequenceLength);
        }

        return shifted;
    }
}
