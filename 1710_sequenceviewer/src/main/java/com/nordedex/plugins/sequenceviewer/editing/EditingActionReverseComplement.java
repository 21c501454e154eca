/*
 * Reverse complements sequences in the viewer, either all of them or only the selected ones, and
 * keeps their annotations, tracks, mate distances and selection in line with the flipped
 * coordinates. apply2 saves sequence state, then runs a task that flips each chosen sequence
 * through reverseComplementSequence and mirrors the selected regions. Afterwards it flips
 * alignment-level annotations when everything was reversed and refreshes the view once.
 * reverseComplementSequence can also be called on its own, with refresh set, for a single
 * sequence.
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
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationConverter;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackSet;
import com.nordedex.plugins.sequenceviewer.annotations.LeadingGapAnnotationConverter;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public class EditingActionReverseComplement extends EditingAction {
    private final boolean selectedOnly;

    @Override
    public String toString() {
        return "ReverseComplementAll";
    }

    public EditingActionReverseComplement(boolean selectedOnly) {
        this.selectedOnly = selectedOnly;
    }

    @Override
    public EditingAction apply2(final SequenceViewerContext context, boolean selectEditedResidues, boolean addToBottom) {

        // In an alignment, reversing only the selected rows also passes each reversed row with its
        // old row index to MoveSequencesHorizontallyAction.moveSequence, and this path runs on the
        // current thread rather than through the progress runner.
        boolean isForMove = context.isAlignment() && this.selectedOnly;

        // Saved before the task starts, so it holds the sequences as they were before any is
        // reversed.
        context.sequenceData.saveState();

        RunnableWithProgress<Object> task = new RunnableWithProgress<Object>() {
            @Override
            public Object run(ProgressListener progressListener) {

                PublicAlignmentSequenceReverseComplementer complementer = null;

                // A PublicAlignmentSequenceReverseComplementer is built only when reversing
                // everything in a document with reference sequences; it first analyzes every
                // sequence and then produces each new sequence. Otherwise complementer stays null
                // and each sequence is flipped on its own.
                if(!selectedOnly && context.getReferenceCount() > 0) {
                    try {
                        complementer = new PublicAlignmentSequenceReverseComplementer(
                                context.getReferenceCount(),
                                context.referenceSequence.isSet() ? context.sequenceData.getSequence(context.referenceSequence.getIndex()) : null);

                        for(int i = 0; i < context.getSequenceCount(); i++) {
                            complementer.analyzeSourceSequence(context.sequenceData.getSequence(i));
                        }
                    } catch (DocumentOperationException doe) {
                        // A failure while preparing shows the message and ends the task before any
                        // sequence is changed.
                        Dialogs.showMessageDialog(doe.getMessage());
                        return null;
                    }
                }
                
                for (int i = 0; i < context.getSequenceCount(); i++) {
                    // setProgress reports true when the user cancels; the pending edit is then
                    // cancelled and the remaining sequences are left as they are.
                    if (progressListener.setProgress(i, context.getSequenceCount())) {
                        context.editor.cancelEdit();
                        return null;
                    }
                    if (!selectedOnly || context.selection.isSequenceSelected(i)) {
                        int oldRow = context.sequenceData.getRowIndex(i);

                        // refresh is false here so the view is refreshed once after all sequences,
                        // in apply2; a false return, meaning no sequence document was found, ends
                        // the task.
                        if(!reverseComplementSequence(i, context, false, complementer)) {
                            return null;
                        }

                        if(isForMove) {
                            context.annotationCollection.moveAnnotations(i, i);

                            MoveSequencesHorizontallyAction.moveSequence(i, oldRow, context);
                        }
                    }
                }

                List<SelectedRegion> regions = context.selection.getSelectedRegions();
                List<SelectedRegion> reset = new ArrayList<SelectedRegion>();
                for(SelectedRegion region : regions) {
                    Interval residues = region.getResidueInterval();
                    Interval sequences = region.getSequenceInterval();

                    // Outside alignments, a region that does not cover the full length is mirrored
                    // per sequence against that sequence's own gapped length; full-length regions,
                    // and every region in an alignment, are mirrored as one block against
                    // alignmentLength.
                    if(!residues.equals(new Interval(0, context.alignmentLength)) && !context.isAlignment()) {
                        for(Integer i : sequences) {
                            reset.add(new SelectedRegion(
                                    new Interval(i),
                                    reverseInterval(residues, context.sequenceData.getGappedLength(i), context.ignoresTrailingGaps(i))));
                        }
                    } else {
                        reset.add(new SelectedRegion(sequences, reverseInterval(residues, context.alignmentLength, false)));
                    }
                }

                // With reference sequences the selection is emptied rather than mirrored.
                if(context.getReferenceCount() > 0) {
                    reset.clear();
                }

                context.selection.setSelectedRegions(reset);

                return null;
            }
        };

        if (isForMove) {
            task.run(ProgressListener.EMPTY);
        } else {
            context.progressRunner.runWithProgress("Reverse Complementing", context.editor.getProgressParent(), task);
        }

        // Alignment-level annotations (index -1) are flipped only when all sequences were
        // reversed; reversing a subset leaves them untouched.
        if(!selectedOnly && context.isAlignment()) {
            //reverse alignment level annotations
            reverseAnnotations(context);
        }

        refreshAfterEdit(context);

        // Contigs also get a layout recalculation, matching reverseComplementSequence skipping
        // resetSequence for them.
        if (context.isContig()) {
            context.recalculateLayout();
        }

        return null;
    }

    private void reverseAnnotations(SequenceViewerContext context) {
        // The converter is sized to the alignment length; annotations at -1 are converted, all of
        // them removed and the converted ones added back, and the annotations of tracks at -1 are
        // converted in place.
        AnnotationConverter converter = new LeadingGapAnnotationConverter(context.alignmentLength);
        List<SequenceAnnotation> converted = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotationWrapper annotation : context.annotationCollection.getAnnotations(-1, false)) {
            converted.add(converter.convert(annotation).getSequenceAnnotation());
        }
        context.annotationCollection.removeAllAnnotations(-1);
        context.annotationCollection.addAnnotations(-1, converted, false, false);


        //reverse annotations in tracks
        AnnotationTrackSet trackSet = context.annotationCollection.getTrackSet(-1);
        if(trackSet!=null) {
            for(SequenceViewerAnnotationTrack track : trackSet.getAllTracks()) {
                track.convertAnnotations(converter);
            }
        }

        context.editor.annotationsChanged(-1);
    }

    private static void refreshAfterEdit(SequenceViewerContext context) {
        context.editor.refreshSequences();
        context.updateSequencePositions();
        context.annotationCollection.refreshAnnotations();
        context.annotationOptions.refresh();
    }

    /**
     * Reverse complements one sequence along with its annotations and tracks
     */
    public static boolean reverseComplementSequence(int sequenceIndex, SequenceViewerContext context, boolean refresh, PublicAlignmentSequenceReverseComplementer complementer) {
        SequenceDocument ntSeq = context.getSequenceDocument(sequenceIndex, true);
        if(ntSeq == null) {
            return false;
        }
        // Leading gaps are read before the sequence is replaced; together with the ungapped length
        // read afterwards they give the span for the track converter.
        int leadingGaps = context.sequenceData.getSequence(sequenceIndex).getLeadingGapsLength();

        SequenceDocument newSequence;
        // An immutable sequence with no complementer is replaced as a whole object; in every other
        // case only the residues are set, the new sequence's annotations replace the old ones, and
        // graph data is set when the result carries a graph.
        if(complementer == null && ntSeq instanceof ImmutableSequence) {
            newSequence = ((ImmutableSequence)ntSeq).reverseComplement();
            context.sequenceData.setSequence(sequenceIndex, (ImmutableSequence)newSequence);
        } else  {
            if(complementer != null) {
                newSequence = complementer.getNewSequence(ntSeq);
            } else {
                newSequence = SequenceExtractionUtilities.reverseComplement(ntSeq);
            }
            context.sequenceData.setResidues(sequenceIndex, newSequence.getCharSequence());
            context.annotationCollection.removeAllAnnotations(sequenceIndex);
            context.annotationCollection.addAnnotations(sequenceIndex, newSequence.getSequenceAnnotations(), false, false);
            if(newSequence instanceof NucleotideGraphSequenceDocument) {
                context.graphData.setGraphSequence(sequenceIndex, (NucleotideGraphSequenceDocument)newSequence);
            }
        }
        if(!context.isContig()) {
            context.editor.resetSequence(sequenceIndex);
        }
        context.editor.sequenceChanged(sequenceIndex);

        if(!(ntSeq instanceof ImmutableSequence)) {
            context.sequenceLinks.update(sequenceIndex);
        }

        AnnotationTrackSet trackSet = context.annotationCollection.getTrackSet(sequenceIndex);
        if(trackSet!=null) {
            // Example: 3 leading gaps and 10 ungapped residues give maxExclusive 13, the bound
            // that the track annotations are converted within.
            int maxExclusive = leadingGaps + context.sequenceData.getUngappedLength(sequenceIndex);
            LeadingGapAnnotationConverter converter = new LeadingGapAnnotationConverter(maxExclusive);
            for(SequenceViewerAnnotationTrack track : trackSet.getAllTracks()) {
                track.convertAnnotations(converter);
            }
        }

        int mateOffset = context.mates.getMateExpectedDistance(sequenceIndex);
        // A nonzero expected mate distance is stored negated, for example 300 becomes -300;
        // setMates returns a value that replaces context.mates.
        if(mateOffset != 0) {
            context.mates = context.mates.setMates(sequenceIndex, context.mates.getMateIndex(sequenceIndex), -mateOffset);
        }

        if(refresh) {
            refreshAfterEdit(context);
        }

        return true;
    }

    /**
     * Mirrors both ends about the last index n-1 and, unless trailing gaps are ignored, clips the
     * result to 0..n. Example: n 10 with from 2 and toExclusive 5 gives 7 and 4.
     */
    private static Interval reverseInterval(Interval interval, int newTotalSizeOfSequence, boolean ignoreTrailing) {
        int from = (newTotalSizeOfSequence - 1) - interval.getFrom();
        int to = (newTotalSizeOfSequence - 1) - interval.getToExclusive();
        Interval newInterval = new Interval(from, to);
        if(!ignoreTrailing) {
            newInterval = newInterval.clipToRange(0, newTotalSizeOfSequence);
        }
        return newInterval;
    }
}
