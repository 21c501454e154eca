/*
 * Reverse-complements either every sequence or only the selected ones. apply builds a
 * progress-aware task. For circular sequences with a whole-set run, the task first prepares a
 * shared complementer from all sequences. It then reverse-complements each chosen sequence through
 * reverseComplementSequence and mirrors the selected regions. For whole-set alignment runs, the
 * consensus annotations are also mirrored, and finishEdit refreshes the viewer once at the end.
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
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackList;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTransform;
import com.nordedex.plugins.sequenceviewer.annotations.ReverseTransform;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public class ReverseComplementAction extends EditingAction {

    private final boolean selectedOnly;

    @Override
    public String toString() {
        return "ReverseComplementAll";
    }

    public ReverseComplementAction(boolean selectedOnly) {
        this.selectedOnly = selectedOnly;
    }

    @Override
    public EditingAction apply(final SequenceViewerManager sequenceViewer, boolean advanced, boolean inline) {
        // For selected-only runs in an alignment, the task runs directly with no progress display,
        // and each reversed sequence is moved back to its former start.
        final boolean inlineRun = sequenceViewer.isAlignment() && selectedOnly;
        sequenceViewer.residues.clearCache();
        RunnableWithProgress<Object> action = new RunnableWithProgress<Object>() {
            @Override
            public Object run(ProgressListener progressListener) {
                PublicAlignmentSequenceReverseComplementer reverseComplementer = null;
                // A shared complementer is built only for whole-set runs with a circular length
                // greater than 0. Every sequence is analyzed before any is changed, and the
                // reference sequence is passed when one exists.
                if (!selectedOnly && sequenceViewer.getCircularLength() > 0) {// circular alignments are reverse complemented with a shared complementer
                    try {
                        reverseComplementer = new PublicAlignmentSequenceReverseComplementer(sequenceViewer.getCircularLength(),
                                sequenceViewer.referenceSequence.hasReference() ? sequenceViewer.residues.getSequence(sequenceViewer.referenceSequence.getIndex()) : null);
                        for (int i = 0; i < sequenceViewer.getSequenceCount(); i++) {
                            reverseComplementer.analyzeSourceSequence(sequenceViewer.residues.getSequence(i));
                        }
                    } catch (DocumentOperationException e) {
                        Dialogs.showMessageDialog(e.getMessage());
                        // No sequence has been changed yet when this failure path returns.
                        return null;
                    }
                }
                for(int i = 0; i < sequenceViewer.getSequenceCount(); i++) {
                    // A true result from setProgress cancels the edits and ends the task.
                    if(progressListener.setProgress(i, sequenceViewer.getSequenceCount())) {
                        sequenceViewer.editing.cancelEdits();
                        return null;
                    }
                    if(!selectedOnly || sequenceViewer.selectionManager.isSelected(i)) {
                        int oldStart = sequenceViewer.residues.getStart(i);
                        // False means the sequence document was unavailable; the task stops at
                        // that sequence and the selection is not updated.
                        if(!reverseComplementSequence(i, sequenceViewer, false, reverseComplementer)) {
                            return null;
                        }
                        // Clears the sequence's annotation range, then moves the sequence back to
                        // the start it had before the reversal.
                        if(inlineRun) {
                            sequenceViewer.annotations.clearRange(i, i);
                            MoveSequencesHorizontally.moveSequence(i, oldStart, sequenceViewer);
                        }
                    }
                }

                List<SelectedRegion> oldRegions = sequenceViewer.selectionManager.getSelectedRegions();
                List<SelectedRegion> newRegions = new ArrayList<SelectedRegion>();

                for(SelectedRegion oldRegion : oldRegions) {
                    Interval oldResidueInterval = oldRegion.getResidues();
                    Interval sequenceInterval = oldRegion.getSequences();

                    // Full-width regions, and any region in an alignment, are mirrored across
                    // maxSequenceLength for the whole sequence span. Other regions are split per
                    // sequence and use that sequence's own length and circularity.
                    if(oldResidueInterval.equals(new Interval(0, sequenceViewer.maxSequenceLength)) || sequenceViewer.isAlignment()) {
                        newRegions.add(new SelectedRegion(sequenceInterval, reverseInterval(oldResidueInterval, sequenceViewer.maxSequenceLength, false)));
                    }
                    else {
                        for(int seq : sequenceInterval) {
                            newRegions.add(new SelectedRegion(new Interval(seq), reverseInterval(oldResidueInterval, sequenceViewer.residues.getSequenceLength(seq), sequenceViewer.isCircularSequence(seq))));
                        }
                    }
                }
                // With a circular length greater than 0, the mirrored regions are dropped and the
                // selection ends up empty.
                if(sequenceViewer.getCircularLength() > 0) {
                    //clear the selection so that we don't have selections which no longer make sense.
                    newRegions.clear();
                }
                sequenceViewer.selectionManager.setSelectedRegions(newRegions);
                return null;
            }

        };
        if(inlineRun) {
            action.run(ProgressListener.EMPTY);
        }
        else {
            sequenceViewer.sequenceLoader.runWithProgress("Reverse Complementing", sequenceViewer.editing.asCancelable(), action);
        }
        // Consensus annotations are mirrored only for whole-set runs in an alignment.
        if (!selectedOnly && sequenceViewer.isAlignment()) {
            reverseComplementAnnotations(sequenceViewer);
        }
        finishEdit(sequenceViewer);
        if (sequenceViewer.isAlignmentView()) {
            sequenceViewer.initializeContigOrdering();
        }

        return null;
    }

    // reverses the annotations of the consensus sequence (index -1)
    private void reverseComplementAnnotations(SequenceViewerManager sequenceViewer) {
        // Rebuilds each consensus annotation mirrored over maxSequenceLength, clears the old ones,
        // adds the mirrored ones, transforms the consensus tracks in place, and marks the
        // consensus (-1) as changed.
        AnnotationTransform reverseTransform = new ReverseTransform(sequenceViewer.maxSequenceLength);
        List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotationWrapper wrapper : sequenceViewer.annotations.getWrappers(-1, false)) {
            newAnnotations.add(reverseTransform.applyFilter(wrapper).getSequenceAnnotation());
        }
        sequenceViewer.annotations.clearAnnotations(-1);
        sequenceViewer.annotations.addAnnotations(-1, newAnnotations, false, false);
        AnnotationTrackList consensusTracks = sequenceViewer.annotations.findTrackList(-1);
        if (consensusTracks != null) {
            for (SequenceViewerAnnotationTrack track : consensusTracks.getAllTracks()) {
                track.transform(reverseTransform);
            }
        }
        sequenceViewer.editing.markChanged(-1);
    }

    /**
     * Sends the change notification, refreshes and repaints, then resets the tree selection.
     */
    private static void finishEdit(SequenceViewerManager sequenceViewer) {
        sequenceViewer.editing.notifyChanged();
        sequenceViewer.refreshAll();
        sequenceViewer.annotations.repaint();

        sequenceViewer.treeSelection.reset();
    }

    /**
     * Returns false when the viewer has no document for the index. An ImmutableSequence reversed
     * without a shared complementer uses its own reverseComplement. Otherwise the residues,
     * annotations and any nucleotide graph are taken from the complement document.
     */
    public static boolean reverseComplementSequence(int sequenceIndex, SequenceViewerManager sequenceViewer, boolean triggerEdit, PublicAlignmentSequenceReverseComplementer reverseComplementer) {
        SequenceDocument doc = sequenceViewer.getSequence(sequenceIndex, true);
        if(doc == null) {
            return false;
        }
        // Leading gaps are read before the sequence is replaced. The track mirror uses that old
        // count plus the new length; for example, 3 leading gaps and length 10 give
        // ReverseTransform(13).
        int leadingGaps = sequenceViewer.residues.getSequence(sequenceIndex).getLeadingGapsLength();
        if (reverseComplementer == null && doc instanceof ImmutableSequence) {
            doc = ((ImmutableSequence) doc).reverseComplement();
            sequenceViewer.residues.setSequence(sequenceIndex, ((ImmutableSequence)doc));
        } else {
            SequenceDocument complement = reverseComplementer != null ? reverseComplementer.getNewSequence(doc) : SequenceExtractionUtilities.reverseComplement(doc);
            sequenceViewer.residues.setSequence(sequenceIndex, complement.getCharSequence());
            sequenceViewer.annotations.clearAnnotations(sequenceIndex);
            sequenceViewer.annotations.addAnnotations(sequenceIndex, complement.getSequenceAnnotations(), false, false);

            if (complement instanceof NucleotideGraphSequenceDocument) {
                sequenceViewer.nucleotideGraphs.setGraph(sequenceIndex, (NucleotideGraphSequenceDocument)complement);
            }
        }

        // recordEdit is called only outside the alignment view, while markEdited is always called.
        if(!sequenceViewer.isAlignmentView()) {
            sequenceViewer.editing.recordEdit(sequenceIndex);
        }
        sequenceViewer.editing.markEdited(sequenceIndex);
        // Names are reset only for documents that are not ImmutableSequence.
        if (!(doc instanceof ImmutableSequence)) {
            sequenceViewer.names.resetName(sequenceIndex);
        }
        AnnotationTrackList trackList = sequenceViewer.annotations.findTrackList(sequenceIndex);
        if(trackList != null) {
            int actualSequenceLength = leadingGaps + sequenceViewer.residues.getLength(sequenceIndex); //including leading gaps
            AnnotationTransform reverseTransform = new ReverseTransform(actualSequenceLength);
            for(SequenceViewerAnnotationTrack track : trackList.getAllTracks()) {
                track.transform(reverseTransform);
            }
        }
        // A non-zero mate distance is negated, so 500 becomes -500; zero is left unchanged.
        int mateGap = sequenceViewer.pairedReads.getMateExpectedDistance(sequenceIndex);
        if (mateGap != 0) {
            sequenceViewer.pairedReads = sequenceViewer.pairedReads.setMates(sequenceIndex, sequenceViewer.pairedReads.getMateIndex(sequenceIndex), -mateGap);
        }

        // apply passes false here, then calls finishEdit once after all sequences are done.
        if(triggerEdit) {
            finishEdit(sequenceViewer);
        }
        return true;
    }

    /**
     * Mirrors both ends around length-1. For example, from 2 and toExclusive 5 with length 10 give
     * 7 and 4. A non-circular result is clipped to 0..length, while a circular one is not clipped.
     */
    private static Interval reverseInterval(Interval interval, int maxSequenceLength, boolean isCircular) {
        Interval reverseInterval = new Interval(maxSequenceLength-1-interval.getFrom(), maxSequenceLength-1-interval.getToExclusive());
        return isCircular ? reverseInterval : reverseInterval.clipToRange(0, maxSequenceLength);
    }

}
