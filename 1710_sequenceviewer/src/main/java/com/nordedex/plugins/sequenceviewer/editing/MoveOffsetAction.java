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
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationConverter;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * This is used to rotate circular sequences so that they start at a different position
 */
public class MoveOffsetAction extends EditingAction {

    /**
     * A positive value counts from the start; a negative value counts back from the end.
     */
    private final int offset;

    public MoveOffsetAction(int offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "MoveOffset:"+offset;
    }

    @Override
    public EditingAction apply2(SequenceViewerContext context, boolean setModified, boolean debug) {
        rotateSequence(context);

        shiftAnnotations(context);

        linearizeSequence(context);

        context.layout.viewport.refresh();
        context.display.updateAll();
        return null;
    }

    private void rotateSequence(SequenceViewerContext context) {
        CharSequence sequence = context.sequences.getSequenceText(0);
        // The rotation point must lie in 0..length, because subSequence below throws otherwise.
        // Offset is therefore expected within -length..length.
        int shiftLength = normalizeOffset(sequence.length());

        // The part after the rotation point comes first. For example, "ABCDE" with offset 2
        // becomes "CDE"+"AB" = "CDEAB", and with offset -1 (shift 4) it becomes "EABCD".
        StringBuilder sb = new StringBuilder(sequence.subSequence(shiftLength, sequence.length()));
        sb.append(sequence.subSequence(0, shiftLength));

        context.sequences.setSequence(0, SequenceCharSequence.valueOf(sb));
        context.editing.refreshSequence(0);
    }

    private int normalizeOffset(int sequenceLength) {
        // For example, length 100 with offset -10 gives 90. A non-negative offset is returned
        // unchanged, without any modulo.
        return offset>=0 ? offset : sequenceLength+offset;
    }

    private void linearizeSequence(SequenceViewerContext context) {
        ExtendedNucleotideGraph graph = context.graphs.getGraph(0);
        // Sequences without a graph skip this step, leaving text and annotations rotated.
        if (graph==null)
            return;
        // The graph is wrapped in a circular sequence so that the extraction below can cut it at
        // the new origin.
        DefaultNucleotideGraphSequence in = createCircularSequence(graph);

        int shiftLength = normalizeOffset(in.getSequenceLength());
        // A 1-based range of full length starting after the rotation point. For length 100 and
        // offset 10 it is 11..110, running past the end so that it covers the wrap-around on the
        // circular input.
        SequenceAnnotationInterval range = new SequenceAnnotationInterval(shiftLength+1, in.getSequenceLength()+shiftLength);
        NucleotideGraphSequenceDocument out = (NucleotideGraphSequenceDocument)SequenceExtractionUtilities.extractIntervals(in, new SequenceAnnotationInterval[]{range});
        context.graphs.setDocument(0, out);
    }

    private static DefaultNucleotideGraphSequence createCircularSequence(NucleotideGraph graph) {
        // The sequence consists of repeated "A" characters with the graph's length, and the graph
        // is passed to its constructor.
        CharSequence seq = CharSequenceUtilities.repeatedCharSequence("A", graph.getSequenceLength());
        DefaultNucleotideGraphSequence sequence = new DefaultNucleotideGraphSequence("", "", seq, null, graph);
        sequence.setCircular(true);
        return sequence;
    }

    private void shiftAnnotations(SequenceViewerContext context) {
        context.annotations.addRegion("extracted region", null, 0, false);
        final int length = context.sequences.getSequenceLength(0);
        // Annotations are copied into a new list before clearing, so the loop can re-add them
        // after clearAnnotations empties sequence 0.
        ArrayList<SequenceAnnotationWrapper> annotations = new ArrayList<SequenceAnnotationWrapper>(context.annotations.getAnnotations(0, false));
        context.annotations.clearAnnotations(0);
        for (SequenceAnnotationWrapper a : annotations) {
            context.annotations.addAnnotation(0, shiftAnnotation(length, a.getSequenceAnnotation()), false);
        }
        // Annotations held in tracks are converted separately with the same shift, using the same
        // length captured above.
        for (SequenceViewerAnnotationTrack track : context.annotations.getTracks(0)) {
            track.convertAnnotations(new AnnotationConverter() {
                @Override
                public SequenceAnnotationWrapper convert(SequenceAnnotationWrapper from) {
                    return from.withAnnotation(shiftAnnotation(length, from.getSequenceAnnotation()));
                }
            });
        }
        context.annotations.refreshTracks();
    }

    private SequenceAnnotation shiftAnnotation(int length, SequenceAnnotation a) {
        // The shift is applied to a new SequenceAnnotation built from the given one, and that new
        // object is returned.
        a = new SequenceAnnotation(a);
        List<SequenceAnnotationInterval> intervals = a.getIntervals();

        // Iterates over a snapshot because intervals are removed and added during the loop.
        for (SequenceAnnotationInterval interval : new ArrayList<SequenceAnnotationInterval>(intervals)) {
            SequenceAnnotationInterval newInterval = shiftInterval(length, interval);
            a.removeInterval(interval);
            a.addInterval(newInterval);
        }

        return a;

    }

    private SequenceAnnotationInterval shiftInterval(int length, SequenceAnnotationInterval interval) {
        // First moves back by the rotation amount, then wraps into 1..length. With length 100 and
        // offset 10: 5..20 becomes -5..10, then 95..110, which crosses the origin. 50..60 becomes
        // 40..50.
        interval = interval.offsetBy(-normalizeOffset(length));
        // The length>0 check keeps both loops from running forever on an empty sequence.
        while (length>0 && interval.getMinimumIndex()>length)
            interval = interval.offsetBy(-length);
        while (length>0 && interval.getMinimumIndex()<1) {
            interval = interval.offsetBy(length);
        }
        return interval;

    }
}
