/*
 * Reverse complements either every sequence of the viewer or only the selected ones, then mirrors
 * the selection's column ranges to match the flipped coordinates. apply builds a ProgressTask that
 * walks the sequences in order and calls reverseComplementSequence on each chosen one. Afterwards
 * the task rewrites the selection regions using mirrorInterval. For a circular document reversed
 * as a whole, annotations at index -1 are remapped after the task, and apply always finishes with
 * a full refresh.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.components.ProgressTask;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationGroup;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.CoordinateMapper;
import com.nordedex.plugins.sequenceviewer.annotations.ReverseCoordinateMapper;
import com.nordedex.plugins.sequenceviewer.annotations.TrackedAnnotation;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Reverse complements the selected sequences, or all sequences
 */
public class ReverseComplementAll extends EditOperation {
    /**
     * When true, only rows the selection marks as selected are reverse complemented. Otherwise
     * every sequence is.
     */
    private final boolean selectionOnly;

    @Override
    public String toString() {
        return "ReverseComplementAll";
    }

    public ReverseComplementAll(boolean selectionOnly) {
        this.selectionOnly = selectionOnly;
    }

    /**
     * Reverse complement each affected sequence in place and mirror the selection
     */
    @Override
    public EditOperation apply(final SequenceViewer viewer, boolean refresh, boolean undo) {
        // In this case each reversed sequence also has its annotations and column moved. The task
        // then runs directly on the calling thread with an empty progress listener rather than
        // through the task runner.
        final boolean circularSelectionOnly = viewer.isCircular() && selectionOnly;
        viewer.layout.clearCache();
        ProgressTask<Object> task = new ProgressTask<Object>() {
            @Override
            public Object execute(ProgressListener listener) {
                for (int i = 0; i < viewer.getSequenceCount(); i++) {
                    // A true result from setProgress means cancellation was requested. The pending
                    // edit is cancelled and the task returns before the selection is mirrored, so
                    // remaining sequences stay unreversed.
                    if (listener.setProgress(i, viewer.getSequenceCount())) {
                        viewer.edits.cancelEdit();
                        return null;
                    }
                    if (!selectionOnly || viewer.selection.isSelected(i)) {
                        // The start column is read before the sequence is replaced and is then
                        // passed to ColumnMover.
                        int docStart = viewer.layout.getStart(i);
                        // If no document exists at this index, the whole task stops and later
                        // sequences and the selection update are skipped.
                        if (!reverseComplementSequence(i, viewer, false)) return null;
                        if (circularSelectionOnly) {
                            viewer.annotations.moveAnnotations(i, i);
                            ColumnMover.moveColumn(i, docStart, viewer);
                        }
                    }
                }
                List<SelectedRegion> oldRegions = viewer.selection.getRegions();
                List<SelectedRegion> newRegions = new ArrayList<SelectedRegion>();
                for (SelectedRegion region : oldRegions) {
                    Interval columns = region.getColumnRange();
                    Interval sequences = region.getSequenceRange();

                    // A partial column range in a linear document is mirrored separately for each
                    // row within that row's layout length, giving one single-row region per
                    // sequence. A full-width range, or any range in a circular document, is
                    // mirrored once across maxLength and keeps its original row range.
                    if (!columns.equals(new Interval(0, viewer.maxLength)) && !viewer.isCircular()) {
                        for (Integer sequenceIndex : sequences) {
                            Interval newRange = mirrorInterval(columns, viewer.layout.getLength(sequenceIndex), viewer.getSequenceLength(sequenceIndex));
                            newRegions.add(new SelectedRegion(new Interval(sequenceIndex), newRange));
                        }
                    } else {
                        Interval mirrorRange = mirrorInterval(columns, viewer.maxLength, false);
                        newRegions.add(new SelectedRegion(sequences, mirrorRange));
                    }
                }
                viewer.selection.setRegions(newRegions);
                return null;
            }
        };
        if (circularSelectionOnly) {
            task.execute(ProgressListener.EMPTY);
        } else {
            // Other cases run through the viewer's task runner with a progress title, parented to
            // the edits' parent.
            viewer.taskRunner.run("Reverse Complementing", viewer.edits.getParent(), task);
        }
        // The loop above only reaches indexes from 0 upward, so annotations held at index -1 are
        // remapped here, but only when a circular document is reversed in full.
        if(!selectionOnly && viewer.isCircular()) {
            reverseAnnotations(viewer);
        }
        refreshAll(viewer);
        if(viewer.isBatchMode()) viewer.refresh();
        return null;
    }

    /**
     * Maps each annotation at index -1 through a ReverseCoordinateMapper sized to maxLength and
     * replaces the stored list with the mapped results. Any tracks in that annotation group are
     * remapped with the same mapper, and then the change is reported.
     */
    private void reverseAnnotations(SequenceViewer viewer) {
        CoordinateMapper mapper = new ReverseCoordinateMapper(viewer.maxLength);

        List annotationList = new ArrayList();
        for (TrackedAnnotation oldAnnotation : viewer.annotations.getAnnotations(-1, false)) {
            annotationList.add(mapper.map(oldAnnotation).getAnnotation());
        }

        viewer.annotations.clearAnnotations(-1);
        viewer.annotations.setAnnotations(-1, annotationList, false, false);

        AnnotationGroup annotationGroup = viewer.annotations.getAnnotationGroup(-1);

        if(annotationGroup != null) {
            for (AnnotationTrack annotationTrack : annotationGroup.getTracks()) {
                annotationTrack.remap(mapper);
            }
        }
        viewer.edits.annotationChanged(-1);
    }

    /**
     * Notifies edit listeners, repaints the viewer, refreshes annotation tracks and revalidates
     * the viewport.
     */
    private static void refreshAll(SequenceViewer viewer) {
        viewer.edits.notifyChanged();
        viewer.repaint();
        viewer.annotations.refreshTracks();
        viewer.viewport.revalidate();
    }

    /**
     * Returns false without changing anything when the viewer has no document at this index. An
     * ImmutableSequence is reversed by itself and stored back directly. Other documents are
     * reversed through SequenceExtractionUtilities, and their annotations are replaced from the
     * reversed copy, as are their graphs when that copy is a NucleotideGraphSequenceDocument.
     */
    public static boolean reverseComplementSequence(int sequenceDocIndex, SequenceViewer viewer, boolean refreshAll) {
        SequenceDocument document = viewer.getDocument(sequenceDocIndex, true);
        if (document == null) return false;
        // Immutable sequences can be reverse complemented directly
        if (document instanceof ImmutableSequence) {
            document = ((ImmutableSequence) document).reverseComplement();
            viewer.layout.setSequence(sequenceDocIndex, (ImmutableSequence) document);
        } else {
            SequenceDocument reversedDocument = SequenceExtractionUtilities.reverseComplement(document);
            viewer.layout.setSequence(sequenceDocIndex, reversedDocument.getCharSequence());
            viewer.annotations.clearAnnotations(sequenceDocIndex);
            viewer.annotations.setAnnotations(sequenceDocIndex, reversedDocument.getSequenceAnnotations(), false, false);
            if (reversedDocument instanceof NucleotideGraphSequenceDocument) {
                viewer.graphs.setGraph(sequenceDocIndex, (NucleotideGraphSequenceDocument) reversedDocument);
            }
        }
        // In batch mode the sequenceChanged notice is skipped, but sequenceEdited is still
        // recorded for every call.
        if (!viewer.isBatchMode()) {
            viewer.edits.sequenceChanged(sequenceDocIndex);
        }
        viewer.edits.sequenceEdited(sequenceDocIndex);
        // Only the non-immutable path invalidates this index's cache entry.
        if (!(document instanceof ImmutableSequence)) {
            viewer.sequenceCache.invalidate(sequenceDocIndex);
        }

        AnnotationGroup annotationGroup = viewer.annotations.getAnnotationGroup(sequenceDocIndex);
        if(annotationGroup != null) {
            // Track coordinates are mirrored over the length of the reversed document.
            CoordinateMapper mapper = new ReverseCoordinateMapper(document.getSequenceLength());

            for (AnnotationTrack annotationTrack : annotationGroup.getTracks()) {
                annotationTrack.remap(mapper);
            }
        }

        if (viewer.isCircular()) {
            // Reverse the expected direction of a mate pair
            int matedDirection = viewer.mates.getMateExpectedDistance(sequenceDocIndex);
            // Zero means no mate is recorded. Otherwise the mate link is kept and the expected
            // distance is negated, so 500 becomes -500.
            if (matedDirection != 0) {
                viewer.mates = viewer.mates.setMates(sequenceDocIndex, viewer.mates.getMateIndex(sequenceDocIndex), -matedDirection);
            }
        }

        if (refreshAll) refreshAll(viewer);
        return true;
    }

    // Mirrors a column interval within the given length, clipping unless told not to
    private static Interval mirrorInterval(Interval interval, int maxLength, boolean preventClipping) {
        // With getFrom 2 and getToExclusive 5 inside a length of 10, the new bounds are 9-2=7 and
        // 9-5=4.
        Interval mirrorRange = new Interval(maxLength - 1 - interval.getFrom(), maxLength - 1 - interval.getToExclusive());
        if(!preventClipping) {
            // Clipped to the range 0 to maxLength unless preventClipping is true.
            mirrorRange = mirrorRange.clipToRange(0, maxLength);
        }
        return mirrorRange;
    }
}
