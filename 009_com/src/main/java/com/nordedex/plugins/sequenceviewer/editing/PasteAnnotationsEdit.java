/*
 * Pastes clipboard text, optionally with annotations and tracks, into the selected regions.
 * Segments are applied in order, and the first one may instead overwrite single selected bases in
 * place. A contiguous selection is deleted first unless single-base overwrite applies. Then each
 * region gets the text through GapInsertion edits, with the segment's annotations shifted to the
 * insertion column and its tracks merged or queued. After each segment the selection becomes a
 * caret after the pasted text. Queued tracks are added together at the end through editState, the
 * notice is shown when needed, and apply returns null.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationEditState;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.Notice;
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

/**
 * Paste clipboard contents in the form of annotations.
 */
public class PasteAnnotationsEdit extends EditOperation {

    /**
     * Collects track additions during the segment loop; applyPending adds them once, after every
     * segment has been pasted.
     */
    private AnnotationEditState editState = new AnnotationEditState();

    /**
     * True only when something is selected, the selection is not contiguous and there is exactly
     * one selected region. apply requires this whenever pushLeftInAlignment is set.
     */
    public static boolean isSingleSelection(SequenceViewerManager manager) {
        return manager.selectionManager.hasSelection() && !manager.selectionManager.hasContiguousSelection() &&
                manager.selectionManager.getSelectedRegions().size() == 1;
    }

    final boolean pushLeftInAlignment;
    /**
     * Holds one item for an edit built from a name, and the concatenated items of both edits for a
     * combined edit.
     */
    final List<AnnotationClipboardItem> segments;

    /**
     * name is the residue text that gets pasted. annotations and tracks are placed on each edited
     * row, and forceReplace is passed into each GapInsertion built for this item.
     */
    private static class AnnotationClipboardItem {
        private final String name;
        private final List<SequenceAnnotation> annotations;
        private final List<SequenceTrack> tracks;
        private final boolean forceReplace;

        AnnotationClipboardItem(String name, List<SequenceAnnotation> annotations, List<SequenceTrack> tracks, boolean forceReplace) {
            this.name = name;
            this.annotations = annotations;
            this.tracks = tracks;
            this.forceReplace = forceReplace;
        }

        @Override
        public String toString() {
            // An item with no annotations or tracks prints as its bare name; otherwise the name is
            // cut to 100 characters and the counts are appended.
            if(annotations.size()==0 && tracks.size()==0) {
                return name;
            }
            else {
                return StringUtilities.trimToLength(name, 100, true) + ", " + annotations.size() + " annotations, " + tracks.size() + " tracks";
            }
        }
    }

    /**
     * Collects annotation additions made through addAnnotations, and showIfNeeded displays it at
     * the end of apply.
     */
    private Notice notice = new Notice("Can't paste tracks", "Annotations could not be added to tracks since one or more sequences don't support tracks");

    /**
     * Text-only paste: no annotations or tracks, forceReplace set, pushLeftInAlignment off.
     */
    public PasteAnnotationsEdit(String name) {
        this(name, Collections.<SequenceAnnotation>emptyList(), Collections.<SequenceTrack>emptyList(), true, false);
    }

    public PasteAnnotationsEdit(String name, List<SequenceAnnotation> annotations, List<SequenceTrack> tracks, boolean forceReplace, boolean pushLeftInAlignment) {
        segments = Collections.singletonList(new AnnotationClipboardItem(name, annotations, tracks, forceReplace));
        this.pushLeftInAlignment = pushLeftInAlignment;
    }

    /**
     * The segments of a are followed by those of b, and both edits must agree on
     * pushLeftInAlignment.
     */
    public PasteAnnotationsEdit(PasteAnnotationsEdit a, PasteAnnotationsEdit b) {
        if(a.pushLeftInAlignment != b.pushLeftInAlignment) {
            throw new IllegalArgumentException("Can't combine with different pushLeftInAlignment");
        }
        segments = new ArrayList<AnnotationClipboardItem>();
        segments.addAll(a.segments);
        segments.addAll(b.segments);
        pushLeftInAlignment = a.pushLeftInAlignment;
    }

    @Override
    public String toString() {
        return StringUtilities.join(", ", segments);
    }

    @Override
    public EditOperation apply(SequenceViewerManager manager, boolean alignmentChanged, boolean skipRepaint) {
        if(pushLeftInAlignment && !isSingleSelection(manager)) {
            throw new IllegalStateException();
        }

        SequenceViewerEditing editing = manager.editing;
        SequenceViewerSelectionController selectionManager = manager.selectionManager;

        boolean canDelete = true;

        //if pasting a single character over a single base, don't delete the selection before pasting.
        if (!canOverwriteSingleBase(selectionManager, segments.get(0)) && selectionManager.hasContiguousSelection()) {
            canDelete = DeleteSelection.isDeletionAllowed(manager, false);
            editing.applyActionWithOptions(new DeleteSelection(false, false), false, true, skipRepaint);
            //don't want to do the paste if the delete failed
            if(manager.selectionManager.getSelectedRegions().isEmpty()) {
                return null;
            }
        }

        // Captured before any change so that scrollToRegion can compare the old and new selection
        // bounds at the end.
        int selectionStart = getSelectionStart(manager);
        int selectionEnd = getSelectionEndExclusive(manager);

        int maxSequenceLength = manager.maxSequenceLength;
        
        for (int i = 0; i < segments.size(); i++) {
            AnnotationClipboardItem segment = segments.get(i);

            SequenceCharSequence t = SequenceCharSequence.valueOf(segment.name);
            // Regions are fetched again for each segment, so segments after the first work from
            // the caret selection left by the previous one.
            List<SelectedRegion> selectedRegionsToEdit = editing.getSelectedRegionsToEdit(selectionManager.getSelectedRegions());
            List<SelectedRegion> newSelectedRegions = new ArrayList<SelectedRegion>();

            // Only the first segment can overwrite single bases; every later segment inserts its
            // text.
            boolean overWriteSingleBases = i == 0 && canOverwriteSingleBase(selectionManager, segments.get(0));

            for (int regionIndex = 0; regionIndex < selectedRegionsToEdit.size(); regionIndex++) {
                SelectedRegion selectedRegion = selectedRegionsToEdit.get(regionIndex);

                // In this loop indexInSequence is the row range and sequenceIndex is the column
                // where text is inserted.
                SelectedRegion multipleSelection = selectedRegion.getOriginalRegion();
                // Gapping applies to whole-column selections, and to a contig when the region
                // covers all of its rows.
                boolean shouldGap = (multipleSelection != null && multipleSelection.isWholeColumn()) || (manager.isContig() && selectedRegion.getSequenceInterval().getLength() == manager.getSequenceCount());
                // Stays Integer.MIN_VALUE, which matches no row b, unless gapping applies, the
                // reference has an unknown column and deletion was allowed.
                int referenceUnknown = Integer.MIN_VALUE;
                if(shouldGap) {
                    if(manager.referenceSequence.hasUnknownColumn() && canDelete) {
                        referenceUnknown = manager.referenceSequence.getUnknownColumn();
                    }
                }

                int sequenceIndex = selectedRegion.getResidueInterval().getMin();
                Interval indexInSequence = selectedRegion.getSequenceInterval();

                if (overWriteSingleBases) {
                    overwriteBases(manager, sequenceIndex, t.charAt(0), indexInSequence, referenceUnknown, shouldGap);
                } else {
                    assert !selectionManager.hasContiguousSelection();

                    if(shouldGap) {
                        SequenceCharSequence gaps = SequenceCharSequence.withOnlyGaps(t.length());
                        int insertionStart = indexInSequence.getMin();
                        boolean gapNext = false;
                        // Rows are split into runs by gap state. A row counts as gapped if the
                        // insertion column or the column before it is a gap, or if it is the
                        // referenceUnknown row. For states F,F,T,T on rows 0..3, rows 0..1 get t
                        // when the state flips at row 2, and rows 2..3 get gaps of the same length
                        // after the loop.
                        for (int b = indexInSequence.getMin(); b <= indexInSequence.getMaxInclusive(); b++) {
                            boolean m1 = manager.residues.isGap(b, sequenceIndex, (SimpleListener) null) == MaybeBoolean.True;
                            boolean gapAtStart = manager.residues.isGap(b, sequenceIndex - 1, (SimpleListener) null) == MaybeBoolean.True;
                            boolean gap = gapAtStart || m1;
                            if(b == referenceUnknown) {
                                gap = true;
                            }

                            if(gapNext != gap) {
                                // sequenceIndex drops by the number of characters each insertion
                                // deletes, so later runs and the caret column refer to the same
                                // residue.
                                sequenceIndex -= editing.deleteRegion(new GapInsertion(insertionStart, b - 1, sequenceIndex,
                                        gapNext ? gaps : t, segment.forceReplace, pushLeftInAlignment, false));
                                insertionStart = b;
                                gapNext = gap;
                            }
                        }
                        if(gapNext) {
                            sequenceIndex -= editing.deleteRegion(new GapInsertion(insertionStart, indexInSequence.getMaxInclusive(), sequenceIndex, gaps, segment.forceReplace, pushLeftInAlignment, false));
                        }
                        else {
                            // A final non-gapped run is pasted through pasteAnnotatedSegment, so
                            // the segment's annotations and tracks go onto those rows.
                            sequenceIndex -= pasteAnnotatedSegment(manager, skipRepaint, editing, segment, new GapInsertion(insertionStart, indexInSequence.getMaxInclusive(), sequenceIndex, t, segment.forceReplace, pushLeftInAlignment, false));
                        }
                    }
                    else {
                        sequenceIndex -= pasteAnnotatedSegment(manager, skipRepaint, editing, segment, new GapInsertion(indexInSequence.getMin(), indexInSequence.getMaxInclusive(), sequenceIndex, t, segment.forceReplace, pushLeftInAlignment, false));
                    }

                    // maxSequenceLength grows to the longest edited row so that adjustRegion below
                    // works with the new width.
                    for (int j = indexInSequence.getMin(); j < indexInSequence.getMaxExclusive(); j++) {
                        int length = manager.residues.getRowLength(j);
                        if(length > maxSequenceLength) {
                            maxSequenceLength = length;
                        }
                    }
                    
                    //update the other regions to be deleted
                    for (int j = regionIndex + 1; j < selectedRegionsToEdit.size(); j++) {
                        selectedRegionsToEdit.set(j, SequenceViewerEditing.adjustRegion(selectedRegionsToEdit.get(j), indexInSequence, sequenceIndex, t.length(), maxSequenceLength));
                    }
                    //update the ordered list of selections
                    for (int j = 0; j < newSelectedRegions.size(); j++) {
                        newSelectedRegions.set(j, SequenceViewerEditing.adjustRegion(newSelectedRegions.get(j), indexInSequence, sequenceIndex, t.length(), maxSequenceLength));
                    }

                    // When the rows span all rows, alignment-level annotations are shifted as
                    // well, by a GapInsertion whose rows are -1.
                    if(manager.isSpanningAll(indexInSequence.getMin(), indexInSequence.getMaxInclusive())) {
                        manager.annotationsManager.applyEdit(new GapInsertion(-1, -1, sequenceIndex, t, segment.forceReplace, false, true));
                        manager.annotationsHelper.markChanged(-1, -1);
                    }
                }

                // The caret sits at sequenceIndex + t.length(), just after the pasted text.
                // Whole-column selections keep row -1 so the caret stays whole-column.
                if (multipleSelection != null && multipleSelection.isWholeColumn()) {
                    newSelectedRegions.add(new SelectedRegion(new Interval(-1), new Interval(sequenceIndex + t.length(), sequenceIndex + t.length())));
                }
                else {
                    newSelectedRegions.add(new SelectedRegion(indexInSequence, new Interval(sequenceIndex + t.length(), sequenceIndex + t.length())));
                }


            }

            // The LinkedHashSet drops duplicate carets but keeps their order.
            Set<SelectedRegion> newRegionSet = new LinkedHashSet<SelectedRegion>(newSelectedRegions);
            manager.residues.invalidate();
            selectionManager.selectRegionList(new ArrayList<SelectedRegion>(newRegionSet));
        }

        editState.applyPending(manager);

        notice.showIfNeeded(manager, skipRepaint);
        if(!skipRepaint) {
            manager.refreshAndClear();
            selectionManager.scrollToRegion(selectionStart, getSelectionStart(manager), selectionEnd, getSelectionEndExclusive(manager));
        }

        return null;
    }

    /**
     * Returns the number of characters the insertion deleted. For each inserted row, the segment's
     * annotations are shifted to the insertion column and added through notice. A track whose name
     * already exists on the row gets the shifted annotations merged through notice. Any other
     * track is copied without annotations, given the shifted ones, and queued in editState.
     */
    private int pasteAnnotatedSegment(SequenceViewerManager manager, boolean alignmentChanged, SequenceViewerEditing editing, AnnotationClipboardItem segment, GapInsertion insertion) {
        int numberOfCharactersDeleted = editing.deleteRegion(insertion);

        for (int sequenceIndex = insertion.firstSequence; sequenceIndex<insertion.lastSequence+1; sequenceIndex++) {
            if (!segment.annotations.isEmpty()) {
                notice.addAnnotations(manager, sequenceIndex, null, shiftAnnotations(segment.annotations, insertion.residueIndex), false);
            }
            for (final SequenceTrack track : segment.tracks) {
                List<SequenceAnnotation> annotations = shiftAnnotations(
                        track.getSequenceAnnotations(ProgressListener.EMPTY), insertion.residueIndex);

                if (manager.annotationsManager.getOrCreateTrackGroup(sequenceIndex).getTrack(track.getName()) != null) {
                    notice.addAnnotations(manager, sequenceIndex, track.getName(), annotations, false);
                    continue;
                }
                SequenceTrack trackCopy = track.createCopyWithoutAnnotations();
                trackCopy.setAnnotations(annotations);
                editState.addTrack(manager, sequenceIndex, trackCopy, alignmentChanged);
            }
        }

        return numberOfCharactersDeleted;
    }

    /**
     * Lists.transform returns a lazy view, so each read of an element builds a new
     * SequenceAnnotation; the result is not stored.
     */
    private List<SequenceAnnotation> shiftAnnotations(List<SequenceAnnotation> annotations, final int offset) {
        return Lists.transform(annotations, new Function<SequenceAnnotation, SequenceAnnotation>() {
            @Override
            public SequenceAnnotation apply(SequenceAnnotation from) {
                return new SequenceAnnotation(from, offset);
            }
        });
    }

    /**
     * For each row in the range, the referenceUnknown row is skipped, and so are rows too short to
     * have the column. A residue is replaced only when it differs from the pasted one, or when it
     * matches, is not a gap, and the row's graph has qualities whose value at the column is not
     * 63. With shouldGap set, rows whose column is a gap are left unchanged.
     */
    static void overwriteBases(SequenceViewerManager manager, int sequenceIndex, char residue, Interval indexInSequence, int referenceUnknown, boolean shouldGap) {
        SequenceViewerEditing editing = manager.editing;

        // The pasted character is uppercased before it is compared and written, so pasting "a"
        // writes "A".
        char residueUpper = Character.toUpperCase(residue);
        SequenceCharSequence residueSequence = SequenceCharSequence.valueOf(residueUpper + "");

        for (int b = indexInSequence.getMin(); b <= indexInSequence.getMaxInclusive(); b++) {
            if(b == referenceUnknown) {
                continue;
            }
            if (sequenceIndex < manager.residues.getRowLength(b)) {
                char currentResidue = manager.residues.getResidue(b, sequenceIndex);

                boolean p = currentResidue != residueUpper;
                if (!p && residueUpper != '-') {
                    NucleotideGraph nucleotideGraph = manager.nucleotideGraphs.getGraph(b);
                    if(nucleotideGraph != null && nucleotideGraph.hasSequenceQualities() &&
                            nucleotideGraph.getSequenceQuality(sequenceIndex) != 63) {
                        p = true;
                    }
                }
                if (p) {
                    if(shouldGap) {
                        boolean m1 = manager.residues.isGap(b, sequenceIndex, (SimpleListener) null) == MaybeBoolean.True;
                        if(m1) {
                            continue;
                        }
                    }
                    // A change to or from a gap deletes the column in that row and inserts the one
                    // residue. Other changes replace the residue in place.
                    if (currentResidue == '-' || residueUpper == '-') {
                        editing.deleteRangeAndSelect(b, b, sequenceIndex, sequenceIndex, false, true);
                        editing.applyEdit(new GapInsertion(b, b, sequenceIndex, residueSequence, true, false, true, true), false);
                    }
                    else {
                        editing.replaceResidue(b, sequenceIndex, residueUpper);
                    }
                }
            }
        }
    }

    private int getSelectionStart(SequenceViewerManager manager) {
        // Returns the inclusive maximum of the selection hull, which apply compares before and
        // after the paste.
        return manager.selectionManager.getSelectionHull().getMaxInclusive();
    }

    private int getSelectionEndExclusive(SequenceViewerManager manager) {
        return manager.selectionManager.getSelectionInterval().getMaxExclusive();
    }

    /**
     * True only when the text is exactly one character, the segment has no annotations or tracks,
     * and there is at least one selected region, every one of them exactly one residue long. An
     * empty selection gives false.
     */
    private boolean canOverwriteSingleBase(SequenceViewerSelectionController selectionController, AnnotationClipboardItem segment) {
        List<SelectedRegion> selectedRegions = selectionController.getSelectedRegions();
        if (segment.name.length() == 1 && segment.annotations.isEmpty() && segment.tracks.isEmpty() && selectedRegions.size() >= 1) {
            for (SelectedRegion selectedRegion : selectedRegions) {
                if (selectedRegion.getResidueInterval().getLength() != 1) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
