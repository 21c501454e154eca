/*
 * Applies the results of an annotation generator to the sequences in a sequence viewer as one
 * undoable edit. resultIntervalFor checks the result list against the viewer's sequence count and
 * finds the range of sequence indexes whose results hold work, where -1 stands for the sequence
 * without an index. For each sequence in that range, apply2 removes annotations, adjusts residues,
 * adds generated documents, annotations, tracks, fields and notes, in that order. It then deletes
 * all-empty column runs, flushes the queued tracks and deletes the sequences flagged for deletion.
 * The static helpers rename incoming tracks so their names don't clash with existing ones.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.components.DelayDialog;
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
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.SequenceViewerResidues;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationClipboard;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackSet;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

/**
 * Edit to make/apply AnnotationGeneratorResult
 *
 */
public class AnnotationResultsEdit extends EditAction {

    /**
     * One result per sequence, in sequence order; an optional extra last element belongs to the
     * sequence without an index.
     */
    public final List<SequenceAnnotationGenerator.AnnotationGeneratorResult> annotationGeneratorResults;
    /**
     * When true, residue and annotation positions in the results count only non-gap residues and
     * are mapped onto the gapped sequence before use.
     */
    public final boolean resultsAreForGaplessSequences;
    private final String annotationGeneratorUniqueId;
    /**
     * Holds tracks queued for sequences that support tracks; they are only added when applyPending
     * runs at the end of apply2.
     */
    private AnnotationClipboard annotationClipboard = new AnnotationClipboard();

    //Generated documents are only added the first time this edit is applied
    private boolean annotationsApplied = false;

    public AnnotationResultsEdit(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> annotationGeneratorResults, boolean resultsAreForGaplessSequences,
                                 String annotationGeneratorUniqueId) {
        this.annotationGeneratorResults = annotationGeneratorResults;
        this.resultsAreForGaplessSequences = resultsAreForGaplessSequences;
        this.annotationGeneratorUniqueId = annotationGeneratorUniqueId;
    }

    @Override
    public String toString() {
        return "EditingActionApplyAnnotationGeneratorResults size=" + annotationGeneratorResults.size() +
                " resultsAreForGaplessSequences=" + resultsAreForGaplessSequences +
                " annotationGeneratorUniqueId=" + annotationGeneratorUniqueId;
    }

    /**
     * The result size must equal the sequence count, or the count plus one when an unindexed
     * sequence exists; anything else throws.
     */
    private static Interval resultIntervalFor(SequenceViewerContext context, List<SequenceAnnotationGenerator.AnnotationGeneratorResult> annotationGeneratorResults) {
        if(annotationGeneratorResults.size() != context.getSequenceCount()) {
            if(!context.hasUnindexedSequence()) {
                throw new IllegalArgumentException("annotation generator results size=" + annotationGeneratorResults.size() +
                        " but number of sequences=" + context.getSequenceCount());
            }
            //Accept extra result for sequence without an index
            if(annotationGeneratorResults.size() != context.getSequenceCount()+1) {
                throw new IllegalArgumentException("annotation generator results size=" + annotationGeneratorResults.size() +
                        " but number of sequences=" + context.getSequenceCount());
            }
        }
        // A single-sequence result covers exactly one index; an index equal to the sequence count
        // means the unindexed sequence and becomes -1.
        if(annotationGeneratorResults instanceof SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence) {
            SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence singleResult = (SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence)annotationGeneratorResults;
            int resultIndex = singleResult.getResultIndex();
            if(resultIndex == context.getSequenceCount()) {
                resultIndex = -1;
            }
            return new Interval(resultIndex, resultIndex+1);
        }
        // min starts above any valid index and maxPlusOne below -1, so both are replaced by the
        // first index with a non-empty result. For example, with 3 sequences and work only in
        // results 1 and 2, the interval is [1, 3).
        int min = context.getSequenceCount();
        int maxPlusOne = -2;
        for (int i=-1; i<context.getSequenceCount(); i++) {
            // Index -1 reads the extra result stored just past the last indexed one.
            int ix = (i == -1) ? context.getSequenceCount() : i;
            if(ix == annotationGeneratorResults.size()) {  //support for APIs that don't return a result for the sequence without an index
                continue;
            }
            SequenceAnnotationGenerator.AnnotationGeneratorResult annotationGeneratorResult = annotationGeneratorResults.get(ix);
            if (!annotationGeneratorResult.isEmpty() || !annotationGeneratorResult.getGeneratedDocuments().isEmpty()) {
                if (i > maxPlusOne) {
                    maxPlusOne = i;
                }
                if (i < min) {
                    min = i;
                }
            }
        }
        // No result held annotations or generated documents, so an empty interval is returned.
        if(maxPlusOne == -2) {
            return new Interval(0, 0);
        }
        return new Interval(min, maxPlusOne+1);
    }

    /**
     * Processes each sequence in the result interval in a fixed order: removals first, then
     * residue changes, then additions. Annotations removed and added are mapped against the
     * sequence as it stands at that point. Sequence deletions are only recorded during the loop
     * and carried out at the end, so the indexes stay valid while the loop runs.
     */
    @Override
    public EditAction apply2(SequenceViewerContext context, boolean storeInUndoManager, boolean undoState) {
        boolean columnInsertionImpliedByEdits = false;
        final Interval resultInterval = resultIntervalFor(context, annotationGeneratorResults);
        Logs.fine("Applying annotation generator results for " + annotationGeneratorUniqueId +
                " when #sequences=" + context.getSequenceCount() + " sequenceInterval=" + resultInterval);

        // One flag per sequence, marking the sequences to delete; they are deleted together after
        // the loop.
        boolean[] mustDeleteColumns = new boolean[context.getSequenceCount()];
        int nToDeleteColumns = 0;
        for (int si=resultInterval.getMin(); si<=resultInterval.getMaxInclusive(); si++) {
            CharSequence inputSeq = context.residues.getSequence(si);
            List<SequenceAnnotation> annotationsToRemove;
            List<SequenceTrack> sequenceTracksToAdd;
            List<SequenceAnnotation> annotationsToAdd;
            List<SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment> residueAdjustments;
            List<DocumentFieldAndValue> documentFieldAndValues;
            List<DocumentNote> documentNotes;

            // For si == -1 the last list element is used, matching the extra result accepted by
            // resultIntervalFor.
            SequenceAnnotationGenerator.AnnotationGeneratorResult annotationGeneratorResult = (si == -1) ? annotationGeneratorResults.get(annotationGeneratorResults.size()-1) : annotationGeneratorResults.get(si);
            // A deletion request is only honoured when the edit handler allows deleting sequences;
            // otherwise the rest of the result is applied as usual.
            if(annotationGeneratorResult.isDeleteSequence() && context.editHandler.canDeleteSequences()) {
                if(si < 0) {
                    throw new IllegalArgumentException("Can't delete sequence index " + si + " from annotation generator " + annotationGeneratorUniqueId);
                }
                mustDeleteColumns[si] = true;
                nToDeleteColumns++;
                //Don't do anything else for this sequence, we're deleting it anyway.
                continue;
            } else {

                //Remove annotations
                annotationsToRemove = annotationGeneratorResult.getAnnotationsToRemove();
                if (resultsAreForGaplessSequences) {
                    annotationsToRemove = SequenceExtractionUtilities.adjustAnnotationsForGaps(inputSeq, annotationsToRemove);
                }
                if (!annotationsToRemove.isEmpty()) {
                    // The set of types lets each existing annotation be rejected by type before
                    // the set-membership test on the full annotation.
                    Set<SequenceAnnotation> remove = new HashSet<>(annotationsToRemove);
                    Set<String> types = new HashSet<>();
                    for (SequenceAnnotation annotationToRemove : remove) {
                        types.add(annotationToRemove.getType());
                    }
                    boolean updateAnnotationRenderings = false;
                    List<SequenceAnnotationWrapper> toRemove = context.annotationManager.getAnnotations(si, true, false);
                    for (SequenceAnnotationWrapper annotation : toRemove) {
                        if (types.contains(annotation.getType()) && remove.contains(annotation.getSequenceAnnotation())) {
                            context.annotationManager.removeAnnotation(annotation);
                            context.editHandler.annotationsChanged(si);
                            updateAnnotationRenderings = true;
                        }
                    }
                    // Renderings are refreshed once per sequence rather than once per removed
                    // annotation.
                    if (updateAnnotationRenderings) {
                        context.annotationManager.updateRenderings(si, si);
                    }
                }

                //Adjust sequence
                context.annotationManager.setUpdatesEnabled(false);
                residueAdjustments = annotationGeneratorResult.getResidueAdjustments();
                for (SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment residueAdjustment : residueAdjustments) {
                    int start = residueAdjustment.getFirstResidueToReplaceInclusive();
                    int end = residueAdjustment.getLastResidueToReplaceExclusive();

                    ImmutableSequence immutableSequence = residueAdjustment.getNewSequence();
                    // A whole new immutable sequence replaces the residues outright and skips the
                    // gap mapping and range edits below. This is only allowed when the current
                    // sequence is already immutable.
                    if(immutableSequence!= null) {
                        if (context.residues.getImmutableSequence(si) == null) {
                            throw new IllegalStateException("Can't replace non-immutable sequence at index " + si);
                        }
                        context.residues.setImmutableSequence(si, immutableSequence);
                        context.editHandler.sequenceChanged(si);
                        inputSeq = immutableSequence;
                        context.sequencesReplaced();
                        context.layout.invalidate();
                        continue;
                    }

                    // Positions are converted from ungapped to gapped. For gapped "A-CG", the
                    // ungapped range [1,3) (C,G) becomes start 2 and end gappedIndex(2)+1 = 4.
                    if (resultsAreForGaplessSequences) {
                        SequenceGapInformation sgi = new SequenceGapInformation(inputSeq);
                        if (start == end) { // This is an insertion.
                            // An insertion at the ungapped end has no residue to map, so it goes
                            // just after the last residue. In gapped "A-C" an insertion at 2 maps
                            // to gappedIndex(1)+1 = 3.
                            if (start > 0 && start == sgi.getUngappedSequenceLength()) {
                                start = sgi.getGappedIndex(start-1) + 1;
                            } else {
                                start = sgi.getGappedIndex(start);
                            }
                            end = start;
                        } else { // Not an insertion.  We need both start and end.
                            start = sgi.getGappedIndex(start);
                            end = sgi.getGappedIndex(end-1)+1;
                        }
                    }
                    // The end is checked after mapping, against the current gapped length.
                    if (end > context.residues.getSequenceLength(si)) {
                        throw new IllegalStateException("ResidueAdjustment " + residueAdjustment + " getLastResidueToReplaceExclusive must be <= sequenceLength(" + context.residues.getSequenceLength(si) + ") for generator " + annotationGeneratorUniqueId);
                    }
                    String residuesToInsert = residueAdjustment.getNewResidues();
                    if (start + residuesToInsert.length() == end &&
                            context.residues.getGaps(si, start,start+residuesToInsert.length()-1, null) == SequenceViewerResidues.Gaps.NONE &&
                            residuesToInsert.indexOf('-') < 0) {  //Same length, no gaps in the range or in the new residues: a simple in-place replace is enough
                        context.editHandler.overwriteResidues(si, start, residuesToInsert);
                        inputSeq = context.residues.getSequence(si);
                        continue;
                    }

                    // Any non-empty range is deleted first; a pure insertion (start == end)
                    // deletes nothing.
                    if (start < end) {
                        context.editHandler.deleteRegion(si, si, start, end-1, context.columnCount, false);
                    }

                    if(resultsAreForGaplessSequences) {
                        //The inserted residues may be shorter than the requested range (end-start), so pad with gaps
                        int nGapsToAddDueToRequestedInsertionRange = (end-start)-residuesToInsert.length();
                        // For example, a gapped range of 5 columns replaced by 3 residues gets 2
                        // gap characters appended. The same-length case was handled above by the
                        // in-place overwrite.
                        if(nGapsToAddDueToRequestedInsertionRange > 0) {
                            residuesToInsert = residuesToInsert + CharSequenceUtilities.repeatedCharSequence("-", nGapsToAddDueToRequestedInsertionRange).toString();
                            columnInsertionImpliedByEdits = true;
                        }
                    }

                    if(residuesToInsert.length() > 0) {
                        EditPosition editPosition = new EditPosition(si, start, residuesToInsert);
                        context.editHandler.insert(editPosition);
                    }
                    // Re-read so that the next adjustment maps its positions against the sequence
                    // as changed so far.
                    inputSeq = context.residues.getSequence(si);
                }
                // Generated documents are only added on the first application, so redoing the edit
                // does not add them again.
                if(!annotationsApplied) {
                    addGeneratedDocuments(context, annotationGeneratorResult, annotationGeneratorUniqueId);
                }

                //Adjustments could affect annotation locations, so deal with annotations now
                context.annotationManager.setUpdatesEnabled(true);
                // Existing annotations are only refreshed when residues changed and the sequence
                // has annotations.
                if (!residueAdjustments.isEmpty() && context.annotationManager.hasAnnotations(si)) {
                    context.annotationManager.refreshAnnotations(si, si);
                }

                //Add annotations and sequence tracks
                annotationsToAdd = annotationGeneratorResult.getAnnotationsToAdd();
                sequenceTracksToAdd = annotationGeneratorResult.getSequenceTracksToAdd();
                // Tracks go to the clipboard when the sequence supports tracks; otherwise their
                // annotations are merged into the plain annotation list.
                if(!sequenceTracksToAdd.isEmpty()) {
                    if(context.annotationManager.supportsTracks(si)) {
                        for (SequenceTrack track : sequenceTracksToAdd) {
                            // Track annotations are mapped against inputSeq, which already
                            // includes this sequence's residue adjustments.
                            if(resultsAreForGaplessSequences) {
                                List<SequenceAnnotation> annotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(inputSeq, track.getSequenceAnnotations(ProgressListener.EMPTY));
                                track.setAnnotations(annotations);
                            }
                            annotationClipboard.addSequenceTrack(context, si, track, undoState);
                        }
                    } else {
                        annotationsToAdd = new ArrayList<>(annotationsToAdd);   //copy so that the track annotations can be added to it
                        //Add all annotations to the annotationsToAdd list
                        for (SequenceTrack track : sequenceTracksToAdd) {
                            annotationsToAdd.addAll(track.getSequenceAnnotations(ProgressListener.EMPTY));
                        }
                    }
                }


                //Add all annotations in one group
                if(resultsAreForGaplessSequences) {
                    // Merged track annotations are mapped here together with the generator's own
                    // annotations.
                    annotationsToAdd = SequenceExtractionUtilities.adjustAnnotationsForGaps(inputSeq, annotationsToAdd);
                }
                if(!annotationsToAdd.isEmpty()) {
                    // The third argument is the inverse of undoState.
                    context.annotationManager.addAnnotations(si, annotationsToAdd, !undoState, false);
                    context.editHandler.annotationsChanged(si);
                }

                //Set document notes and fields
                documentFieldAndValues = annotationGeneratorResult.getDocumentFieldsToSet();
                // Each field set marks the sequence as changed.
                for(DocumentFieldAndValue documentFieldAndValue : documentFieldAndValues) {
                    context.documentEditor.setField(si, documentFieldAndValue);
                    context.editHandler.sequenceChanged(si);
                }
                documentNotes = annotationGeneratorResult.getDocumentNotesToSet();
                for(DocumentNote documentNote : documentNotes) {
                    // Notes are skipped for read-only sequences, while fields above are set
                    // without this check.
                    if (!context.isReadOnly(si)) {
                        context.documentEditor.setNote(si, documentNote);
                        context.editHandler.sequenceChanged(si);
                    }
                }

            }

        }
        // Only needed when gap padding was inserted, since padding is what can leave columns
        // empty.
        if(columnInsertionImpliedByEdits) {
            //Padding gaps were inserted, so handle the columns that are now fully covered
            markCoveredColumns(context);
        }
        // Queued tracks are added only after all residue edits, so their positions match the final
        // sequences.
        annotationClipboard.applyPending(context);
        context.annotationManager.refresh();

        // Sequence deletions run last, after all other per-sequence work has used the original
        // indexes.
        if(nToDeleteColumns > 0) {
            DeleteSelection.deleteColumns(context, mustDeleteColumns);
        }
        //Annotation generator processing is now finished
        annotationsApplied = true;

        return null;
    }

    /**
     * Add documents generated by an annotation generator, in a task run through a {@link DelayDialog}.
     *
     * @param context The sequence viewer context
     * @param annotationGeneratorResult The result containing the generated documents
     * @param annotationGeneratorUniqueId The uniqueId of the {@link SequenceAnnotationGenerator}
     */
    public static void addGeneratedDocuments(final SequenceViewerContext context, final SequenceAnnotationGenerator.AnnotationGeneratorResult annotationGeneratorResult, final String annotationGeneratorUniqueId) {
        // Nothing is scheduled when the result has no generated documents.
        if(!annotationGeneratorResult.getGeneratedDocuments().isEmpty()) {
            DelayDialog.executeTask(null, "Adding generated documents", () -> {
                // The documents are added without lineage while the viewer is editing or when the
                // result also changes annotations. Otherwise they are recorded as derived from the
                // viewer's documents through the generator's unique id.
                if (context.editHandler.isEditing() || !annotationGeneratorResult.isEmpty()) {
                    DocumentUtilities.addAndReturnGeneratedDocuments(annotationGeneratorResult.getGeneratedDocuments(), false, Collections.emptyList(), true, null);
                } else {
                    DocumentUtilities.addGeneratedDocumentsWithLineage(annotationGeneratorResult.getGeneratedDocuments(), true, null, annotationGeneratorUniqueId, Arrays.asList(context.getDocuments()), true, ProgressListener.EMPTY);
                }
            });
        }
    }

    /**
     * Checks whether the edit handler lets the sequences in the result interval be edited. The
     * third flag is false only for the restriction site generator.
     */
    public boolean canApply(SequenceViewerContext context) {
        Interval resultInterval = resultIntervalFor(context, annotationGeneratorResults);
        return context.editHandler.canEdit(resultInterval.getMin(), resultInterval.getMaxExclusive(), !isRestrictionSiteGenerator());
    }

    /**
     * Finds each run of consecutive columns in which every potentially covering sequence is empty,
     * and deletes that run from all sequences in one call. It then resumes the scan after the run.
     */
    private void markCoveredColumns(SequenceViewerContext context) {
        for(int c = 0; c < context.columnCount; c++) {
            if(isColumnCovered(context, c)) {
                int sequencePlusOne = c;
                // Extends the run while the next column is also empty, without going past the last
                // column.
                while(sequencePlusOne + 1 < context.columnCount && isColumnCovered(context, sequencePlusOne+1)) {
                    sequencePlusOne++;
                }
                context.editHandler.deleteRegion(0, context.getSequenceCount()-1, c, sequencePlusOne, context.columnCount, false);
                c = sequencePlusOne;
            }
        }
    }

    /**
     * Returns false as soon as one potentially covering sequence has a residue in the column. It
     * also returns true when no sequence is listed for the column.
     */
    private boolean isColumnCovered(SequenceViewerContext context, int columnToCheck) {
        int[] potentialSequencesCoveringArray = context.residues.coverage.getPotentialSequencesCoveringArray(columnToCheck);
        for (int sequenceIndex : potentialSequencesCoveringArray) {
            if(!context.residues.isEmptyAt(sequenceIndex, columnToCheck)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Despite its name, this only renames the incoming tracks so they don't clash; nothing is
     * applied to the viewer here.
     */
    public void applyResults(SequenceViewerContext context) {
        addTrackNamesUnique(context, annotationGeneratorResults);
    }

    /**
     * Gathers the names of every track in every track set, then renames the tracks of each result
     * in the result interval against that set. Index -1 uses the last result, as in apply2.
     */
    public static void addTrackNamesUnique(SequenceViewerContext context, List<SequenceAnnotationGenerator.AnnotationGeneratorResult> annotationGeneratorResults) {
        Interval interval = resultIntervalFor(context, annotationGeneratorResults);
        Set<String> allTrackNames = new LinkedHashSet<>();
        for (AnnotationTrackSet annotationTrackSet : context.annotationManager.getTrackSets()) {
            for (SequenceViewerAnnotationTrack track : annotationTrackSet.getTracks()) {
                String name = track.getSequenceTrack().getName();
                allTrackNames.add(name);
            }
        }
        for(int i = interval.getMin(); i <= interval.getMaxInclusive(); i++) {
            SequenceAnnotationGenerator.AnnotationGeneratorResult annotationGeneratorResult = (i == -1) ? annotationGeneratorResults.get(annotationGeneratorResults.size()-1) : annotationGeneratorResults.get(i);
            List<SequenceTrack> tracks = annotationGeneratorResult.getSequenceTracksToAdd();
            makeTrackNamesUnique(allTrackNames, tracks);
        }
    }

    /**
     * Each track is renamed in place to whatever name getUniqueTrackName returns for the existing
     * names.
     */
    private static void makeTrackNamesUnique(Set<String> allTrackNames, List<SequenceTrack> tracks) {
        for (SequenceTrack track : tracks) {
            String name = track.getName();
            track.setName(SequenceTrack.Manager.getUniqueTrackName(allTrackNames, name));
        }
    }

    /**
     * Renames the given tracks against the names already on the document and does not attach them.
     * It returns early when there are no tracks or the document has no track manager.
     */
    public static void addTracksWithUniqueNames(SequenceDocument seq, List<SequenceTrack> tracksToAdd) {
        if(tracksToAdd.isEmpty()) {
            return;
        }
        SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(seq);
        if(trackManager == null) {
            return;
        }
        Set<String> existingTrackNames = new LinkedHashSet<>();
        for(SequenceTrack existingTrack : trackManager.getTracks()) {
            existingTrackNames.add(existingTrack.getName());
        }
        makeTrackNamesUnique(existingTrackNames, tracksToAdd);
    }

    /**
     * Results from the restriction site generator are never applicable here.
     */
    @Override
    public boolean isApplicableTo(SequenceViewerContext context) {
        return !isRestrictionSiteGenerator();
    }

    /**
     * Each application stays a separate edit and is never merged with a neighbouring one.
     */
    @Override
    public boolean canCoalesceWith(SequenceViewerContext context) {
        return false;
    }

    private boolean isRestrictionSiteGenerator() {
        return "com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator".equals(annotationGeneratorUniqueId);
    }

}
