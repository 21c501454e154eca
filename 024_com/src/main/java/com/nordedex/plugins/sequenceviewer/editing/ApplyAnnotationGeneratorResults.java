/*
 * Applies a list of annotation generator results to the viewer. The list holds one result per
 * sequence, plus an optional last entry for the consensus, which is addressed as index -1.
 * getResultInterval checks the list size and finds the span of sequences with non-empty results.
 * apply then works through each sequence in that span in a fixed order: remove listed annotations,
 * apply residue adjustments, resync annotations, add tracks, add annotations, then set fields and
 * notes. When gapless is set, result coordinates ignore gaps; they are mapped to alignment columns
 * through originalResidues, which is re-read after every edit. Static helpers rename incoming
 * tracks so their names do not clash with existing ones.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.AlignmentGaps;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationGroup;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.TrackAnnotationApplier;
import com.nordedex.plugins.sequenceviewer.annotations.TrackedAnnotation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

import unnamed.DebugLog;

/**
 * Edit operation for applying AnnotationGeneratorResults to a sequence
 */
public class ApplyAnnotationGeneratorResults extends EditOperation {
    /**
     * Indexed by sequence index; when an extra entry is present it is the last one and belongs to
     * the consensus.
     */
    public final List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results;
    /**
     * True when result coordinates count only residues, so they must be mapped to gapped alignment
     * positions before use.
     */
    public final boolean gapless;
    private final String generatorId;
    /**
     * Collects track additions across all sequences in one apply; finish runs after the loop.
     */
    private TrackAnnotationApplier trackApplier = new TrackAnnotationApplier();

    public ApplyAnnotationGeneratorResults(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results, boolean gapless, String generatorId) {
        this.results = results;
        this.gapless = gapless;
        this.generatorId = generatorId;
    }

    @Override
    public String toString() {
        return "EditingActionApplyAnnotationGeneratorResults size=" + results.size() + " resultsAreForGaplessSequences=" + gapless +
                " annotationGeneratorUniqueId=" + generatorId;
    }


    /**
     * Returns the range of sequence indices (-1 for the consensus) whose results are not empty.
     */
    private static Interval getResultInterval(SequenceViewer viewer, List<SequenceAnnotationGenerator.AnnotationGeneratorResult> list) {
        // The list must have exactly one entry per sequence, or one more when the viewer allows a
        // consensus result; any other size throws.
        if (list.size() != viewer.getSequenceCount()) {
            if (!viewer.allowsExtraResult()) {
                throw new IllegalArgumentException("annotation generator results size=" + list.size() +
                        " but number of sequences=" + viewer.getSequenceCount());
            }
            if (list.size() != viewer.getSequenceCount() + 1) {
                throw new IllegalArgumentException("annotation generator results size=" + list.size() +
                        " but number of sequences=" + viewer.getSequenceCount());
            }
        }
        // A single-sequence result list names its own index; the consensus, at index
        // sequenceCount, becomes -1.
        if (list instanceof SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence) {
            int resultIndex = ((SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence)list).getResultIndex();
            //consensus result index is number of sequences, so map to -1
            if (resultIndex == viewer.getSequenceCount()) resultIndex = -1;
            return new Interval(resultIndex, resultIndex + 1);
        }

        int firstIndex = viewer.getSequenceCount();
        int lastIndex = -2;
        // Scanning starts at -1 for the consensus, which reads list entry sequenceCount; when the
        // list has no extra entry, listIndex equals the size and the consensus is skipped.
        for (int i = -1; i < viewer.getSequenceCount(); i++) {
            int listIndex = i == -1 ? viewer.getSequenceCount() : i;
            if (listIndex == list.size() || list.get(listIndex).isEmpty()) continue;
            if (i > lastIndex) lastIndex = i;
            if (i < firstIndex) firstIndex = i;
        }
        // With no non-empty result, an empty interval is returned. Otherwise, for example, with 3
        // sequences and only entry 1 and the consensus non-empty, first is -1 and last is 1,
        // giving Interval(-1, 2). Empty results inside the span are still visited by apply.
        if (lastIndex == -2) return new Interval(0, 0);
        return new Interval(firstIndex, lastIndex + 1);
    }

    @Override
    public EditOperation apply(SequenceViewer viewer, boolean saveInUndoStack, boolean doAnnotateOnly) {
        boolean needToRemoveEmptyColumns = false;
        Interval interval = getResultInterval(viewer, results);
        DebugLog.log("Applying annotation generator results for " + generatorId + " when #sequences=" + viewer.getSequenceCount() + " sequenceInterval=" + interval);
        for (int sequenceIndex = interval.getMin(); sequenceIndex <= interval.getMaxInclusive(); sequenceIndex++) {
            CharSequence originalResidues = viewer.alignment.getSequence(sequenceIndex);
            // Index -1 reads the last list entry, the consensus result.
            SequenceAnnotationGenerator.AnnotationGeneratorResult result = sequenceIndex == -1 ?
                    results.get(results.size()-1) :
                    results.get(sequenceIndex);
            List<SequenceAnnotation> annotations = result.getAnnotationsToRemove();
            // Gap-adjusting the removal list makes its coordinates match those of the stored
            // annotations before comparing.
            if (gapless) annotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(originalResidues, annotations);
            if (!annotations.isEmpty()) {
                Set<SequenceAnnotation> toRemove = new HashSet<SequenceAnnotation>(annotations);
                // Type is checked first as a cheap filter before the set lookup on the whole
                // annotation.
                Set<String> types = new HashSet<String>();
                for (SequenceAnnotation annotation : toRemove) {
                    types.add(annotation.getType());
                }
                boolean changed = false;
                for (TrackedAnnotation tracked : viewer.annotations.getAnnotations(sequenceIndex, true, false)) {
                    if (types.contains(tracked.getType()) && toRemove.contains(tracked.getAnnotation())) {
                        viewer.annotations.removeAnnotation(tracked);
                        viewer.sequenceEditor.markAnnotationsChanged(sequenceIndex);
                        changed = true;
                    }
                }
                // Refreshed once after all removals for this sequence rather than after each one.
                if (changed) viewer.annotations.refreshAnnotations(sequenceIndex, sequenceIndex);
            }
            // Annotation updates stay off during the residue edits and are turned back on
            // afterwards, so annotations are resynced once, not after each edit.
            viewer.annotations.setUpdatesEnabled(false);

            //apply residue adjustments before adding annotations
            List<SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment> adjustments = result.getResidueAdjustments();
            for (SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment adjustment : adjustments) {
                int replaceStart = adjustment.getFirstResidueToReplaceInclusive();
                int replaceEnd = adjustment.getLastResidueToReplaceExclusive();
                ImmutableSequence newSequence = adjustment.getNewSequence();
                // A whole new sequence replaces the current one, and only if the viewer holds it
                // as immutable. originalResidues follows it so later gap maps use the new
                // residues. continue skips the coordinate-based steps.
                if (newSequence != null) {
                    if (viewer.alignment.getImmutableSequence(sequenceIndex) != null) {
                        viewer.alignment.replaceSequence(sequenceIndex, newSequence);
                        viewer.sequenceEditor.markSequenceChanged(sequenceIndex);
                        originalResidues = newSequence;
                        viewer.refreshSequences();
                        viewer.viewCache.invalidate();
                    } else throw new IllegalStateException("Can't replace non-immutable sequence at index " + sequenceIndex);
                    continue;
                }
                //translate ungapped to gapped coordinates
                if (gapless) {
                    SequenceGapInformation map = new SequenceGapInformation(originalResidues);
                    // An insertion at the ungapped length has no gapped index, so it is placed one
                    // past the last residue's column. For example, in "A-C" the ungapped length is
                    // 2, so an insertion at 2 goes at column 2 + 1 = 3.
                    if (replaceStart == replaceEnd) {
                        //an insertion at the end of the sequence goes just after the last residue
                        replaceStart = replaceStart > 0 && replaceStart == map.getUngappedSequenceLength() ? map.getGappedIndex(replaceStart-1)+1 :
                                map.getGappedIndex(replaceStart);
                        replaceEnd = replaceStart;
                    } else {
                        // The exclusive end is mapped through the last replaced residue, plus one.
                        // For example, in "A-CG" the ungapped range [1, 3) becomes columns [2, 4).
                        replaceStart = map.getGappedIndex(replaceStart);
                        replaceEnd = map.getGappedIndex(replaceEnd-1) + 1;
                    }
                }
                if (replaceEnd > viewer.alignment.getSequenceLength(sequenceIndex)) {
                    throw new IllegalStateException("ResidueAdjustment " + adjustment + " getLastResidueToReplaceExclusive must be <= sequenceLength("
                                                    + viewer.alignment.getSequenceLength(sequenceIndex)+") for generator " + generatorId);
                }
                String replaceString = adjustment.getNewResidues();
                //if we have the same number of characters to replace, with different residues, and each residue directly replaces
                //the character at the corresponding position
                if (replaceStart + replaceString.length() == replaceEnd && viewer.alignment.getGaps(sequenceIndex, replaceStart, replaceStart + replaceString.length()-1, null) == AlignmentGaps.Gaps.NONE &&
                        replaceString.indexOf('-') < 0) {
                    //apply as normal edits
                    viewer.sequenceEditor.replaceResidues(sequenceIndex, replaceStart, replaceString);
                    // Re-read after each adjustment so the next gap map and the later annotation
                    // adjustments see the current residues.
                    originalResidues = viewer.alignment.getSequence(sequenceIndex);
                } else {
                    //remove existing residues
                    if (replaceStart < replaceEnd) {
                        //there are some residues to replace
                        viewer.sequenceEditor.deleteRegion(sequenceIndex, sequenceIndex, replaceStart, replaceEnd - 1, viewer.columnCount, false);
                    }
                    //if gapless we may need to add extra gaps
                    if (gapless) {
                        // Fewer new residues than replaced columns are padded with gaps. For
                        // example, 5 columns replaced by "AC" become "AC---". Columns that end up
                        // all gaps are removed after the loop.
                        int missingChars = replaceEnd - replaceStart - replaceString.length();
                        if (missingChars > 0) {
                            replaceString = replaceString + CharSequenceUtilities.repeatedCharSequence("-", missingChars).toString();
                            needToRemoveEmptyColumns = true;
                        }
                    }
                    if (replaceString.length() > 0) {
                        viewer.sequenceEditor.applyEdit(new RegionReplaceEdit(sequenceIndex, replaceStart, replaceString));
                    }
                    originalResidues = viewer.alignment.getSequence(sequenceIndex);
                }
            }

            viewer.annotations.setUpdatesEnabled(true);
            // Annotation positions are refreshed only if residues actually changed and the
            // sequence has annotations.
            if (!adjustments.isEmpty() && viewer.annotations.hasAnnotations(sequenceIndex)) {
                viewer.annotations.updateAnnotations(sequenceIndex, sequenceIndex);
            }

            List<SequenceAnnotation> toAdd = result.getAnnotationsToAdd();
            List<SequenceTrack> tracks = result.getSequenceTracksToAdd();

            //if sequence has no tracks, we return the tracks as annotations
            if (!tracks.isEmpty()) {

                if (!viewer.annotations.supportsTracks(sequenceIndex)) {
                    //return tracks as annotations
                    toAdd = new ArrayList<SequenceAnnotation>(toAdd);
                    for (SequenceTrack track : tracks) {
                        toAdd.addAll(track.getSequenceAnnotations(ProgressListener.EMPTY));
                    }
                } else {
                    //add to sequence's tracks
                    for (SequenceTrack track : tracks) {
                        // Track annotations are gap-adjusted one track at a time, because they
                        // bypass the adjustment applied to toAdd below.
                        if (gapless) track.setAnnotations(SequenceExtractionUtilities.adjustAnnotationsForGaps(
                                originalResidues, track.getSequenceAnnotations(ProgressListener.EMPTY)));
                        trackApplier.apply(viewer, sequenceIndex, track, doAnnotateOnly);
                    }
                }
            }

            if (gapless) toAdd = SequenceExtractionUtilities.adjustAnnotationsForGaps(originalResidues, toAdd);

            //add the annotations after the residue adjustments
            if (!toAdd.isEmpty()) {
                // The flag passed is the inverse of doAnnotateOnly, as with the tracks.
                viewer.annotations.addAnnotations(sequenceIndex, toAdd, !doAnnotateOnly, false);
                viewer.sequenceEditor.markAnnotationsChanged(sequenceIndex);
            }
            for (DocumentFieldAndValue value : result.getDocumentFieldsToSet()) {
                viewer.documentFields.setField(sequenceIndex, value);
                viewer.sequenceEditor.markSequenceChanged(sequenceIndex);
            }
            for (DocumentNote note : result.getDocumentNotesToSet()) {
                // Notes are skipped for locked sequences; document fields are set regardless.
                if(!viewer.isSequenceLocked(sequenceIndex)) {
                    viewer.documentFields.setNote(sequenceIndex, note);
                    viewer.sequenceEditor.markSequenceChanged(sequenceIndex);
                }
            }
        }
        // Runs once after all sequences, because columns become fully gapped only after padding.
        if (needToRemoveEmptyColumns) removeEmptyColumns(viewer);
        trackApplier.finish(viewer);
        viewer.annotations.fireAnnotationsChanged();
        return null;
    }

    public boolean isApplicable(SequenceViewer viewer) {
        Interval interval = getResultInterval(viewer, results);
        // Editability is checked over the same sequence span that apply will touch.
        return viewer.sequenceEditor.canEdit(interval.getMin(), interval.getMaxExclusive(), !isRestrictionSiteGenerator());
    }

    private void removeEmptyColumns(SequenceViewer viewer) {
        // A column is deleted when every sequence that may cover it has a gap there, or when none
        // covers it. i is then decremented so the column that shifts into position i is checked as
        // well.
        for (int i = 0; i < viewer.columnCount; i++) {
            boolean foundContext = true;
            for (int sequenceIndex : viewer.alignment.coverage.getPotentialSequencesCoveringArray(i)) {
                if (!viewer.alignment.isGap(sequenceIndex, i)) {
                    foundContext = false;
                    break;
                }
            }
            if (foundContext) {
                viewer.sequenceEditor.deleteRegion(0, viewer.getSequenceCount()-1, i, i, viewer.columnCount, false);
                i--;
            }
        }
    }

    /**
     * Only renames tracks; no residues or annotations change here.
     */
    public void applyToSequences(SequenceViewer viewer) {
        uniquifyTrackNames(viewer, results);
    }

    public static void uniquifyTrackNames(SequenceViewer viewer, List<SequenceAnnotationGenerator.AnnotationGeneratorResult> list) {
        Interval interval = getResultInterval(viewer, list);
        // Names are gathered from every track in every annotation group, across all sequences, so
        // new names stay unique viewer-wide.
        Set<String> trackNames = new HashSet<String>();
        for (AnnotationGroup group : viewer.annotations.getAnnotationGroups()) {
            for (AnnotationTrack track : group.getTracks()) {
                trackNames.add(track.getTrack().getName());
            }
        }
        for (int sequenceIndex = interval.getMin(); sequenceIndex <= interval.getMaxInclusive(); sequenceIndex++) {
            SequenceAnnotationGenerator.AnnotationGeneratorResult result = sequenceIndex == -1 ?
                    list.get(list.size() - 1) :
                    list.get(sequenceIndex);
            setUniqueTrackNames(trackNames, result.getSequenceTracksToAdd());
        }
    }

    private static void setUniqueTrackNames(Set<String> existingTrackNames, List<SequenceTrack> newTracks) {
        for (SequenceTrack track : newTracks) {
            String name = track.getName();
            String uniqueName = SequenceTrack.Manager.getUniqueTrackName(existingTrackNames, name);
            track.setName(uniqueName);
        }
    }

    /**
     * Renames tracks to ensure names which are not in use by existing tracks
     */
    public static void ensureUniqueTrackNames(SequenceDocument sequence, List<SequenceTrack> tracks) {
        // Returns without change when there are no tracks to rename.
        if (tracks.isEmpty()) return;
        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(sequence);
        if (manager == null) return; //we can't do anything if the SequenceDocument doesn't support tracks

        Set<String> names = new HashSet<String>();
        for (SequenceTrack track : manager.getTracks()) {
            names.add(track.getName());
        }

        setUniqueTrackNames(names, tracks);
    }


    @Override
    public boolean isRestrictionSite(SequenceViewer viewer) {
        return isRestrictionSiteGenerator();
    }

    /**
     * The generator is identified only by an exact match on its id string.
     */
    private boolean isRestrictionSiteGenerator() {
        return "com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator".equals(generatorId);
    }
}
