package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SelectionModel;

import java.util.List;

import unnamed.DebugLog;

/**
 * Removes the current selection. If the selection leaves gaps or only partially removes flush sequences and they
 * cannot be moved then those nucleotides are deleted on a sequence-by-sequence basis without rearrangement. If any
 * selected sequence is removed entirely as a result of this process then remove it, shifting the remaining sequences
 * up
 */
public class DeleteSelection extends EditOperation {
    private boolean allowReplaceWithGaps;
    public boolean alternate;

    public DeleteSelection(boolean alternate, boolean allowReplaceWithGaps) {
        this.alternate = alternate;
        this.allowReplaceWithGaps = allowReplaceWithGaps;
    }

    @Override
    public String toString() {
        return (alternate? "alt-" : "") + "delete selection allowReplaceWithGaps=" + allowReplaceWithGaps;
    }

    /**
     * Remove all of the flagged sequences, compacting
     */
    public static void removeFlaggedColumns(SequenceViewer viewer, boolean[] deleteFlags) {
        int sequenceCount = deleteFlags.length;
        if (sequenceCount != viewer.getSequenceCount()) throw new IllegalArgumentException();
        // rearrange the sequences so that the ones that will remain sorted first
        int deleted = 0;
        int[] reordering = new int[sequenceCount];

        for (int i = 0; i < deleteFlags.length; i++) {
            if (deleteFlags[i]) {
                // Flagged sequences fill from the back: with flags F,T,F,T the reordering becomes
                // 0,2,3,1.
                reordering[sequenceCount-1-deleted] = i;
                deleted++;
            } else {
                reordering[i-deleted] = i;
            }
        }

        // Nothing is flagged, so the sequence order is left untouched.
        if (deleted == 0) return;

        viewer.reorderSequences(reordering);
        // Remove deleted sequences by index. Use a minimum of 1 sequence for linear documents, 2 for circular
        int canDelete;
        if (viewer.isCircular()) {
            canDelete = 2;
        } else {
            canDelete = 1;
        }
        // At least one sequence (two when circular) always survives, so some flagged sequences may
        // remain after reordering.
        if (deleted > sequenceCount-canDelete) deleted = sequenceCount-canDelete;
        viewer.removeSequences(sequenceCount - deleted, sequenceCount-1);
    }

    private static boolean selectsOnlyReferenceColumn(SequenceViewer viewer, List<SelectedRegion> selectedRegions) {
        // An empty selection still counts as reference-only when a reference row exists.
        if (selectedRegions.isEmpty() && !viewer.reference.hasRow()) {
            return false;
        }
        for (SelectedRegion selRegion : selectedRegions) {
            Interval seqRange = selRegion.getSequenceRange();
            if (seqRange.getLength() != 1) {
                return false;
            }
            if (seqRange.getMin() != viewer.reference.getRow()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when some selected column range cuts a sequence in a way that prevents deleting whole
     * columns, so residues must be gapped individually.
     */
    private static boolean hasPartialOverlap(SequenceViewer viewer) {
        // loop over each sequence/range, and see if any of them only partially overlap the range
        // if they do, we need to delete nts individually
        List<SelectedRegion> selectedRegions = viewer.selection.getRegions();
        boolean selectsNonReference = !selectsOnlyReferenceColumn(viewer, selectedRegions);
        for (SelectedRegion region : selectedRegions) {
            Interval seqRange = region.getSequenceRange();
            Interval columnRange = region.getColumnRange();
            // an empty column range removes nothing
            if (columnRange.getLength()==0) continue;
            // -1 to 0 means all sequences. Expand to every sequence of this viewer
            if (seqRange.getMin() == -1 && seqRange.getMaxExclusive() == 0) {
                seqRange = new Interval(0, viewer.getSequenceCount());
            }
            for (int seqNum = seqRange.getMin(); seqNum < seqRange.getMaxExclusive(); seqNum++) {
                // Skip row -1
                if (seqNum == -1) continue;
                // Ignore the ref sequence
                if (selectsNonReference && viewer.reference.contains(seqNum)) continue;

                int docStart = viewer.layout.getStart(seqNum);
                int docEnd = viewer.layout.getEnd(seqNum);
                // The sequence overlaps the column range when it starts before the range end and
                // ends after the range start.
                boolean isPartial = docStart < columnRange.getMaxExclusive() && docEnd > columnRange.getMin();
                if (isPartial) {
                    // the sequence lies inside the selected columns
                    if (docStart>=columnRange.getMin() && docEnd < columnRange.getMaxExclusive()) {
                        return true;
                    }

                    // the selected columns lie strictly inside the sequence
                    boolean mightBeAbleToMoveEntireViewer = columnRange.getMin()>docStart && columnRange.getMaxExclusive()<docEnd;
                    if (mightBeAbleToMoveEntireViewer) {
                        // no partial overlap if the range can be removed from this sequence
                        if (viewer.layout.canFitRange(seqNum, columnRange.getMin(), columnRange.getMaxInclusive())) {
                            continue;
                        }
                    }

                    return true;
                }
            }

        }
        return false;
    }

    /**
     * @return true if the selected residues should be replaced with gaps instead of deleted as columns
     * @param viewer the viewer in question
     */
    public static boolean canDeleteSelection(SequenceViewer viewer) {
        return viewer.isCircular() && hasPartialOverlap(viewer) && viewer.selection.hasRegions() &&
                (viewer.reference.hasRow() || !viewer.selection.getRule().appliesTo(viewer));
    }

    public static boolean isDeletionAllowed(SequenceViewer viewer, boolean includeGapMode) {
        if (!viewer.selection.hasRegions()) {
            return true;
        }
        if (!viewer.reference.hasRow()) {
            return true;
        }

        List<SelectedRegion> regions = viewer.selection.getRegions();
        boolean referenceSelected = false;
        for (SelectedRegion region : regions) {
            // The reference row is indexed -1, so a range containing -1 means the reference is
            // selected.
            if (region.getSequenceRange().contains(-1)) {
                referenceSelected=true;
            }
        }

        if (!referenceSelected) {
            return true;
        }

        // only allow deleting the ref sequence as a single column
        if (regions.size()==1 && regions.get(0).getColumnRange().getLength()==1) {
            return true;
        }

        if (includeGapMode && canDeleteSelection(viewer)) {
            return true;
        }
        return false;
    }

    @Override
    public EditOperation apply(SequenceViewer viewer, boolean refresh, boolean undo) {
        final SelectionModel selection = viewer.selection;
        assert selection.hasRegions();
        // Remove each region in turn
        long startTime = SystemUtilities.milliTime();
        boolean removeSequences = viewer.edits.isRemovingSequences();

        // Gap mode deletes each overlapping residue and writes the same number of gaps back, so
        // columns keep their alignment. Fully covered sequences are flagged instead when sequences
        // may be removed.
        if (allowReplaceWithGaps && canDeleteSelection(viewer)) {
            List<SelectedRegion> selectedRegions = selection.getRegions();
            boolean[] deleteFlags = new boolean[viewer.getSequenceCount()];
            // Editing is turned off during the bulk per-sequence edits and turned back on once
            // they are done.
            viewer.setEditingEnabled(false);
            boolean selectsNonReference = !selectsOnlyReferenceColumn(viewer, selectedRegions);

            String gapString = "";
            for (SelectedRegion region : selectedRegions) {
                Interval seqRange = region.getSequenceRange();
                // -1 to 0 means all sequences. Expand to every sequence of this viewer
                if (seqRange.getMin() == -1 && seqRange.getMaxExclusive() == 0) {
                    seqRange = new Interval(0, viewer.getSequenceCount());
                }
                Interval columnRange = region.getColumnRange();
                if (columnRange.getLength()==0) continue;

                for (int seqNum = seqRange.getMin(); seqNum < seqRange.getMaxExclusive(); seqNum++) {
                    // Skip row -1
                    if (seqNum == -1) continue;
                    // Ignore the ref sequence
                    if (selectsNonReference && viewer.reference.contains(seqNum)) continue;

                    int docStart = viewer.layout.getStart(seqNum);
                    int docEnd = viewer.layout.getEnd(seqNum);
                    boolean intersects = docStart < columnRange.getMaxExclusive() && docEnd > columnRange.getMin();
                    if (intersects) {
                        boolean coversEntireSubViewer = docStart >= columnRange.getMin() && docEnd <= columnRange.getMaxExclusive();
                        if (coversEntireSubViewer && removeSequences) {
                            deleteFlags[seqNum] = true;
                        } else {
                            viewer.edits.deleteRange(seqNum, seqNum, columnRange.getMin(), columnRange.getMaxExclusive()-1,
                                    false);
                            // The gap string is rebuilt only when the column width changes from
                            // the previous region.
                            if (gapString.length() != columnRange.getLength()) {
                                gapString = SequenceCharSequence.withOnlyGaps(columnRange.getLength()).toString();
                            }
                            viewer.edits.addEdit(new RegionReplaceEdit(seqNum, columnRange.getMin(),
                                    gapString), false);
                        }

                    }
                }
                
            }
            viewer.setEditingEnabled(true);

            if (removeSequences) {
                DeleteSelection.removeFlaggedColumns(viewer, deleteFlags);
            }
            return null;
        }

        boolean deletionAllowed = isDeletionAllowed(viewer, false);

        long canceller = 0;
        boolean reportedLongRuntime = false;

        // sequences that become empty (after cutting them completely), by sequence index
        boolean[] deleteFlags = new boolean[viewer.getSequenceCount()];
        // Each pass takes one region off the selection, but a reference gap insert can put a new
        // region back, so the loop runs until none remain.
        while (selection.hasRegions()) {
            // if the user selected all nts in all seqs and the doc is empty then an infinite loop would occur.
            // check for that case.
            if (viewer.maxLength == 0) {
                selection.clear();
                break;
            }

            // report once if deleting keeps looping for a long time
            canceller++;
            // The report fires at most once, and only after more than 100 passes and 25 s of
            // elapsed time.
            if (!reportedLongRuntime && canceller > 100 && SystemUtilities.milliTime() - startTime > 25000) {
                reportedLongRuntime = true;
                String message = "Failed to delete selection on " + viewer.getSequenceCount()
                        + " sequences maxLength=" + viewer.maxLength
                        + " boundingSequences=" + selection.getBoundingSequences()
                        + " boundingResidues= " + selection.getBoundingResidues()
                        + " loopCount=" + canceller
                        + " with selection size=" + selection.getRegions().size()
                        + " selection="+selection.describe();
                DebugLog.report(message + viewer.getStateDescription());
            }
            // Truncate if necessary to fit the viewer document
            SelectedRegion seg = selection.takeFirstRegion();
            Interval seqRange = clampToSequence(viewer, seg.getSequenceRange());
            Interval columnRange = seg.getColumnRange();
            // Perform cyclic wrap on column range, delete into two sections if it wraps around the viewer end
            int firstColumn = columnRange.getMin();
            int lastColumn = columnRange.getMaxExclusive()-1;
            // On a wrapping viewer, negative columns are shifted up by whole viewer lengths. A
            // range running past the end is deleted in two parts: first the tail up to
            // maxLength-1, then the head from 0.
            if (viewer.wrapsAround()) {
                while (firstColumn < 0) {
                    firstColumn += viewer.maxLength;
                    lastColumn += viewer.maxLength;
                }
                if (lastColumn >= viewer.maxLength) {

                    int beforeDelete = viewer.maxLength;
                    viewer.edits.deleteColumns(seqRange.getMin(), seqRange.getMaxExclusive()-1,
                            firstColumn, viewer.maxLength-1, viewer.maxLength, alternate);
                    // Adjust the column ranges below if necessary
                    firstColumn = 0;
                    // The head end is rebased by the viewer length before the tail was deleted;
                    // for example, with length 10 and last column 12, the head becomes columns
                    // 0..2.
                    lastColumn = lastColumn - beforeDelete;
                }
            }

            int amountRemoved = viewer.maxLength;
            boolean replaceWithGap = false;
            int refRow = Integer.MIN_VALUE;
            if (deletionAllowed) {
                boolean containsOnlyReference = seg.isReferenceOnly();
                if (containsOnlyReference && viewer.reference.hasRow()) {
                    refRow = viewer.reference.getRow();
                }

                boolean isRefColumnRange1 = containsOnlyReference && refRow >= 0 && columnRange.getLength() == 1;
                // A single-column reference-only selection over a residue gets a gap inserted
                // instead of a deletion, and the selection is reset to that column.
                replaceWithGap = isRefColumnRange1 && !viewer.layout.getSequence(refRow).isGap(columnRange.getMin());
            }

            if (replaceWithGap) {
                int selColumn = columnRange.getMin();
                GapInserter.insertGaps(viewer, selColumn, '-', seqRange, refRow, true);
                selection.setRegions(new SelectedRegion[] {new SelectedRegion(-1, 0, selColumn, selColumn)});
                continue;
            }

            if (seg.getSequenceRange().contains(-1)) {
                // An all-rows selection is written back as region (-1,0) so the remaining passes
                // continue on the same columns.
                selection.setRegion(new SelectedRegion(new Interval(-1, 0), columnRange), amountRemoved);
            }

            viewer.edits.deleteColumns(seqRange.getMin(), seqRange.getMaxExclusive()-1,
                    firstColumn, lastColumn, amountRemoved, alternate);
            // Flag deleted sequences where the entire sequence has been removed, based on which sequences were involved
            for (int flagSeq = seqRange.getMin(); flagSeq < seqRange.getMaxExclusive(); flagSeq++) {
                // A sequence whose start equals its length has no residues left, so it is flagged
                // for removal.
                if (flagSeq>=0 && viewer.layout.getStart(flagSeq) == viewer.layout.getLength(flagSeq)) {
                    deleteFlags[flagSeq] = true;
                }
            }
        }
        if (removeSequences) {
            DeleteSelection.removeFlaggedColumns(viewer, deleteFlags);
        }
        return null;
    }

    /**
     * Negative rows are dropped; a range lying wholly at or below zero means all sequences.
     */
    Interval clampToSequence(SequenceViewer viewer, Interval seqRange) {
        if (seqRange.getMin() < 0) {
            if (seqRange.getMaxExclusive() > 0) { // drop the negative rows
                return new Interval(0, seqRange.getMaxExclusive());
            } else { // clamp to all rows
                return new Interval(0, viewer.getSequenceCount());
            }
        }
        return seqRange;
    }
}
