/*
 * Applies a list of annotation-generator results, one entry per sequence, to the viewer's
 * sequences. For alignments the list may carry one extra trailing entry, which is handled as
 * sequence index -1. getInterval checks the list size and narrows the work to the range of
 * sequences whose entries have content. apply then, for each sequence in that range, removes
 * annotations, rewrites residues, adds generated documents, tracks and annotations, and sets
 * document fields and notes. Results marked as gapless have their coordinates mapped into the
 * gapped sequence first, and gapless replacements that come out shorter are padded with gaps,
 * followed by a column pass. uniquifyTrackNames is a separate step that renames incoming tracks so
 * they don't clash with existing ones.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResult;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.plugins.sequenceviewer.SequenceViewerResidues;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackList;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackLoader;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

/**
 * Applies the results from running a SequenceAnnotationGenerator.
 */
public class ApplyAnnotationGeneratorResults extends EditingAction {
    /**
     * Held as given, not copied. Entry i belongs to sequence i; when the list is one longer than
     * the sequence count, the last entry belongs to index -1.
     */
    public final List<AnnotationGeneratorResult> results;
    /**
     * When true, every annotation and residue coordinate in the results counts only residues and
     * is mapped to gapped positions before use.
     */
    public final boolean resultsAreForGaplessSequences;
    private final String annotationGeneratorUniqueId;
    /**
     * Collects the tracks added during apply and is flushed by finish at the end of each apply.
     */
    private AnnotationTrackLoader trackUpdater = new AnnotationTrackLoader();
    /**
     * Set at the end of the first apply, so generated documents are added only once even if the
     * action is applied again.
     */
    private boolean applied = false;

    @Override
    public String toString() {
        return "EditingActionApplyAnnotationGeneratorResults size=" + results.size()
                + " resultsAreForGaplessSequences=" + resultsAreForGaplessSequences
                + " annotationGeneratorUniqueId=" + annotationGeneratorUniqueId;
    }

    /**
     * Returns the range of sequences to process. A list size other than the sequence count, or the
     * count plus one for an alignment, throws. A single-sequence result yields just its own index,
     * with the count mapped to -1. Otherwise the loop visits -1 first, reading it from the extra
     * entry when there is one, and keeps the lowest and highest index whose entry has annotations
     * or documents. For example, with 3 sequences and content only at 0 and 2 the result is [0,
     * 3); content only in the extra entry gives [-1, 0).
     */
    private static Interval getInterval(SequenceViewerController controller, List<AnnotationGeneratorResult> results) {
        if(results.size() != controller.getSequenceCount()) {
            if (!controller.isAlignment()) {
                throw new IllegalArgumentException("annotation generator results size=" + results.size() + " but number of sequences=" + controller.getSequenceCount());
            } else {
                if (results.size() != controller.getSequenceCount() + 1) {
                    throw new IllegalArgumentException("annotation generator results size=" + results.size() + " but number of sequences=" + controller.getSequenceCount());
                }
            }
        }

        if(results instanceof SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence) {

            int sequenceIndex = ((SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence)results).getResultIndex();
            if(sequenceIndex == controller.getSequenceCount()) {
                sequenceIndex = -1;
            }

            return new Interval(sequenceIndex, sequenceIndex + 1);
        } else {
            int minInterval = controller.getSequenceCount();
            // -2 is below any real index, so it stays there only if nothing was found.
            int maxInterval = -2;
            for(int i = -1;i < controller.getSequenceCount();i++)
            {
                int ii = i == -1 ? controller.getSequenceCount() : i;
                // Without the extra entry, i = -1 maps to one past the end of the list and is
                // skipped.
                if(ii == results.size()) {
                    continue;
                }
                AnnotationGeneratorResult result = results.get(ii);
                if(!result.isEmpty() || !result.getGeneratedDocuments().isEmpty())
                {
                    if(i > maxInterval)
                        maxInterval = i;
                    if(i < minInterval)
                        minInterval = i;
                }
            }
            if(maxInterval == -2) {
                return new Interval(0, 0);
            }
            return new Interval(minInterval, maxInterval+1);
        }
    }

    public ApplyAnnotationGeneratorResults(List<AnnotationGeneratorResult> results, boolean resultsAreForGaplessSequences, String annotationGeneratorUniqueId)
    {
        this.results = results;
        this.resultsAreForGaplessSequences = resultsAreForGaplessSequences;
        this.annotationGeneratorUniqueId = annotationGeneratorUniqueId;
    }

    @Override
    public EditingAction apply(final SequenceViewerController controller, boolean isUndo, boolean doRefresh)
    {
        boolean removedGapColumns = false;

        Interval sequenceInterval = getInterval(controller, results);
        DebugLog.debug("Applying annotation generator results for " + annotationGeneratorUniqueId + " when #sequences=" + controller.getSequenceCount() + " sequenceInterval=" + sequenceInterval);
        for(int seqIndex = sequenceInterval.getMin(); seqIndex <= sequenceInterval.getMaxInclusive(); seqIndex++)
        {
            CharSequence sequence = controller.residues.getSequenceChars(seqIndex);

            // Index -1 reads the trailing extra entry.
            AnnotationGeneratorResult result = seqIndex == -1 ? results.get(results.size()-1) : results.get(seqIndex);
            List<SequenceAnnotation> annotationsToRemove = result.getAnnotationsToRemove();
            if(resultsAreForGaplessSequences) {
                // Removals must be in gapped coordinates to equal the annotations stored in the
                // viewer.
                annotationsToRemove = SequenceExtractionUtilities.adjustAnnotationsForGaps(sequence, annotationsToRemove);
            }

            if(!annotationsToRemove.isEmpty()) {

                Set<SequenceAnnotation> annotationSet = new HashSet<SequenceAnnotation>(annotationsToRemove);

                // Types act as a cheap prefilter, so most wrappers are skipped without comparing
                // whole annotations.
                Set<String> typeRemoveSet = new HashSet<String>();
                for (SequenceAnnotation annotationToRemove : annotationSet) {
                    typeRemoveSet.add(annotationToRemove.getType());
                }

                boolean annotationsArrayChanged = false;

                List<SequenceAnnotationWrapper> wrappers = controller.annotations.getWrappers(seqIndex, true, false);
                for (SequenceAnnotationWrapper wrapper : wrappers) {
                    if (!typeRemoveSet.contains(wrapper.getType())) {
                        continue;
                    }
                    if (annotationSet.contains(wrapper.getSequenceAnnotation())) {
                        controller.annotations.removeWrapper(wrapper);
                        controller.editing.markAnnotationsChanged(seqIndex);
                        annotationsArrayChanged = true;
                    }
                }

                // One refresh per sequence after all removals, not one per removed wrapper.
                if (annotationsArrayChanged) {
                    controller.annotations.refreshRange(seqIndex, seqIndex);
                }
            }
            
            // Notifications stay off across the residue edits and document generation, and are
            // turned back on before the selection and annotations are updated.
            controller.annotations.setNotifying(false);

            List<AnnotationGeneratorResult.ResidueAdjustment> residueAdjustments = result.getResidueAdjustments();
            for (AnnotationGeneratorResult.ResidueAdjustment residueAdjustment : residueAdjustments) {

                int start = residueAdjustment.getFirstResidueToReplaceInclusive();
                int end = residueAdjustment.getLastResidueToReplaceExclusive();
                ImmutableSequence newSequence = residueAdjustment.getNewSequence();
                // A whole replacement sequence replaces the sequence and skips the coordinate
                // handling below. It works only where the viewer holds an immutable sequence at
                // this index.
                if (newSequence != null) {
                    if (controller.residues.getImmutable(seqIndex) == null)
                        throw new IllegalStateException("Can't replace non-immutable sequence at index " + seqIndex);
                    controller.residues.setSequence(seqIndex, newSequence);
                    controller.editing.markSequenceChanged(seqIndex);
                    // Later adjustments and the gap mapping of annotations use this new sequence.
                    sequence = newSequence;
                    controller.refreshAll();
                    controller.layout.invalidateLayout();
                    continue;
                }

                // Maps ungapped coordinates to gapped columns. With 5 residues, an insertion at
                // ungapped 5 (after the last residue) becomes one past the gapped column of
                // residue 4, so it lands right after that residue rather than after any trailing
                // gaps. A range [2, 4) becomes [gapped(2), gapped(3)+1), which takes in any gaps
                // between those residues.
                if (resultsAreForGaplessSequences) {
                    SequenceGapInformation gapInformation = new SequenceGapInformation(sequence);
                    if (start == end) {
                        // Insertion: we want the gapped index at the "start".
                        if (start > 0 && start == gapInformation.getUngappedSequenceLength()) {
                            // Insertion is at end of sequence
                            start = gapInformation.getGappedIndex(start - 1) + 1;
                        }
                        else {
                            start = gapInformation.getGappedIndex(start);
                        }
                        end = start;
                    }
                    else {
                        start = gapInformation.getGappedIndex(start);
                        end = gapInformation.getGappedIndex(end - 1) + 1;
                    }
                }

                // Checked after the mapping, so the bound is the gapped length.
                if (end > controller.residues.getLength(seqIndex)) {
                    throw new IllegalStateException("ResidueAdjustment " + residueAdjustment + " getLastResidueToReplaceExclusive must be <= sequenceLength(" + controller.residues.getLength(seqIndex) + ") for generator " + annotationGeneratorUniqueId);
                }

                String text = residueAdjustment.getNewResidues();
                // The in-place branch needs equal length, no gaps in the target span and no gap
                // characters in the text; anything else goes through a region replacement.
                if(start+text.length() != end || controller.residues.getGapState(seqIndex, start, start+text.length()-1, null) != SequenceViewerResidues.Gaps.NONE || text.indexOf('-') >= 0) {
                    if(start < end)
                        controller.editing.markRangeChanged(seqIndex, seqIndex, start, end-1, controller.maxSequenceLength, false);

                    if (resultsAreForGaplessSequences) {
                        // Padding keeps the width of the replaced span: replacing gapped [10, 15)
                        // with "AB" gives deltaGaps 3 and the text "AB---". The new gap columns
                        // may now be shared by all rows, which the pass after the loop deals with.
                        int deltaGaps = end - start - text.length();
                        if (deltaGaps > 0) {
                            text += CharSequenceUtilities.repeatedCharSequence("-", deltaGaps).toString();
                            removedGapColumns = true;
                        }
                    }

                    if(text.length() > 0) {
                        controller.editing.applyAction(new RegionSelection(seqIndex, start, text));
                    }
                    // Read again so the next adjustment and the gap mapping below see the edited
                    // residues.
                    sequence = controller.residues.getSequenceChars(seqIndex);
                } else {
                    // same-length replacement over ungapped residues: replace the residues in place
                    controller.editing.replaceResidueText(seqIndex, start, text);
                    sequence = controller.residues.getSequenceChars(seqIndex);
                }
            }

            // Generated documents are added once per action. If the viewer has edits or the result
            // is not empty, they are added plainly; otherwise they are added with lineage to the
            // viewer's documents under this generator's id. In both calls the boolean passed is
            // whether the viewer has no edits.
            if(!applied && !result.getGeneratedDocuments().isEmpty()) {
                if (controller.editing.hasEdits() || !result.isEmpty()) {
                    DocumentUtilities.addGeneratedDocuments(result.getGeneratedDocuments(), !controller.editing.hasEdits());
                } else {
                    DocumentUtilities.addGeneratedDocumentsWithLineage(result.getGeneratedDocuments(), !controller.editing.hasEdits(), null, annotationGeneratorUniqueId, Arrays.asList(controller.getDocuments()), ProgressListener.EMPTY);
                }
            }
            controller.annotations.setNotifying(true);
            // Where residues changed and the sequence is selected, its selection is set again over
            // just that sequence.
            if(!residueAdjustments.isEmpty()) {
                if(controller.annotations.isSelectedAt(seqIndex)) {
                    controller.annotations.selectRange(seqIndex, seqIndex);
                }
            }

            List<SequenceAnnotation> annotationsToAdd = result.getAnnotationsToAdd();
            List<SequenceTrack> sequenceTracks = result.getSequenceTracksToAdd();

            // Where the sequence has no track storage, the tracks' annotations are merged into
            // annotationsToAdd. This is done on a copy, so the result's own list is untouched, and
            // the merged annotations then go through the gap mapping below.
            if (!sequenceTracks.isEmpty()) {
                // No track storage at this index: add the tracks' annotations as plain annotations instead.
                if (!controller.annotations.hasTrackAt(seqIndex)) {
                    annotationsToAdd = new ArrayList<SequenceAnnotation>(annotationsToAdd);
                    for (SequenceTrack track : sequenceTracks) {
                        annotationsToAdd.addAll(track.getSequenceAnnotations(ProgressListener.EMPTY));
                    }
                } else {
                    for (SequenceTrack track : sequenceTracks) {
                        // Tracks are gap-mapped here because they bypass the annotationsToAdd
                        // path.
                        if(resultsAreForGaplessSequences) {
                            track.setAnnotations(SequenceExtractionUtilities.adjustAnnotationsForGaps(sequence, track.getSequenceAnnotations(ProgressListener.EMPTY)));
                        }
                        trackUpdater.addTrack(controller, seqIndex, track, doRefresh);
                    }
                }
            }

            if(resultsAreForGaplessSequences) {
                annotationsToAdd = SequenceExtractionUtilities.adjustAnnotationsForGaps(sequence, annotationsToAdd);
            }
            if(!annotationsToAdd.isEmpty()) {
                controller.annotations.addAnnotations(seqIndex, annotationsToAdd, !doRefresh, false);
                controller.editing.markAnnotationsChanged(seqIndex);
            }

            for (DocumentFieldAndValue documentFieldAndValue : result.getDocumentFieldsToSet()) {
                controller.names.setDocumentValue(seqIndex, documentFieldAndValue);
                controller.editing.markSequenceChanged(seqIndex);
            }
            for (DocumentNote documentNote : result.getDocumentNotesToSet()) {
                // Notes are skipped at sequence-list positions, while fields are set at every
                // index.
                if(!controller.isSequenceListAt(seqIndex)) {
                    controller.names.setDocumentValue(seqIndex, documentNote);
                    controller.editing.markSequenceChanged(seqIndex);
                }
            }
        }

        // Only gapless padding can create new gap columns, so the column pass runs only then.
        if(removedGapColumns)
            removeCommonGapColumns(controller);

        // Tracks are flushed and the annotation update is ended once, after all sequences. The
        // method returns null, so no inverse action comes from here.
        trackUpdater.finish(controller);
        controller.annotations.endUpdate();
        applied = true;
        return null;
    }

    /**
     * Checks the same range apply would touch; the flag passed is false only for the
     * restriction-site generator.
     */
    public boolean wouldChange(SequenceViewerController controller)
    {
        Interval sequenceInterval = getInterval(controller, results);
        return controller.editing.wouldChangeRange(sequenceInterval.getMin(), sequenceInterval.getMaxExclusive(), !isRestrictionSiteGenerator());
    }

    /**
     * Scans columns from left to right. Each run of consecutive columns where isColumnFilled holds
     * is marked changed for all sequences in a single call, and the scan resumes after the run; if
     * columns 4, 5 and 6 qualify, one call covers 4 to 6.
     */
    private void removeCommonGapColumns(final SequenceViewerController controller)
    {
        for (int col = 0; col < controller.maxSequenceLength; col++) {
            if (isColumnFilled(controller, col)) {
                int lastCommonColumn = col;
                while (lastCommonColumn + 1 < controller.maxSequenceLength && isColumnFilled(controller, lastCommonColumn + 1)) {
                    lastCommonColumn++;
                }
                controller.editing.markRangeChanged(0, controller.getSequenceCount() - 1, col, lastCommonColumn, controller.maxSequenceLength, false);
                col = lastCommonColumn;
            }
        }
    }

    /**
     * True when every row listed as potentially covering the column is covered there; a column
     * with no such rows also counts as true.
     */
    private boolean isColumnFilled(SequenceViewerController controller, int col) {
        for (int row : controller.residues.potentialSequences.getPotentialSequencesCoveringArray(col)) {
            if (!controller.residues.isCovered(row, col)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Only renames tracks; the results themselves are applied by apply.
     */
    public void applyResults(SequenceViewerController controller) {
        uniquifyTrackNames(controller, results);
    }
    
    /**
     * Gathers names from all existing track lists, then renames the tracks of every result in the
     * same range apply uses, so getInterval's size checks apply here too.
     */
    public static void uniquifyTrackNames(SequenceViewerController controller, List<AnnotationGeneratorResult> results) {
        Interval sequenceInterval = ApplyAnnotationGeneratorResults.getInterval(controller, results);

        // Gather track names already in controller
        Set<String> alreadyExistingTrackNames = new LinkedHashSet<String>();
        for (AnnotationTrackList list : controller.annotations.getTrackLists()) {
            for (SequenceViewerAnnotationTrack sequenceViewerAnnotationTrack : list.getTracks()) {
                alreadyExistingTrackNames.add(sequenceViewerAnnotationTrack.getSequenceTrack().getName());
            }
        }

        for (int i = sequenceInterval.getMin(); i <= sequenceInterval.getMaxInclusive(); i++) {
            AnnotationGeneratorResult result = i == -1 ? results.get(results.size()-1) : results.get(i);

            List<SequenceTrack> seqTracks = result.getSequenceTracksToAdd();

            makeTrackNamesUnique(alreadyExistingTrackNames, seqTracks);
        }
    }

    private static void makeTrackNamesUnique(Set<String> alreadyExistingTrackNames, List<SequenceTrack> seqTracks) {
        for (SequenceTrack t : seqTracks) {
            // Each track takes the name getUniqueTrackName returns for it against the given set.
            String name = SequenceTrack.Manager.getUniqueTrackName(alreadyExistingTrackNames, t.getName());
            t.setName(name);
        }
    }

    /**
     * Makes the names of the given tracks unique among the tracks already in the document.
     * @param seqDoc the sequence document
     * @param seqTracks tracks to add to the document
     */
    public static void uniquifyTrackNamesInDocument(SequenceDocument seqDoc, List<SequenceTrack> seqTracks) {
        if (seqTracks.isEmpty()) {
            return;
        }

        // A document without a track manager has no tracks to clash with, so nothing is renamed.
        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(seqDoc);
        if (manager == null) {
            return;
        }

        Set<String> alreadyExistingTrackNames = new LinkedHashSet<String>();
        for (SequenceTrack sequenceTrack : manager.getTracks()) {
            alreadyExistingTrackNames.add(sequenceTrack.getName());
        }

        makeTrackNamesUnique(alreadyExistingTrackNames, seqTracks);
    }

    /**
     * Only the restriction-site generator's results are undoable.
     */
    @Override
    public boolean isUndoable(SequenceViewerController controller) {
        if(isRestrictionSiteGenerator()) {
            return true;
        }
        return false;
    }

    /**
     * Identifies that generator by an exact match on its id.
     */
    private boolean isRestrictionSiteGenerator() {
        return "com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator".equals(annotationGeneratorUniqueId);
    }
}
