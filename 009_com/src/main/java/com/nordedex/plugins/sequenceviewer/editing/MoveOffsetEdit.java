/*
 * Rotates the first row (index 0) so that the residue at the resolved offset becomes its new
 * start. It then shifts every annotation on that row and on its tracks by the same amount,
 * wrapping positions around the row length. It also rotates the row's nucleotide graph to match,
 * when there is one. apply runs these steps in order, then clears the selection, resets the panel
 * and refreshes the annotations helper. A negative offset counts back from the end. apply returns
 * null, so no inverse edit is produced.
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
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationWrapperMapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves the sequence start to a new point.
 */
public class MoveOffsetEdit extends EditOperation {
    private final int offset;

    public MoveOffsetEdit(int offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "MoveOffset:" + offset;
    }

    @Override
    public EditOperation apply(SequenceViewerManager manager, boolean alignmentChanged, boolean skipRepaint) {
        // 1. move sequence
        rotateSequence(manager);

        // 2. move annotations (including tracks)
        offsetAnnotations(manager);

        // 3. linearize graphs
        linearizeGraph(manager);

        manager.selectionManager.selectNothing();
        manager.controls.panel.reset();
        manager.annotationsHelper.refresh();
        return null;
    }

    /// 1. move sequence
    private void rotateSequence(SequenceViewerManager manager) {
        // Only row 0 is rotated; no other row is read or changed here.
        CharSequence seq = manager.residues.getSequence(0);
        int offset = resolveOffset(seq.length());

        // Rotation is the tail from the offset followed by the head. For example, "ABCDE" with
        // offset 2 becomes "CDE" + "AB" = "CDEAB". An offset of 0 or of the full length leaves the
        // row unchanged.
        StringBuilder ng = new StringBuilder(seq.subSequence(offset, seq.length()));
        ng.append(seq.subSequence(0, offset));
        manager.residues.setSequence(0, SequenceCharSequence.valueOf(ng));

        manager.editing.markSequenceEdited(0);
    }

    private int resolveOffset(int len) {
        // A negative offset is added to the length, so with length 10 an offset of -3 resolves to
        // 7. A non-negative offset is returned as it is.
        return (offset >= 0 ? offset : (len + offset));
    }

    // 3. linearize graphs
    private void linearizeGraph(SequenceViewerManager manager) {
        ExtendedNucleotideGraph nucleotideGraph = manager.nucleotideGraphs.getGraph(0);
        if(nucleotideGraph == null) {
            return;//nothing to do
        }
        // The graph is wrapped in a circular placeholder sequence so that one interval can be
        // extracted across the origin.
        DefaultNucleotideGraphSequence cir = createCircularSequence(nucleotideGraph);
        int newStart = resolveOffset(cir.getSequenceLength());
        // The interval is 1-based and inclusive. With length 10 and a resolved offset of 3 it is
        // 4..13, which runs past the end and so spans the origin of the circular placeholder.
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(newStart+1, cir.getSequenceLength()+newStart);
        NucleotideGraphSequenceDocument distances = (NucleotideGraphSequenceDocument)SequenceExtractionUtilities.extractIntervals(cir, new SequenceAnnotationInterval[] { interval });

        manager.nucleotideGraphs.setGraph(0,  distances);
    }

    private static DefaultNucleotideGraphSequence createCircularSequence(NucleotideGraph ng) {
        // The residues are only repeated "A" characters of the graph's length; the graph data
        // itself comes from ng.
        CharSequence ns = CharSequenceUtilities.repeatedCharSequence("A", ng.getSequenceLength());
        DefaultNucleotideGraphSequence cir = new DefaultNucleotideGraphSequence("", "", ns, null, ng);
        cir.setCircular(true);
        return cir;
    }


    private void offsetAnnotations(final SequenceViewerManager manager) {

        // Annotations matched by "extracted region" are removed from row 0 before any shifting, so
        // they are not carried into the rotated row.
        manager.annotationsManager.removeAnnotations("extracted region", null, 0, false);

        // g is row 0's residue count. The rotation does not change the length, so it is the same
        // length the sequence had before.
        final int g = manager.residues.getResidueCount(0);

        // sequence level
        ArrayList<SequenceAnnotationWrapper> anns = new ArrayList<SequenceAnnotationWrapper>(
            manager.annotationsManager.getAnnotationsFor(0, false));

        manager.annotationsManager.removeAnnotationsOn(0);
        for (SequenceAnnotationWrapper ann : anns) {
            manager.annotationsManager.addAnnotation(0, offsetAnnotation(g, ann.getSequenceAnnotation()), false);
        }

        for (SequenceViewerAnnotationTrack st : manager.annotationsManager.getTracks(0)) {
            // Track annotations are remapped in place: each wrapper is replaced by its rewrap
            // around the shifted annotation.
            st.mapAnnotations(new AnnotationWrapperMapper() {
                @Override
                public SequenceAnnotationWrapper map(SequenceAnnotationWrapper t) {
                    return t.rewrap(offsetAnnotation(g, t.getSequenceAnnotation()));
                }
            });
        }
        manager.annotationsManager.refreshLayout();
    }

    private SequenceAnnotation offsetAnnotation(int g, SequenceAnnotation p) {
        // Works on a copy, so the original annotation object is not changed. The interval list is
        // snapshotted because the loop removes and adds intervals on dup.
        SequenceAnnotation dup = new SequenceAnnotation(p);

        List<SequenceAnnotationInterval> intervals = dup.getIntervals();
        for (SequenceAnnotationInterval ai : new ArrayList<SequenceAnnotationInterval>(intervals)) {
            SequenceAnnotationInterval ai2 = offsetInterval(g, ai);
            dup.removeInterval(ai);
            dup.addInterval(ai2);
        }

        return dup;
    }

    private SequenceAnnotationInterval offsetInterval(int g, SequenceAnnotationInterval ai) {
        // Shifts left by the resolved offset, then wraps the start into 1..g. For example, with g
        // = 10 and offset 3, interval 5..6 becomes 2..3, and 2..4 becomes -1..1 and then 9..11,
        // whose end passes g because it spans the origin. The g > 0 checks keep an empty row from
        // looping forever.
        ai = ai.offsetBy(-resolveOffset(g));
        while (g > 0 && ai.getMinimumIndex() > g) {
            ai = ai.offsetBy(-g);
        }
        while (g > 0 && ai.getMinimumIndex() < 1) {
            ai = ai.offsetBy(g);
        }
        return ai;
    }
}
