/*
 * Applies the output of an annotation generator to the sequences of a viewer: one result per
 * sequence, plus a trailing result for the consensus, which is addressed as index -1.
 * getResultInterval validates the result count and narrows the work to the span of non-empty
 * results. For each index in that span, apply2 then deletes the sequence or removes annotations,
 * rewrites residues, adds generated documents, tracks, annotations, fields and notes. After the
 * loop it removes all-gap columns if padding was inserted, applies the queued tracks, flushes
 * annotation events, and deletes marked sequences last. The static helpers rename incoming tracks
 * so their names don't clash with existing ones.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.logging.DebugLog;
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
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.SequenceViewerResidues;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackRegistry;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

public class EditingActionApplyAnnotationGeneratorResults extends EditingAction {
    /**
     * One result per sequence, optionally followed by one for the consensus. The last element is
     * the one used for index -1.
     */
    public final List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results;
    /**
     * True when result coordinates refer to sequences with gaps removed, so they must be mapped
     * into gapped positions before use.
     */
    public final boolean gapless;
    private final String generatorId;
    /**
     * Tracks are queued here per sequence during apply2 and applied together after the loop.
     */
    private AnnotationTrackRegistry trackNameRegistry = new AnnotationTrackRegistry();
    /**
     * Set after the first apply2, so later calls on this action do not add the generated documents
     * again.
     */
    private boolean documentsGenerated = false;

    public EditingActionApplyAnnotationGeneratorResults(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results, boolean resultsAreForGaplessSequences, String annotationGeneratorUniqueId) {
        this.results = results;
        this.gapless = resultsAreForGaplessSequences;
        this.generatorId = annotationGeneratorUniqueId;
    }

    @Override
    public String toString() {
        return "EditingActionApplyAnnotationGeneratorResults size=" + results.size() + " resultsAreForGaplessSequences=" + gapless + " annotationGeneratorUniqueId=" + generatorId;
    }

    private static Interval getResultInterval(SequenceViewerContext context, List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results) {
        // Accepts exactly one result per sequence, or one extra result when the view has a
        // consensus. Any other count throws.
        if(results.size() != context.getSequenceCount()) {
            if (!context.hasConsensus()) {
                throw new IllegalArgumentException("annotation generator results size=" + results.size() + " but number of sequences=" + context.getSequenceCount());
            } else if (results.size() != context.getSequenceCount() + 1) {
                throw new IllegalArgumentException("annotation generator results size=" + results.size() + " but number of sequences=" + context.getSequenceCount());
            }
        }
        if(results instanceof SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence) {
            int index = ((SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence)results).getResultIndex();
            // A single-sequence result whose index equals the sequence count refers to the
            // consensus, which the rest of the code calls -1.
            if(index == context.getSequenceCount()) {
                index = -1;
            }
            return new Interval(index, index + 1);
        }
        
        int minResult = context.getSequenceCount();
        int maxResult = -2; // -2 means no non-empty result has been found
        // Scans the consensus first as i = -1 and skips it when there is no extra result for it. A
        // result counts as empty only if it has no changes and no generated documents.
        for(int i = -1; i < context.getSequenceCount(); i++) {
            // Index -1 takes the result at index getSequenceCount()
            int j = (i == -1 ? context.getSequenceCount() : i);
            if(j == results.size()) {
                continue;
            }
            SequenceAnnotationGenerator.AnnotationGeneratorResult result = results.get(j);
            if(result.isEmpty() && result.getGeneratedDocuments().isEmpty()) {
                continue;
            }
            if(i > maxResult) {
                maxResult = i;
            }
            if(i < minResult) {
                minResult = i;
            }
        }

        // No non-empty result was found, so an empty interval is returned and apply2's loop does
        // no work.
        if(maxResult == -2) {
            // No new data
            return new Interval(0, 0);
        }

        // For example, with 3 sequences, a consensus, and non-empty results only at 0 and 2, this
        // returns [0,3). Empty results inside the span, like index 1, are still visited by apply2.
        return new Interval(minResult, maxResult + 1);
    }

    @Override
    public EditingAction apply2(SequenceViewerContext context, boolean directly, boolean noUndo) {
        boolean applyShiftRuns = false;
        Interval interval = getResultInterval(context, results);
        DebugLog.log("Applying annotation generator results for " + generatorId + " when #sequences=" + context.getSequenceCount() + " sequenceInterval=" + interval);

        // Indexed by sequence only, which is why a delete request for index -1 is rejected below.
        boolean[] toDelete = new boolean[context.getSequenceCount()];
        int numResultsToDelete = 0;

        for(int i = interval.getMin(); i <= interval.getMaxInclusive(); i++) {
            CharSequence sequence = context.residues.getSequence(i);
            SequenceAnnotationGenerator.AnnotationGeneratorResult result = (i == -1 ? results.get(results.size() - 1) : results.get(i));

            // If the editor can't delete sequences, a delete request falls through and the result
            // is applied like any other.
            if(result.isDeleteSequence() && context.editor.canDeleteSequences()) {
                if(i < 0) {
                    throw new IllegalArgumentException("Can't delete sequence index " + i + " from annotation generator " + generatorId);
                }
                // Only marks the sequence. The deletion happens after the loop, so the other
                // results still refer to the original indices.
                toDelete[i] = true;
                numResultsToDelete++;
                continue;
            }
            // Remove existing annotations first
            List<SequenceAnnotation> annotationsToRemove = result.getAnnotationsToRemove();
            if(gapless) {
                // Converts the generator's ungapped coordinates into gapped ones, so they compare
                // equal to the annotations stored in the view.
                annotationsToRemove = SequenceExtractionUtilities.adjustAnnotationsForGaps(sequence, annotationsToRemove);
            }
            if(!annotationsToRemove.isEmpty()) {
                Set<SequenceAnnotation> annotationsToRemoveSet = new HashSet<>(annotationsToRemove);
                // The type set lets wrappers of unrelated types be skipped before the more costly
                // annotation lookup.
                Set<String> typesToRemove = new HashSet<>();
                for(SequenceAnnotation annotation : annotationsToRemoveSet){
                    typesToRemove.add(annotation.getType());
                }
                boolean removed = false;
                for(SequenceAnnotationWrapper annotation : context.annotations.getAnnotationWrappers(i, true, false)) {
                    if(!typesToRemove.contains(annotation.getType())) {
                        continue;
                    }
                    if(annotationsToRemoveSet.contains(annotation.getSequenceAnnotation())) {
                        context.annotations.removeAnnotation(annotation);
                        context.editor.markAnnotationsEdited(i);
                        removed = true;
                    }
                }
                if(removed) {
                    // One removal event for the sequence, fired only if something was actually
                    // removed.
                    context.annotations.fireAnnotationsRemoved(i, i);
                }
            }

            // Don't fire annotation changed events while applying results
            context.annotations.setFiringEvents(false);

            // Now make residue fixes
            List<SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment> residueAdjustments = result.getResidueAdjustments();
            for(SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment adjustment : residueAdjustments) {
                int firstBaseToReplace = adjustment.getFirstResidueToReplaceInclusive();
                int lastBaseToReplace = adjustment.getLastResidueToReplaceExclusive();
                ImmutableSequence newSequence = adjustment.getNewSequence();
                // A whole-sequence replacement needs an existing immutable sequence at this index.
                // It updates the local sequence so later gap mapping uses the new residues, and it
                // skips the range logic.
                if(newSequence != null) { // Replacing entire sequence
                    if(context.residues.getImmutableSequence(i) == null) {
                        throw new IllegalStateException("Can't replace non-immutable sequence at index " + i);
                    }
                    context.residues.setSequence(i, newSequence);
                    context.editor.markSequenceEdited(i);
                    sequence = newSequence;
                    context.sequencesReplaced();
                    context.view.refreshLayout();
                    continue;
                }

                if(gapless) {
                    // Adjust get indexes for gaps
                    SequenceGapInformation gapInformation = new SequenceGapInformation(sequence);

                    // An empty range is an insertion. When it is at the end of the ungapped
                    // sequence, the index is taken from the last residue plus one, which places
                    // the insertion right after that residue.
                    if(firstBaseToReplace == lastBaseToReplace) {
                        // Handle insertion differently
                        if(firstBaseToReplace > 0 && firstBaseToReplace == gapInformation.getUngappedSequenceLength()) {
                            // Handle special case of insertion at end of sequence
                            firstBaseToReplace = gapInformation.getGappedIndex(firstBaseToReplace - 1) + 1;
                        } else {
                            firstBaseToReplace = gapInformation.getGappedIndex(firstBaseToReplace);
                        }
                        lastBaseToReplace = firstBaseToReplace;
                    } else {
                        firstBaseToReplace = gapInformation.getGappedIndex(firstBaseToReplace);
                        // The exclusive end is mapped from the last included residue plus one, so
                        // the range does not run into gaps after it. For example, if gapped index
                        // 0 is 0 and gapped index 1 is 3, ungapped [0,2) becomes gapped [0,4).
                        lastBaseToReplace = gapInformation.getGappedIndex(lastBaseToReplace - 1) + 1;
                    }
                }

                // Checked after gap mapping, so the bound is the gapped length of the sequence.
                if(lastBaseToReplace > context.residues.getLength(i)) {
                    throw new IllegalStateException("ResidueAdjustment " + adjustment + " getLastResidueToReplaceExclusive must be <= sequenceLength(" + context.residues.getLength(i)  +  ") for generator " + generatorId);
                }

                String newResidues = adjustment.getNewResidues();


                // An in-place replace is used only when the new residues exactly fill the range,
                // the range has no gaps, and the new residues contain none.
                if(firstBaseToReplace + newResidues.length() != lastBaseToReplace ||
                        context.residues.getGaps(i, firstBaseToReplace, firstBaseToReplace + newResidues.length() - 1, null) != SequenceViewerResidues.Gaps.NONE ||
                        newResidues.indexOf('-') >= 0) {
                    // Lengths differ or gaps are involved, so delete the old residues and insert the new ones
                    if(firstBaseToReplace < lastBaseToReplace) {
                        context.editor.deleteResidues(i, i, firstBaseToReplace, lastBaseToReplace - 1, context.alignmentLength, false);
                    }
                    // In gapless mode the deleted gapped span may be longer than the new residues.
                    // Padding with gaps keeps the sequence aligned: with the [0,4) span above and
                    // new residues "TT", two gaps are added to give "TT--". The resulting all-gap
                    // columns are removed later by applyShiftRuns.
                    if(gapless) {
                        int numGaps = lastBaseToReplace - firstBaseToReplace - newResidues.length();
                        if(numGaps > 0) {
                            newResidues = newResidues + CharSequenceUtilities.repeatedCharSequence("-", numGaps).toString();
                            applyShiftRuns = true;
                        }
                    }
                    
                    if(newResidues.length() > 0) {
                        SequencePosition sequenceInsertion = new SequencePosition(i, firstBaseToReplace, newResidues);
                        context.editor.insertResidues(sequenceInsertion);
                    }
                    // Re-read after each edit, so the next adjustment's gap mapping and the later
                    // annotation mapping see the current residues.
                    sequence = context.residues.getSequence(i);
                } else {
                    // Ungapped residues replaced by ungapped residues of the same length
                    context.editor.replaceResidues(i, firstBaseToReplace, newResidues);
                    sequence = context.residues.getSequence(i);
                }
            }

            // Inside one apply2 call the flag stays false, so every result that carries documents
            // is handled.
            if(!documentsGenerated && !result.getGeneratedDocuments().isEmpty()) {
                DelayDialog.executeTask(null, "Adding generated documents", () -> {
                    // With unsaved edits or other changes in the result, the documents are added
                    // plainly. Otherwise they are added with lineage to the viewer's documents
                    // under the generator id.
                    if(context.editor.hasUnsavedChanges() || !result.isEmpty()) {
                        DocumentUtilities.addAndReturnGeneratedDocuments(result.getGeneratedDocuments(), false, Collections.emptyList(), true, null);
                    } else {
                        DocumentUtilities.addGeneratedDocumentsWithLineage(
                                result.getGeneratedDocuments(),
                                true,
                                null,
                                EditingActionApplyAnnotationGeneratorResults.this.generatorId,
                                Arrays.asList(context.getDocuments()),
                                true, ProgressListener.EMPTY);
                    }
                });
            }

            // Re-enabled before annotations are added, so the additions below fire their own
            // events.
            context.annotations.setFiringEvents(true);

            // Only residue adjustments can leave pending events here, so the change event is
            // skipped when there were none.
            if(!residueAdjustments.isEmpty() && context.annotations.hasPendingEvents(i)) {
                // Fire a change event if events are pending for this sequence
                context.annotations.fireAnnotationsChanged(i, i);
            }
            List<SequenceAnnotation> annotationsToAdd = result.getAnnotationsToAdd();
            List<SequenceTrack> tracks = result.getSequenceTracksToAdd();
            if(!tracks.isEmpty()) {
                if(!context.annotations.supportsTracks(i)) {
                    // If not allowed to use tracks, dump 'em back in the pile of annotations
                    annotationsToAdd = new ArrayList<>(annotationsToAdd);
                    for(SequenceTrack track : tracks) {
                        annotationsToAdd.addAll(track.getSequenceAnnotations(ProgressListener.EMPTY));
                    }
                } else {
                    for(SequenceTrack track : tracks) {
                        if(gapless) {
                            track.setAnnotations(SequenceExtractionUtilities.adjustAnnotationsForGaps(sequence, track.getSequenceAnnotations(ProgressListener.EMPTY)));
                        }
                        // Queued rather than added now. All queued tracks are applied together by
                        // applyTracks after the loop.
                        trackNameRegistry.addTrack(context, i, track, noUndo);
                    }
                }
            }

            if(gapless) {
                // Uses the sequence as it is after this result's residue edits, so positions match
                // the edited residues.
                annotationsToAdd = SequenceExtractionUtilities.adjustAnnotationsForGaps(sequence, annotationsToAdd);
            }
            if(!annotationsToAdd.isEmpty()) {
                context.annotations.addAnnotations(i, annotationsToAdd, !noUndo, false);
                context.editor.markAnnotationsEdited(i);
            }

            for(DocumentFieldAndValue value : result.getDocumentFieldsToSet()) {
                // Fields are set whatever the read-only state, unlike notes below, which are
                // skipped for read-only sequences.
                context.documentData.setField(i, value);
                context.editor.markSequenceEdited(i);
            }
            for(DocumentNote note : result.getDocumentNotesToSet()) {
                if(!context.isReadOnly(i)) {
                    context.documentData.setNote(i, note);
                    context.editor.markSequenceEdited(i);
                }
            }
        }

        if(applyShiftRuns) {
            // Needed only when gap padding was inserted, to remove alignment columns that became
            // gaps in every sequence.
            applyShiftRuns(context);
        }

        trackNameRegistry.applyTracks(context);

        context.annotations.flushEvents();

        // Marked sequences are deleted last so that annotations to be removed are removed before
        // the sequences are removed.
        if(numResultsToDelete > 0) { // Do deletion last so that any annotations to be removed are removed before the sequences are removed.
            DeleteSelection.deleteMarkedSequences(context, toDelete);
        }
        documentsGenerated = true;
        return null;
    }

    public boolean canEditSequences(SequenceViewerContext context) {
        Interval interval = getResultInterval(context, results);
        // Checks editability over the same span apply2 will touch. For the restriction-site
        // generator the third argument is false.
        return context.editor.canEdit(interval.getMin(), interval.getMaxExclusive(), !isRestrictionSiteGenerator());
    }

    private void applyShiftRuns(SequenceViewerContext context) {
        // Finds each maximal run of columns that isCoveredAt reports as all-gap and deletes the
        // run from every sequence in one call.
        for(int i = 0; i < context.alignmentLength; i++) {
            if(isCoveredAt(context, i)) {
                int last = i;
                while(last + 1 < context.alignmentLength && isCoveredAt(context, last + 1)) {
                    last++;
                }
                context.editor.deleteResidues(0, context.getSequenceCount() - 1, i, last, context.alignmentLength, false);
                i = last;
            }
        }
    }

    private boolean isCoveredAt(SequenceViewerContext context, int at) {
        // Returns true when every sequence that may cover the column has a gap there, and also
        // when no sequence covers it.
        int[] sequencesCoveringArray = context.residues.coverage.getPotentialSequencesCoveringArray(at);
        for(int sequenceIndex : sequencesCoveringArray) {
            if(!context.residues.isGap(sequenceIndex, at)) {
                return false;
            }
        }
        return true;
    }

    public void uniquifyTrackNames(SequenceViewerContext context) {
        uniquifyTrackNamesInContext(context, results);
    }

    /**
     * Existing track names are collected from every track set in the view. Tracks in each result
     * of the same span apply2 uses are then renamed against that set.
     */
    public static void uniquifyTrackNamesInContext(SequenceViewerContext context, List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results) {
        Interval interval = getResultInterval(context, results);

        Set<String> takenNames = new LinkedHashSet<>();
        for(AnnotationTrackSet trackSet : context.annotations.getTrackSets()) {
            for(SequenceViewerAnnotationTrack annotationTrackWrapper : trackSet.getAllTracks()) {
                takenNames.add(annotationTrackWrapper.getSequenceTrack().getName());
            }
        }

        for(int i = interval.getMin(); i <= interval.getMaxInclusive(); i++) {
            SequenceAnnotationGenerator.AnnotationGeneratorResult result = (i == -1 ? results.get(results.size() - 1) : results.get(i));
            makeTrackNamesUnique(takenNames, result.getSequenceTracksToAdd());
        }

    }

    private static void makeTrackNamesUnique(Set<String> takenNames, List<SequenceTrack> tracks) {
        for(SequenceTrack track : tracks) {
            // The name returned for the current name replaces it, so the incoming track object
            // itself is renamed.
            String uniqueName = SequenceTrack.Manager.getUniqueTrackName(takenNames, track.getName());
            track.setName(uniqueName);
        }
    }

    public static void uniquifyTrackNamesForDocument(SequenceDocument doc, List<SequenceTrack> tracks) {
        // Nothing is renamed when there are no tracks or the document has no track manager.
        if(tracks.isEmpty()) {
            return;
        }
        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(doc);
        if(manager == null) {
            return;
        }
        Set<String> takenNames = new LinkedHashSet<>();
        for(SequenceTrack track : manager.getTracks()) {
            takenNames.add(track.getName());
        }
        makeTrackNamesUnique(takenNames, tracks);
    }

    @Override
    public boolean canApply(SequenceViewerContext context) {
        // Disabled only for the restriction-site generator, whose id is compared below.
        return !isRestrictionSiteGenerator();
    }

    @Override
    public boolean canApplyTo(SequenceViewerContext context) {
        // Returns false for every context.
        return false;
    }

    private boolean isRestrictionSiteGenerator() {
        return "com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator".equals(generatorId);
    }
}
