/*
 * Types or pastes text into the selected regions, optionally with annotations and tracks. A typed
 * character fills residues, and a pasted string is inserted. Several paste items can be merged and
 * are applied in order; after each one, the selection becomes carets just past the inserted text,
 * so the next item lands after it. A selection for which isCursorOnly holds is first deleted
 * through DeleteSelection, unless the paste is a single character. Each later region and caret is
 * shifted by each insertion so positions stay valid. Annotations and tracks are collected in two
 * buffers and flushed once, after all items.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackLoader;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.AnnotationBuffer;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionController;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.MaybeBoolean;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class ResidueEditor extends EditingAction {
    /**
     * When set, apply needs canPasteSequences to hold, otherwise it throws IllegalStateException;
     * it is also passed into every RegionSelection.
     */
    final boolean pushLeftInAlignment;
    final List<PasteItem> items;

    /**
     * True only for exactly one region when isCursorOnly is false.
     */
    public static boolean canPasteSequences(SequenceViewerManager manager) {
        return manager.selectionManager.hasRegions() && !manager.selectionManager.isCursorOnly() && manager.selectionManager.getSelectedRegions().size() == 1;
    }

    private static class PasteItem {
        private final String text;
        private final List<SequenceAnnotation> annotations;
        private final List<SequenceTrack> tracks;
        /**
         * Passed as the allowGaps argument of each RegionSelection built for this item.
         */
        private final boolean allowGaps;

        PasteItem(String text, List<SequenceAnnotation> annotations, List<SequenceTrack> tracks, boolean allowGaps) {
            this.text = text;
            this.annotations = annotations;
            this.tracks = tracks;
            this.allowGaps = allowGaps;
        }

        @Override
        public String toString() {
            if(annotations.size() == 0 && tracks.size() == 0) {
                return text;
            }
            return StringUtilities.trimToLength(text, 100, true) + ", " + annotations.size() + " annotations, " + tracks.size() + " tracks";
        }
    }

    public ResidueEditor(String text) {
        this(text, Collections.<SequenceAnnotation>emptyList(), Collections.<SequenceTrack>emptyList(), true, false);
    }

    public ResidueEditor(String text, List<SequenceAnnotation> annotations, List<SequenceTrack> tracks, boolean allowGaps, boolean pushLeftInAlignment) {
        items = Collections.singletonList(new PasteItem(text, annotations, tracks, allowGaps));
        this.pushLeftInAlignment = pushLeftInAlignment;
    }

    /**
     * Concatenates both item lists, A's first; both sides must agree on pushLeftInAlignment.
     */
    public ResidueEditor(ResidueEditor editorA, ResidueEditor editorB) {
        if(editorA.pushLeftInAlignment != editorB.pushLeftInAlignment) {
            throw new IllegalArgumentException("Can't combine with different pushLeftInAlignment");
        }
        this.items = new ArrayList<PasteItem>();
        items.addAll(editorA.items);
        items.addAll(editorB.items);
        this.pushLeftInAlignment = editorA.pushLeftInAlignment;
    }

    /**
     * Per-action buffers: tracks absent from a row are added through annotationAdder, while
     * annotations for existing tracks go into pasteWarning; both are finished at the end of apply.
     */
    private AnnotationTrackLoader annotationAdder = new AnnotationTrackLoader();
    private AnnotationBuffer pasteWarning = new AnnotationBuffer("Can't paste tracks", "Annotations could not be added to tracks since one or more sequences don't support tracks");

    @Override
    public String toString() {
        return StringUtilities.join(", ", items);
    }

    @Override
    public EditingAction apply(final SequenceViewerManager manager, boolean ignored, boolean isPartOfMoreActions) {

        if (pushLeftInAlignment && !canPasteSequences(manager)) {
            throw new IllegalStateException();
        }

        SequenceViewerEditing edit = manager.editing;

        SequenceViewerSelectionController selectionController = manager.selectionManager;
        boolean checkForCrossBoundary = true;
        // Any paste other than a single character first deletes a selection for which isCursorOnly
        // holds, as a recorded action.
        if (!isSingleCharacterPaste(selectionController, items.get(0)) && selectionController.isCursorOnly()) {
            // Checked before that deletion; when in-place deletion is not allowed, the reference
            // row is no longer excluded from overwriting below.
            if (!DeleteSelection.canDeleteInPlace(manager, false)) {
                checkForCrossBoundary = false;
            }
            manager.editing.applyActionWithHistory(new DeleteSelection(false, false), false, true, isPartOfMoreActions);

            // Nothing is pasted if the deletion left no selected region.
            if (manager.selectionManager.getSelectedRegions().isEmpty()) {
                return null;
            }
        }
        // The selection ends from before the paste, so the final scroll covers both the old and
        // new extents.
        int maximumSelectionEndInclusive = lastSequenceIndex(manager);
        int maximumSelectionEndExclusive = endResidueExclusive(manager);

        // Grows to the longest pasted row and is given to shiftRegion when regions are moved.
        int lengthAfterPaste = manager.maxSequenceLength;
        for (int rowIndex = 0; rowIndex < items.size(); rowIndex++) {
            PasteItem item = items.get(rowIndex);
            String text = item.text;
            SequenceCharSequence seq = SequenceCharSequence.valueOf(text);
            // Read again for each item, so each item uses the carets the previous item left.
            List<SelectedRegion> selectedRegions = edit.getDeduplicatedRegions(selectionController.getSelectedRegions());
            List<SelectedRegion> newSelectedRegions = new ArrayList<SelectedRegion>();
            for (int i = 0; i < selectedRegions.size(); i++) {
                SelectedRegion selectedRegion = selectedRegions.get(i);

                SelectedRegion origSelection = selectedRegion.getOriginalRegion();
                boolean specialCaseSeq = false;
                int overwriteExceptThisSequenceIndex = Integer.MIN_VALUE;
                // Special handling is used when the original region was reversed, or in a contig
                // where every sequence is selected.
                if ((origSelection != null && origSelection.isReversedSequence()) || (manager.isContig() && selectedRegion.getSequences().getLength() == manager.getSequenceCount() )) {
                    specialCaseSeq = true;

                    if (manager.referenceSequence.hasReference() && checkForCrossBoundary) {
                        //we will overwrite all other 'sequences', except for the reference
                        overwriteExceptThisSequenceIndex = manager.referenceSequence.getIndex();
                    }

                }
                int firstTo = selectedRegion.getResidues().getMin();
                Interval seqs1 = selectedRegion.getSequences();
                // The single-character check uses the current selection and the first item only,
                // so only row 0 can take this path.
                if (rowIndex == 0 && isSingleCharacterPaste(selectionController, items.get(0))) {
                    // paste single character
                    fillResidues(manager, firstTo, seq.charAt(0), seqs1, overwriteExceptThisSequenceIndex, specialCaseSeq);
                } else {
                    assert !selectionController.isCursorOnly();
                    // paste sequence
                    if(specialCaseSeq) {
                        SequenceCharSequence gaps = SequenceCharSequence.withOnlyGaps(seq.length());
                        int sequenceIndexFrom = seqs1.getMin();
                        boolean lastWasGap = false;
                        // Splits the rows into runs of gap rows and non-gap rows: gap rows get
                        // gaps of the text's length and the others get the text. A row counts as a
                        // gap row if it has a gap at firstTo or firstTo-1, or it is the excluded
                        // reference.
                        for (int seqIndex = seqs1.getMin(); seqIndex <= seqs1.getMaxInclusive(); seqIndex++) {
                            boolean isGap = manager.residues.isGapAt(seqIndex, firstTo, (SimpleListener) null) == MaybeBoolean.True;
                            boolean nextIsGap = manager.residues.isGapAt(seqIndex, firstTo - 1, (SimpleListener) null) == MaybeBoolean.True;
                            if (isGap || nextIsGap) {
                                isGap = true;
                            }
                            if(seqIndex == overwriteExceptThisSequenceIndex) {
                                isGap = true;
                            }

                            // With rows 0..3 where rows 1 and 2 are gaps: the text is inserted
                            // into 0..0, then gaps into 1..2, and after the loop the text goes
                            // into 3..3.
                            if (lastWasGap != isGap) {
                                RegionSelection wasGapSelection = new RegionSelection(sequenceIndexFrom, seqIndex - 1, firstTo, lastWasGap ? gaps : seq, item.allowGaps, pushLeftInAlignment, false);
                                // firstTo is reduced by the shift each insertion reports.
                                firstTo -= edit.applyInsertion(wasGapSelection);
                                sequenceIndexFrom = seqIndex;
                                lastWasGap = isGap;
                            }
                        }

                        if(lastWasGap) {
                            //we are filling with gaps
                            firstTo -= edit.applyInsertion(new RegionSelection(sequenceIndexFrom, seqs1.getMaxInclusive(), firstTo, gaps, item.allowGaps, pushLeftInAlignment, false));
                        } else {
                            // Only this last run of text rows also receives the item's annotations
                            // and tracks.
                            firstTo -= pasteAnnotations(manager, isPartOfMoreActions, edit, item, new RegionSelection(sequenceIndexFrom, seqs1.getMaxInclusive(), firstTo, seq, item.allowGaps, pushLeftInAlignment, false));
                        }
                    } else {
                        int min = seqs1.getMin();
                        int max = seqs1.getMaxInclusive();
                        RegionSelection regionSelection = new RegionSelection(min, max, firstTo, seq, item.allowGaps, pushLeftInAlignment, false);
                        firstTo -= pasteAnnotations(manager, isPartOfMoreActions, edit, item, regionSelection);
                    }

                    for (int j = seqs1.getMin(); j < seqs1.getMaxExclusive(); j++) {
                        int sequenceLength = manager.residues.getLength(j);
                        if (sequenceLength > lengthAfterPaste) {
                            lengthAfterPaste = sequenceLength;
                        }
                    }
                    // Regions still to be pasted into, and carets already placed, are moved to
                    // match the insertion.
                    for (int j = i + 1; j < selectedRegions.size(); j++) {
                        selectedRegions.set(j, SequenceViewerEditing.shiftRegion(selectedRegions.get(j), seqs1, firstTo, seq.length(), lengthAfterPaste));
                    }
                    for (int j = 0; j < newSelectedRegions.size(); j++) {
                        newSelectedRegions.set(j, SequenceViewerEditing.shiftRegion(newSelectedRegions.get(j), seqs1, firstTo, seq.length(), lengthAfterPaste));
                    }
                    // When every row was pasted into, the insertion is also applied to the
                    // alignment-wide tracks, and the tree selection is invalidated.
                    if (manager.isRangeWholeAlignment(seqs1.getMin(), seqs1.getMaxInclusive())) {
                        // The selection spans the whole alignment
                        RegionSelection tracksSelection = new RegionSelection(-1, -1, firstTo, seq, item.allowGaps, false, true);
                        manager.annotations.applyInsertion(tracksSelection);
                        manager.treeSelection.invalidate(-1, -1);
                    }
                }

                // The caret goes just past the inserted text, on the consensus row for reversed
                // originals and on the pasted rows otherwise.
                if (origSelection != null && origSelection.isReversedSequence()) {
                    newSelectedRegions.add(new SelectedRegion(new Interval(-1), new Interval(firstTo + seq.length(), firstTo + seq.length())));
                } else {
                    newSelectedRegions.add(new SelectedRegion(seqs1, new Interval(firstTo + seq.length(), firstTo + seq.length())));
                }
            }

            //use a linked hash set to remove duplicates but retain same order as before
            Set<SelectedRegion> selectedRegionsWithDuplicateRemoved = new LinkedHashSet<SelectedRegion>(newSelectedRegions);
            manager.residues.refresh();
            selectionController.setRegionList(new ArrayList<SelectedRegion>(selectedRegionsWithDuplicateRemoved));
        }
        annotationAdder.finish(manager);
        pasteWarning.flushAnnotations(manager, isPartOfMoreActions);

        if(!isPartOfMoreActions) {
            manager.repaintAll();
            manager.selectionManager.scrollToShow(maximumSelectionEndInclusive, lastSequenceIndex(manager), maximumSelectionEndExclusive, endResidueExclusive(manager));
        }

        return null;
    }

    /**
     * Applies the insertion, then pastes in the annotations and tracks (if any) associated with this editing action
     * for each row of the selection.
     *
     * @return The amount the selection was shifted
     */
    private int pasteAnnotations(SequenceViewerManager manager, boolean isPartOfMoreActions, SequenceViewerEditing edit, PasteItem item, RegionSelection selection) {
        // The insertion is applied before any annotation is added, and its shift is what the
        // method returns.
        int shift = edit.applyInsertion(selection);
        // Runs from selection.trackIndex through selection.row inclusive.
        for(int trackIndex = selection.trackIndex; trackIndex < selection.row + 1; trackIndex++) {
            if(!item.annotations.isEmpty()) {
                pasteWarning.addAnnotations(manager, trackIndex, null, offsetAnnotations(item.annotations, selection.start), false);
            }
            for (SequenceTrack track : item.tracks) {
                List<SequenceAnnotation> annotations = track.getSequenceAnnotations(ProgressListener.EMPTY);
                List<SequenceAnnotation> newAnnotations = offsetAnnotations(annotations, selection.start);

                // A row that already has a track with this name gets the annotations added to it;
                // otherwise a copy of the track holding only the shifted annotations is added.
                if(manager.annotations.getTrackList(trackIndex).findTrackByName(track.getName()) != null) {
                    pasteWarning.addAnnotations(manager, trackIndex, track.getName(), newAnnotations, false);
                } else {
                    SequenceTrack trackCopy = track.createCopyWithoutAnnotations();
                    trackCopy.setAnnotations(newAnnotations);
                    annotationAdder.addTrack(manager, trackIndex, trackCopy, isPartOfMoreActions);
                }
            }
        }
        return shift;
    }

    private List<SequenceAnnotation> offsetAnnotations(List<SequenceAnnotation> annotations, final int offset) {
        // Guava's Lists.transform returns a lazy view, so each element read builds a new
        // annotation shifted by offset from the source list.
        return Lists.transform(annotations, new Function<SequenceAnnotation, SequenceAnnotation>() {
            @Override
            public SequenceAnnotation apply(SequenceAnnotation input) {
                return new SequenceAnnotation(input, offset);
            }
        });
    }

    /**
     * Sets one column to fillChar in each row of seqs1 except exceptThisSequenceIndex; rows
     * shorter than firstTo are skipped.
     */
    static void fillResidues(SequenceViewerManager manager, int firstTo, char fillChar, Interval seqs1, int exceptThisSequenceIndex, boolean neighbourGapsOnly) {
        SequenceViewerEditing edit = manager.editing;
        // Upper-cased first, so a lower-case residue compares as different from the fill and is
        // replaced.
        fillChar = Character.toUpperCase(fillChar);
        SequenceCharSequence fillSeq = SequenceCharSequence.valueOf("" + fillChar);

        for (int i = seqs1.getMin(); i <= seqs1.getMaxInclusive(); i++) {
            if(i == exceptThisSequenceIndex) {
                continue;
            }

            if(firstTo < manager.residues.getLength(i)) {
                char residue = manager.residues.getResidue(i, firstTo);
                if(residue != fillChar) {
                    // With neighbourGapsOnly set, rows that have a gap at firstTo are left
                    // unchanged.
                    if(!neighbourGapsOnly || manager.residues.isGapAt(i, firstTo, (SimpleListener) null) != MaybeBoolean.True) {
                        // Changes to or from a gap overwrite the single column through
                        // updateRangeImpl and applyEdit; a residue replaced by another residue
                        // goes through insertChar.
                        if(residue == '-' || fillChar == '-') {
                            edit.updateRangeImpl(i, i, firstTo, firstTo, false, true);
                            RegionSelection selection = new RegionSelection(i, i, firstTo, fillSeq, true, false, true, true);
                            edit.applyEdit(selection, false);
                            continue;
                        }
                        edit.insertChar(i, firstTo, fillChar);
                    }
                }
            }
        }
    }

    /**
     * Last sequence index of the current selection span.
     */
    private int lastSequenceIndex(SequenceViewerManager manager) {
        return manager.selectionManager.getSelectionSpan().getMaxInclusive();
    }

    /**
     * One past the last residue in the current selection range.
     */
    private int endResidueExclusive(SequenceViewerManager manager) {
        return manager.selectionManager.getSelectionRange().getMaxExclusive();
    }

    /**
     * Exactly one region one column wide, one character of text, and no annotations or tracks.
     */
    private boolean isSingleCharacterPaste(SequenceViewerSelectionController selectionController, PasteItem item) {
        List<SelectedRegion> selectedRegions = selectionController.getSelectedRegions();
        return selectedRegions.size() == 1 && selectedRegions.get(0).getResidues().getLength() == 1 && item.text.length() == 1 && item.annotations.isEmpty() && item.tracks.isEmpty();
    }
}
