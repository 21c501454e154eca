/*
 * Applies a list of annotation-generator results to the sequences of a SequenceViewerManager as
 * one edit operation. computeInterval checks that there is one result per sequence, or one extra
 * trailing result when a consensus exists (addressed as index -1), and narrows the work to the
 * span of results that carry anything. apply walks that span: it removes annotations, replaces or
 * inserts residues, adds tracks, annotations, fields and notes, and marks sequences for deletion.
 * Those deletions, and the dropping of all-blank columns, happen only after every other edit. The
 * applied flag makes generated documents get added on the first apply only, and the static helpers
 * rename incoming tracks so their names differ from existing ones.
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
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResult;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.SequenceViewerResidues;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackGroup;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationEditCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

public class ApplyAnnotationGeneratorResults extends EditOperation {
    /**
     * One result per sequence index, optionally followed by one more result for the consensus
     * sequence.
     */
    public final List<AnnotationGeneratorResult> results;
    /**
     * When true, residue positions and annotation intervals in the results count only non-gap
     * residues and are mapped to gapped positions before use.
     */
    public final boolean resultsAreForGapless;
    private final String generatorUniqueId;
    private AnnotationEditCollector resultAccumulator = new AnnotationEditCollector();
    /**
     * Set at the end of apply, so any later apply of the same operation skips adding generated
     * documents again.
     */
    private boolean applied = false;

    public ApplyAnnotationGeneratorResults(List<AnnotationGeneratorResult> results, boolean resultsAreForGapless, String generatorUniqueId) {
        this.results = results;
        this.resultsAreForGapless = resultsAreForGapless;
        this.generatorUniqueId = generatorUniqueId;
    }

    @Override
    public boolean requiresSelection(SequenceViewerManager m) {
        return false;
    }

    @Override
    public boolean isUndoable(SequenceViewerManager m) {
        // The one generator matched by isRestrictionSiteGenerator is not undoable, and the same
        // flag is passed to canEditSequences in isApplicable.
        return !isRestrictionSiteGenerator();
    }

    @Override
    public String toString() {
        return "EditingActionApplyAnnotationGeneratorResults size=" + results.size() + " resultsAreForGaplessSequences=" + resultsAreForGapless + " annotationGeneratorUniqueId=" + generatorUniqueId;
    }

    /**
     * Returns a half-open range of sequence indexes, where -1 stands for the trailing result.
     * Example: with 3 sequences, a consensus and 4 results, where only results[3] and results[1]
     * are non-empty, i=-1 reads results[3] and sets begin=end=-1, and i=1 sets end=1, giving
     * Interval(-1,2). It throws IllegalArgumentException on a size mismatch.
     */
    private static Interval computeInterval(SequenceViewerManager m, List<AnnotationGeneratorResult> results1) {
        // Accepts exactly getSequenceCount() results, or getSequenceCount()+1 when there is a
        // consensus sequence.
        if(results1.size() != m.getSequenceCount()) {
            if(!m.hasConsensusSequence()) {
                throw new IllegalArgumentException("annotation generator results size=" + results1.size() + " but number of sequences=" + m.getSequenceCount());
            }
            else if(results1.size() != m.getSequenceCount()+1) {
                throw new IllegalArgumentException("annotation generator results size=" + results1.size() + " but number of sequences=" + m.getSequenceCount());
            }
        }

        // A single-sequence result list skips the scan. Its index equal to the sequence count
        // means the trailing result, so with 3 sequences index 3 becomes Interval(-1,0).
        if(results1 instanceof AnnotationGeneratorResultsOnSingleSequence) {
            int index = ((AnnotationGeneratorResultsOnSingleSequence) results1).getResultIndex();
            if(index == m.getSequenceCount()) {
                index = -1;
            }
            return new Interval(index,index+1);
        }

        // begin starts above any index and end below -1, so the first non-empty result sets both,
        // and end still at -2 means no result had anything to apply.
        int begin = m.getSequenceCount();
        int end = -2;

        // index -1 stands for the extra result at the end of the list
        for(int i=-1;i<m.getSequenceCount();i++) {
            int resultIndex = i == -1 ? m.getSequenceCount() : i;
            // With no extra result, the slot for i=-1 lies past the end of the list and is
            // skipped.
            if(resultIndex==results1.size()) {
                continue;
            }
            AnnotationGeneratorResult result = results1.get(resultIndex);
            // A result counts as work if it has edits or at least one generated document.
            if(!result.isEmpty() || !result.getGeneratedDocuments().isEmpty()) {
                if(i > end) {
                    end = i;
                }
                if(i < begin) {
                    begin = i;
                }
            }
        }
        if(end == -2) {
            return new Interval(0,0);
        }

        // end is an inclusive index, so one is added to make the half-open upper bound.
        return new Interval(begin, end+1);
    }

    @Override
    public EditOperation apply(SequenceViewerManager m, boolean updateTracks, boolean updateCaret) {
        Interval resultsInterval = computeInterval(m, results);

        Logs.fine("Applying annotation generator results for " + generatorUniqueId + " when #sequences=" + m.getSequenceCount() + " sequenceInterval=" + resultsInterval);

        // Sequences to delete are only flagged here and removed after the loop, so the indexes
        // used for the other results stay valid.
        boolean[] deleteSequence = new boolean[m.getSequenceCount()];
        int numberOfSequencesToDelete = 0;

        // Set once gap padding has been inserted, which triggers the removal of all-blank columns
        // at the end.
        boolean includesGaps = false;

        for(int i=resultsInterval.getMin();i<=resultsInterval.getMaxInclusive();i++) {
            CharSequence sequence = m.residues.getResidues(i);
            // Index -1 selects the last result, the one for the consensus sequence.
            AnnotationGeneratorResult result = i == -1 ? results.get(results.size()-1) : results.get(i);

            // A deletion skips every other part of that sequence's result. When the editor can't
            // delete sequences, the flag is ignored and the remaining edits are applied. The
            // consensus (-1) can never be deleted.
            if(result.isDeleteSequence() && m.editor.canDeleteSequences()) {
                if(i<0)  {
                    throw new IllegalArgumentException("Can't delete sequence index " + i + " from annotation generator " + generatorUniqueId);
                }
                deleteSequence[i] = true;
                numberOfSequencesToDelete++;
                continue;
            }

            List<SequenceAnnotation> annotationsToRemove = result.getAnnotationsToRemove();
            if(resultsAreForGapless) {
                // Removal targets are mapped to gapped coordinates so that they compare equal to
                // the annotations stored in the viewer.
                annotationsToRemove = SequenceExtractionUtilities.adjustAnnotationsForGaps(
                        sequence,
                        annotationsToRemove
                );
            }

            final int finalIndex = i;

            if (!annotationsToRemove.isEmpty()) {
                // Types are gathered first as a cheap filter before the set lookup on the whole
                // annotation. Duplicates in the list collapse into the set.
                Set<SequenceAnnotation> annotationsToRemoveUnique = new HashSet<SequenceAnnotation>(annotationsToRemove);
                Set<String> typesToRemove = new HashSet<String>();
                for (SequenceAnnotation sequenceAnnotation : annotationsToRemoveUnique) {
                    typesToRemove.add(sequenceAnnotation.getType());
                }

                boolean someRemoved = false;
                for(SequenceAnnotationWrapper wrapper : m.annotations.getAnnotations(finalIndex, true, false)) {
                    if(typesToRemove.contains(wrapper.getType()) && annotationsToRemoveUnique.contains(wrapper.getSequenceAnnotation())) {
                        m.annotations.removeAnnotation(wrapper);
                        m.editor.annotationsChanged(i);
                        someRemoved = true;
                    }
                }
                if (someRemoved) {
                    // The annotations of this sequence are invalidated once, after all removals,
                    // and only if something was removed.
                    m.annotations.invalidateAnnotations(finalIndex, finalIndex);
                }
            }
            // Auto-update stays off during the residue edits and is turned back on below, after
            // which annotations are updated once.
            m.annotations.setAutoUpdate(false);
            List<ResidueAdjustment> residueAdjustments = result.getResidueAdjustments();

            for (ResidueAdjustment adjustment : residueAdjustments) {
                // The range is half-open in residue coordinates, and those coordinates are
                // ungapped when resultsAreForGapless.
                final int begin = adjustment.getFirstResidueToReplaceInclusive();
                int end = adjustment.getLastResidueToReplaceExclusive();

                ImmutableSequence replacementSequence = adjustment.getNewSequence();
                // A whole-sequence replacement is allowed only when the stored sequence is
                // immutable. sequence is refreshed so later gap mapping uses the new residues, and
                // continue skips the range edit.
                if(replacementSequence != null) {
                    if(m.residues.getImmutableSequence(i) == null) {
                        throw new IllegalStateException("Can't replace non-immutable sequence at index " + i);
                    }
                    m.residues.setSequence(i, replacementSequence);
                    m.editor.sequenceChanged(i);
                    sequence = replacementSequence;
                    m.sequencesChanged();
                    m.view.refresh();
                    continue;
                }

                int beginGapped = begin;
                int endGapped = end;
                if(resultsAreForGapless) {
                    final SequenceGapInformation gapless = new SequenceGapInformation(sequence);
                    // An insertion at the ungapped length has no residue to map, so the last
                    // residue is mapped and the position moves one past it. Example: "ACG" stored
                    // as "A-CG" with begin=3 gives getGappedIndex(2)+1=4. Any other insertion goes
                    // before the residue at begin.
                    if(begin == end) {  // applying an insertion
                        if(begin > 0 && begin == gapless.getUngappedSequenceLength() ) { //inserting at end
                            beginGapped = gapless.getGappedIndex(beginGapped - 1) + 1;
                        }
                        else {
                            beginGapped = gapless.getGappedIndex(beginGapped);
                        }
                        endGapped = beginGapped;
                    }
                    else {
                        beginGapped = gapless.getGappedIndex(beginGapped);
                        // The first residue and the last residue (end-1) are mapped, so gaps
                        // inside the range are covered. Example: "A-CG" with ungapped 0..2 gives
                        // gapped begin 0 and end getGappedIndex(1)+1=3, spanning "A-C".
                        endGapped = gapless.getGappedIndex(endGapped - 1) + 1;
                    }
                }

                if(endGapped > m.residues.getLength(i)) {
                    throw new IllegalStateException("ResidueAdjustment " + adjustment + " getLastResidueToReplaceExclusive must be <= sequenceLength("+m.residues.getLength(i)+") for generator " + generatorUniqueId);
                }

                String replacement = adjustment.getNewResidues();
                // An in-place replace is used only when the replacement fills the range exactly,
                // the range holds no gaps and the replacement has no '-', so no column shifts.
                boolean aligned = beginGapped + replacement.length() == endGapped &&
                        m.residues.getGaps(i, beginGapped, beginGapped+replacement.length()-1, null) == SequenceViewerResidues.Gaps.NONE &&
                        replacement.indexOf('-') < 0;

                if (aligned) {
                    m.editor.replaceResidues(i, beginGapped, replacement);
                    // sequence is refreshed after each adjustment, so the next adjustment's gap
                    // mapping sees the current residues.
                    sequence = m.residues.getResidues(i);
                    continue;
                } else {
                    if (beginGapped < endGapped) {
                        // Otherwise the gapped range is deleted, and the replacement is inserted
                        // at its start.
                        m.editor.deleteResidues(i, i, beginGapped, endGapped - 1, m.alignmentLength, false);
                    }

                    if(resultsAreForGapless) {
                        // In gapless mode a shorter replacement is padded with '-' up to the
                        // deleted width, keeping the columns aligned. For example, 5 columns
                        // replaced by "AC" become "AC---". The all-blank columns left by this are
                        // removed later by applyGapColumns.
                        int difference = endGapped - beginGapped - replacement.length();
                        if(difference > 0) {
                            replacement += CharSequenceUtilities.repeatedCharSequence("-", difference).toString();
                            includesGaps = true;
                        }
                    }

                    if (replacement.length() > 0) {
                        ResidueInsertion residueInsertion = new ResidueInsertion(i, beginGapped, replacement);
                        m.editor.insertResidues(residueInsertion);
                    }

                    sequence = m.residues.getResidues(i);
                }

            }

            // Skipped on re-apply, so generated documents are not added twice.
            if(!applied) {
                addGeneratedDocuments(m, result, generatorUniqueId);
            }

            m.annotations.setAutoUpdate(true);
            // Annotations are repositioned once after all residue changes, and only when the
            // sequence has any.
            if (!residueAdjustments.isEmpty()) {
                if (m.annotations.hasAnnotations(i)) {
                    m.annotations.updateAnnotations(i, i);
                }
            }

            List<SequenceAnnotation> annotationsToAdd = result.getAnnotationsToAdd();
            List<SequenceTrack> trackToAdd = result.getSequenceTracksToAdd();
            // When the sequence can't hold tracks, the tracks' annotations are added as plain
            // annotations to a copy of the list, so the result's own list is left unchanged.
            if(!trackToAdd.isEmpty()) {
                if(!m.annotations.supportsTracks(i)) {
                    annotationsToAdd = new ArrayList<SequenceAnnotation>(annotationsToAdd);
                    for(SequenceTrack track : trackToAdd) {
                        annotationsToAdd.addAll(track.getSequenceAnnotations(ProgressListener.EMPTY));
                    }
                }
                else {
                    for(SequenceTrack track : trackToAdd) {
                        if(resultsAreForGapless) {
                            // The track's annotations are mapped to gapped coordinates against the
                            // final residues before the track is added.
                            track.setAnnotations(SequenceExtractionUtilities.adjustAnnotationsForGaps(
                                    sequence,
                                    track.getSequenceAnnotations(ProgressListener.EMPTY)
                            ));
                        }
                        addTrack(m, i, track, updateCaret);
                    }
                }
            }

            // Plain annotations, including any flattened from tracks above, are mapped against the
            // residues as they stand after the residue adjustments.
            if(resultsAreForGapless) {
                annotationsToAdd = SequenceExtractionUtilities.adjustAnnotationsForGaps(
                        sequence,
                        annotationsToAdd
                );
            }
            if(!annotationsToAdd.isEmpty()) {
                m.annotations.addAnnotations(i, annotationsToAdd, !updateCaret, false);
                m.editor.annotationsChanged(i);
            }

            for(DocumentFieldAndValue field : result.getDocumentFieldsToSet()) {
                m.documentData.setField(i, field);
                m.editor.sequenceChanged(i);
            }
            for(DocumentNote note : result.getDocumentNotesToSet()) {
                // Notes are skipped for read-only sequences, while fields above are set
                // regardless.
                if(!m.isReadOnly(i)) {
                    m.documentData.setNote(i, note);
                    m.editor.sequenceChanged(i);
                }
            }
        }
        // Runs once, after every sequence has been edited.
        if(includesGaps) {
            applyGapColumns(m);
        }

        finishEdit(m);

        m.annotations.fireAnnotationsChanged();

        if(numberOfSequencesToDelete > 0) {
            // Deletions come last, after finishEdit and the annotation event, using the flags
            // gathered in the loop.
            SequenceDeleter.deleteSequences(m, deleteSequence);
        }
        applied = true;
        return null;
    }

    /**
     * Runs the add as a DelayDialog task. If the editor has pending edits or the result carries
     * edits, the documents are added without lineage. Otherwise they are added with lineage
     * linking them to the viewer's documents and the generator id.
     */
    public static void addGeneratedDocuments(final SequenceViewerManager m, final AnnotationGeneratorResult result, final String id) {
        if(!result.getGeneratedDocuments().isEmpty()) {
            DelayDialog.executeTask(null, "Adding generated documents", new Runnable() {
                @Override
                public void run() {
                    if (m.editor.hasPendingEdits() || !result.isEmpty()) {
                        DocumentUtilities.addAndReturnGeneratedDocuments(result.getGeneratedDocuments(), false, Collections.emptyList(), true, null);
                    } else {
                        DocumentUtilities.addGeneratedDocumentsWithLineage(result.getGeneratedDocuments(), true, null, id, Arrays.asList(m.getDocuments()), true, ProgressListener.EMPTY);
                    }
                }
            });
        }
    }

    /**
     * Checks editability over the same span that apply will touch, and throws like computeInterval
     * on a size mismatch.
     */
    public boolean isApplicable(SequenceViewerManager m) {
        Interval indexes = computeInterval(m, this.results);
        return m.editor.canEditSequences(indexes.getMin(), indexes.getMaxExclusive(), !isRestrictionSiteGenerator());
    }

    /**
     * Scans columns left to right, extends each run of blank columns, and deletes that run from
     * every sequence in one call. For example, blank columns 4, 5 and 6 cause one deleteResidues
     * over 4..6, and i then jumps to 6.
     */
    private void applyGapColumns(SequenceViewerManager m) {
        for(int i=0;i<m.alignmentLength;i++) {
            if(isColumnCovered(m, i)) {
                int j=i;
                while(j+1<m.alignmentLength && isColumnCovered(m, j+1)) {
                    j++;
                }
                m.editor.deleteResidues(0, m.getSequenceCount()-1, i, j, m.alignmentLength, false);
                i=j;
            }
        }
    }

    /**
     * True when every sequence that may cover the column is blank there, so a column that no
     * sequence covers also counts as true.
     */
    private boolean isColumnCovered(SequenceViewerManager m, int col) {
        for(int seq : m.residues.sequenceCoverage.getPotentialSequencesCoveringArray(col)) {
            if(!m.residues.isBlank(seq, col)) {
                return false;
            }
        }
        return true;
    }

    public void renameTracks(SequenceViewerManager m) {
        renameTracksInCollection(m, results);
    }

    /**
     * Collects the names of the tracks in every track group, then renames the new tracks of each
     * result in the computed span against that set.
     */
    public static void renameTracksInCollection(SequenceViewerManager m, List<AnnotationGeneratorResult>list) {
        Interval interval = computeInterval(m, list);
        Set<String> existingTrackNames = new LinkedHashSet<String>();
        for(AnnotationTrackGroup group : m.annotations.getTrackGroups()) {
            for(SequenceViewerAnnotationTrack track : group.getTracks()) {
                existingTrackNames.add(track.getTrack().getName());
            }
        }
        for(int i=interval.getMin(); i <= interval.getMaxInclusive();i++) {
            AnnotationGeneratorResult result = i == -1 ? list.get(list.size()-1) : list.get(i);
            renameTracksUniquely(existingTrackNames, result.getSequenceTracksToAdd());
        }
    }

    /**
     * Each track takes the name getUniqueTrackName returns for its current name and the existing
     * names.
     */
    private static void renameTracksUniquely(Set<String> existingTrackNames, List<SequenceTrack> tracksToRename) {
        for(SequenceTrack track : tracksToRename) {
            String newName = SequenceTrack.Manager.getUniqueTrackName(existingTrackNames, track.getName());
            track.setName(newName);
        }
    }

    /**
     * Does nothing when there are no new tracks or the document has no track manager. Otherwise it
     * renames against the document's own track names.
     */
    public static void renameTracksInDocument(SequenceDocument document, List<SequenceTrack> newTracks) {
        if(newTracks.isEmpty()) {
            return;
        }
        final SequenceTrack.Manager manager = SequenceTrack.getTrackManager(document);
        if(manager == null) {
            return;
        }
        Set<String> existingTrackNames = new LinkedHashSet<String>();
        for(SequenceTrack track : manager.getTracks()) {
            existingTrackNames.add(track.getName());
        }
        renameTracksUniquely(existingTrackNames, newTracks);
    }

    /**
     * Compares the id with one fixed generator id; a null id gives false.
     */
    private boolean isRestrictionSiteGenerator() {
        return "com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator".equals(generatorUniqueId);
    }

}
