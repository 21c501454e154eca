/*
 * Reverse complements either every row or only the selected rows of the viewer, then mirrors the
 * selection and, for a whole run in insert mode, the annotations held at row index -1. apply2
 * opens a store edit and builds one progress task. The task can first prime an alignment-wide
 * complementer, then calls reverseComplementSequence for each row and rebuilds the selected
 * regions with reverseInterval. The task runs inline or through the background runner.
 * reverseComplementSequence swaps a row's residues, annotations, graph, track annotations and mate
 * distance.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.PublicAlignmentSequenceReverseComplementer;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationMapper;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationShifter;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackSet;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public class ReverseComplementAllAction extends EditAction {
    @Override
    public String toString() {
        return "ReverseComplementAll";
    }

    private final boolean selectedOnly;

    public ReverseComplementAllAction(boolean selectedOnly) {
        this.selectedOnly = selectedOnly;
    }

    @Override
    public EditAction apply2(final SequenceViewerManager context, boolean dirtyButUnchanged, boolean inUndo) {
        // Insert mode with a selection-only run executes the task directly on the calling thread
        // with an empty progress listener. It also moves each changed read back to the start
        // offset recorded for it.
        boolean runNow = context.isInsertMode() && selectedOnly;
        context.sequenceStore.beginEdit();

        RunnableWithProgress<?> progress = new RunnableWithProgress<Object>() {
            @Override
            public Object run(final ProgressListener progressOperation) {
                PublicAlignmentSequenceReverseComplementer reverseComplementer = null;
                // The shared complementer is built only for whole runs on a document with an
                // alignment length above zero, and it gets the reference row when one exists.
                // Otherwise it stays null and each row falls back to a per-sequence reverse
                // complement.
                if(!selectedOnly && context.getAlignmentLength() > 0) {
                    try {
                        reverseComplementer = new PublicAlignmentSequenceReverseComplementer(
                                context.getAlignmentLength(),
                                context.reference.hasReference() ?
                                        context.sequenceStore.getSequence(context.reference.getReferenceIndex()) : null);
                        // Every row is fed to analyzeSourceSequence before the loop below changes
                        // any row, so the analysis sees only the original sequences.
                        for(int i=0; i<context.getSequenceCount(); i++) {
                            ImmutableSequence sequence = context.sequenceStore.getSequence(i);
                            reverseComplementer.analyzeSourceSequence(sequence);
                        }
                    }
                    catch(DocumentOperationException e) {
                        Dialogs.showMessageDialog(e.getMessage());
                        return null;
                    }

                }

                for (int i = 0; i < context.getSequenceCount(); i++) {
                    // A true result from setProgress is taken as a cancel: the editor is aborted
                    // and the remaining rows are left untouched. For example, with 5 rows and a
                    // cancel seen at i=3, rows 0 to 2 have already been processed.
                    if(progressOperation.setProgress(i, context.getSequenceCount())) {
                        context.editor.abort();
                        return null;
                    }
                    if (!selectedOnly || context.rowSet.isRowSelected(i)) {
                        // The start offset is read before the row is changed, so that in the
                        // direct-run case the read can be moved back to it.
                        int trailingGaps = context.sequenceStore.getStartOffset(i);
                        // A false result, meaning the row has no document, ends the whole task
                        // before the selection is rebuilt.
                        if (!reverseComplementSequence(i, context, false, reverseComplementer)) {
                            return null;
                        }
                        if (runNow) {
                            context.annotations.invalidateRow(i, i);
                            MoveSequencesHorizontally.moveReadTo(i, trailingGaps, context);
                        }
                    }
                }

                List<SelectedRegion> regions = context.rowSet.getSelectedRegions();
                List<SelectedRegion> newRegions = new ArrayList<SelectedRegion>();
                for (SelectedRegion region : regions) {
                    Interval coords = region.getResidues();
                    Interval rows = region.getSequences();
                    // Full-width regions, and every region in insert mode, are mirrored across the
                    // column count and keep all their rows in one region.
                    if (coords.equals(new Interval(0, context.columnCount)) || context.isInsertMode()) { // flip across the full width
                        newRegions.add(new SelectedRegion(rows, reverseInterval(coords, context.columnCount, false)));
                        continue;
                    }

                    // Other regions are split into one region per row, each mirrored within that
                    // row's own length and wrapped when the row is circular.
                    for (Integer row : rows) {
                        newRegions.add(new SelectedRegion(new Interval(row), reverseInterval(coords, context.sequenceStore.getLength(row), context.isCircular(row))));
                    }

                }
                if(context.getAlignmentLength() > 0) {
                    // alignments are left without a selection
                    newRegions.clear();
                }
                context.rowSet.setSelectedRegions(newRegions);

                return null;
            }
        };

        if(runNow) {
            progress.run(ProgressListener.EMPTY);
        }
        else {
            context.background.runWithProgress("Reverse Complementing", context.editor.getCancelable(), progress);
        }

        // Row -1 annotations are mirrored only for whole runs in insert mode; selection-only runs
        // leave them in place.
        if(!selectedOnly && context.isInsertMode()) {
            reverseComplementAnnotations(context);
        }

        refreshAfterEdit(context);
        if(context.isDirty()) {
            context.flushPending();
        }
        return null;
    }

    private void reverseComplementAnnotations(SequenceViewerManager context) {
        // One AnnotationShifter sized to the column count maps both the row -1 annotations and
        // every row -1 track, so both get the same mapping.
        AnnotationMapper mapper = new AnnotationShifter(context.columnCount);
        List<SequenceAnnotation> rowAnnotations = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotationWrapper sequenceAnnotationWrapper : context.annotations.getWrappers(-1, false)) {
            rowAnnotations.add(mapper.map(sequenceAnnotationWrapper).getSequenceAnnotation());
        }

        context.annotations.removeRow(-1);
        context.annotations.setRowAnnotations(-1, rowAnnotations, false, false);

        AnnotationTrackSet trackSet = context.annotations.getTrackSet(-1);
        if(trackSet != null) {
            for(SequenceViewerAnnotationTrack track : trackSet.getTracks()) {
                track.mapAnnotations(mapper);
            }
        }

        context.editor.recordAnnotationChange(-1);
    }

    /**
     * Refreshes the editor, display, annotations and views in that order. It is used after a whole
     * run, and after a single row when refresh is requested.
     */
    private static void refreshAfterEdit(SequenceViewerManager context) {
        context.editor.refresh();
        context.refreshDisplay();
        context.annotations.refresh();
        context.views.invalidate();
    }

    /** Reverse complements a single row */
    public static boolean reverseComplementSequence(int i, SequenceViewerManager context, boolean refresh, PublicAlignmentSequenceReverseComplementer reverseComplementer) {
        // Returns false without changing anything when the context has no document for row i, and
        // the loop in apply2 treats that as a stop.
        SequenceDocument sequence = context.getDocument(i, true);
        if (sequence == null) {
            return false;
        }
        // Leading gaps are read from the stored sequence before it is replaced, because the track
        // shift below needs the value from before the change.
        int leadingGaps = context.sequenceStore.getSequence(i).getLeadingGapsLength();
        // Immutable rows without a shared complementer are reversed as a whole object and put back
        // into the store; row annotations are not reset in this branch.
        if (reverseComplementer == null && sequence instanceof ImmutableSequence) {
            sequence = ((ImmutableSequence) sequence).reverseComplement();
            context.sequenceStore.setSequence(i, (ImmutableSequence) sequence);
        }
        else {
            // Otherwise the residues, the row annotations and, for nucleotide graph documents, the
            // graph are taken from the complemented copy. The copy comes from the shared
            // complementer when one was built.
            SequenceDocument complemented = reverseComplementer != null ?
                    reverseComplementer.getNewSequence(sequence) : SequenceExtractionUtilities.reverseComplement(sequence);
            context.sequenceStore.setCharSequence(i, complemented.getCharSequence());
            context.annotations.removeRow(i);
            context.annotations.setRowAnnotations(i, complemented.getSequenceAnnotations(), false, false);
            if (complemented instanceof NucleotideGraphSequenceDocument) {
                context.graphs.setGraph(i, (NucleotideGraphSequenceDocument) complemented);
            }
        }
        // The sequence change is recorded only while the context is not dirty, but the row change
        // is recorded on every call.
        if (!context.isDirty()) {
            context.editor.recordSequenceChange(i);
        }
        context.editor.recordRowChange(i);

        // Invalidate if dynamic
        if(!(sequence instanceof ImmutableSequence)) {
            context.trackCache.invalidate(i);
        }
        AnnotationTrackSet otherTracks = context.annotations.getTrackSet(i);
        if(otherTracks != null) {
            // Other track annotations are shifted by the leading gaps plus the row offset; for
            // example, 3 leading gaps and an offset of 10 give a shift of 13.
            int offset = leadingGaps + context.sequenceStore.getOffset(i);
            AnnotationMapper mapper = new AnnotationShifter(offset);
            for(SequenceViewerAnnotationTrack track : otherTracks.getTracks()) {
                track.mapAnnotations(mapper);
            }
        }

        // A mate distance of zero means no mate is recorded, and the mates are then left alone.
        // Any other value is negated, so 350 becomes -350, and the mate index is kept.
        int expectedMateSize = context.mates.getMateExpectedDistance(i);
        if(expectedMateSize != 0) {
            context.mates = context.mates.setMates(i, context.mates.getMateIndex(i), -expectedMateSize);
        }

        if (refresh) {
            refreshAfterEdit(context);
        }
        return true;
    }

    /**
     * Flips an interval within a sequence of the given length; if <code>wrapAround</code>, negative positions
     * are shifted by the sequence length, otherwise the result is clipped to the sequence.
     */
    private static Interval reverseInterval(Interval interval, int sequenceLength,
                                            boolean wrapAround)
    {
        if (sequenceLength < 1) {
            sequenceLength = 1;
        }
        // Each end is mirrored as length minus 1 minus position; for example, length 10 with from
        // 2 and toExclusive 5 gives the ends 7 and 4.
        Interval newInterval = new Interval(sequenceLength - 1 - interval.getFrom(),
                sequenceLength - 1 - interval.getToExclusive());
        if (wrapAround) {
            // Circular rows add the length until the minimum is no longer negative, so a minimum
            // of -3 in a length-10 row becomes 7. Linear rows are clipped to the range 0 through
            // the length.
            while (newInterval.getMin() < 0) {
                newInterval = newInterval.offsetBy(sequenceLength);
            }
        } else {
            newInterval = newInterval.clipToRange(0, sequenceLength);
        }
        return newInterval;
    }
}
