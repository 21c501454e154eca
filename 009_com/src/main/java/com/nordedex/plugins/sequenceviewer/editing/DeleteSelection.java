/*
 * Deletes the current selection in an alignment view. When allowReplaceWithGaps is set and
 * canDeleteSelection passes, apply removes the selected columns from each affected sequence and
 * inserts the same number of gaps, so sequence lengths are kept. Otherwise it repeatedly deletes
 * the first selected region until no selection remains; a single non-gap reference column may
 * instead be overwritten with a gap. On both paths, sequences that are covered entirely or left
 * with no residues are flagged in a per-sequence boolean array. When the edit controller asks for
 * empty sequences to be deleted, deleteMarkedColumns moves the flagged sequences to the end and
 * removes them.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionController;

import java.util.List;

public class DeleteSelection extends EditOperation {
    /**
     * Chooses the variant passed to deleteResidues and which edge touchesSequenceEdge checks:
     * column 0 when true, maxLength when false.
     */
    public boolean alternate;
    /**
     * Enables the gap-replacement path in apply.
     */
    private boolean allowReplaceWithGaps;

    public DeleteSelection(boolean alternate, boolean allowReplaceWithGaps) {
        this.alternate = alternate;
        this.allowReplaceWithGaps = allowReplaceWithGaps;
    }

    @Override
    public String toString() {
        return (alternate ? "alt-" : "") + "delete selection allowReplaceWithGaps=" + allowReplaceWithGaps;
    }

    /**
     * Deletes columns which have been marked, by moving the marked columns to the end of the sequence list,
     * and deleting those sequences.
     * @param manager        the sequenceViewer to delete the columns from.
     * @param deleteColumns an array, having the size of the number of sequences in the sequenceViewer, with true entries for
     *                      each column to be deleted
     */
    public static void deleteMarkedColumns(SequenceViewerManager manager, boolean[] deleteColumns) {
        // The flag array is indexed by sequence, so its length must equal the sequence count or
        // IllegalArgumentException is thrown.
        int sequenceCount = deleteColumns.length;
        if (sequenceCount != manager.getSequenceCount()) {
            throw new IllegalArgumentException();
        }

        int[] sourceIndexes = new int[sequenceCount];
        int markedSequencesCount = 0;

        // Work out the new sequence order.  Marked sequences are moved to the end, so that we can easily delete them
        for (int i = 0; i < deleteColumns.length; i++) {
            if (deleteColumns[i]) {
                // Trace with flags [F,T,F,T]: i=0 sets src[0]=0, i=1 sets src[3]=1, i=2 sets
                // src[1]=2, i=3 sets src[2]=3, giving [0,2,3,1]. Kept sequences keep their order,
                // and marked ones fill the end in reverse order.
                sourceIndexes[sequenceCount - 1 - markedSequencesCount] = i;
                markedSequencesCount++;
            }
            else {
                sourceIndexes[i - markedSequencesCount] = i;
            }
        }
        if (markedSequencesCount == 0) { // Fast out
            return;
        }

        // Reorder to the new sequence order
        manager.reorderSequences(sourceIndexes);

        // Now delete the marked (now last) sequences
        int markedUserSequencesCount = 0;
        int maxLength = manager.getSequenceLevelCount();

        // Only the last sequenceCount - levelCount sequences go through removeSequences; any
        // further marked ones count as user sequences. With 10 sequences, a level count of 7 and 5
        // marked, 3 are removed here and 2 are left for deleteSequence.
        if (markedSequencesCount > sequenceCount - maxLength) {
            markedUserSequencesCount = markedSequencesCount - (sequenceCount - maxLength);
            markedSequencesCount = sequenceCount - maxLength;
        }

        manager.removeSequences(sequenceCount - markedSequencesCount, sequenceCount - 1);
        // Whether all the user sequences are being deleted is passed on to each deletion.
        boolean allUserSequencesSelected = markedUserSequencesCount == manager.getSequenceCount();

        // Walks the last markedUserSequencesCount indices, counted after the removal above.
        for (int i = manager.getSequenceCount() - markedUserSequencesCount; i < manager.getSequenceCount(); i++) {
            manager.deleteSequence(i, allUserSequencesSelected);
        }
    }

    /**
     * Returns false for no regions and no reference. Otherwise it returns true only if every
     * region covers exactly one row equal to the reference index, so an empty list with a
     * reference gives true. Callers negate the result into caret, and when caret is true the
     * reference row is skipped.
     */
    private static boolean isCaretSelection(SequenceViewerManager manager, List<SelectedRegion> selectedRegions) {
        if (selectedRegions.isEmpty() && !manager.referenceSequence.exists()) {
            return false;
        }
        for (SelectedRegion selectedRegion : selectedRegions) {
            Interval selectedSequences = selectedRegion.getSequences();
            if (selectedSequences.getLength() != 1) {
                return false;
            }
            if (selectedSequences.getMin() != manager.referenceSequence.getIndex()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the same scan as apply's gap path and returns at the first sequence whose residue span
     * overlaps the selected columns. It returns true if that span lies inside the columns, the
     * columns reach past either end of the span, or the overlapped columns are not all gaps.
     */
    private static boolean hasRemovableResidues(SequenceViewerManager manager) {
        List<SelectedRegion> selectedRegions = manager.selectionController.getSelectedRegions();
        boolean caret = !isCaretSelection(manager, selectedRegions);
        for (SelectedRegion selectedRegion : selectedRegions) {
            Interval Sequences = selectedRegion.getSequences();
            Interval regions = selectedRegion.getResidues();

            if (regions.getLength() == 0) {
                continue;
            }
            // The region rows -1 to 0 stand for the whole list, so they are widened to every real
            // sequence.
            if(Sequences.getMin() == -1 && Sequences.getMaxExclusive() == 0) {
                //this selected region is for the whole sequence list panel (without the reference sequence)
                Sequences = new Interval(0, manager.getSequenceCount());
            }
            for (int s = Sequences.getMin(); s < Sequences.getMaxExclusive(); s++) {
                if(s == -1 || (caret && manager.referenceSequence.isReference(s))) {
                    continue; //if the selection is extended beyond reference sequence to whole sequence list
                }
                int af1 = manager.sequenceData.getResidueStart(s), af2 = manager.sequenceData.getResidueEnd(s);
                // The overlap test treats af1..af2 as a half-open span against the half-open
                // column interval.
                if (af1 < regions.getMaxExclusive() && af2 > regions.getMin()) {
                    if (af1 >= regions.getMin() && af2 < regions.getMaxExclusive()) {
                        return true;
                    }
                    if (regions.getMin() <= af1 || regions.getMaxExclusive() >= af2 ||
                            !manager.sequenceData.isAllGaps(s, regions.getMin(), regions.getMaxInclusive())) {
                        return true;
                    }
                }

            }
        }
        return false;
    }

    /**
     * Requires an alignment, a removable residue, a selection, and either a reference sequence or
     * no edit restrictions for this manager.
     */
    public static boolean canDeleteSelection(SequenceViewerManager manager) {
        return manager.isAlignment() && hasRemovableResidues(manager) && manager.selectionController.hasSelection() &&
                (manager.referenceSequence.exists() || !manager.selectionController.getEditRestrictions().isRestricted(manager));
    }


    @Override
    public EditOperation apply(SequenceViewerManager manager, boolean dryRun, boolean recordInHistory) {
        SequenceViewerSelectionController selectionManager = manager.selectionController;
        assert selectionManager.hasSelection();

        long t1 = SystemUtilities.milliTime();
        // Decides whether sequences covered or emptied by the delete are collected and removed at
        // the end.
        boolean columns = manager.editController.shouldDeleteEmptySequences();
        manager.editController.flush();

        if (allowReplaceWithGaps && canDeleteSelection(manager)) {
            List<SelectedRegion> selectedRegions = selectionManager.getSelectedRegions();
            boolean[] deleteColumns = new boolean[manager.getSequenceCount()]; // bit array
            // Updates stay off during the per-sequence edits and are turned back on after the
            // loop.
            manager.setUpdatesEnabled(false);
            boolean caret = !isCaretSelection(manager, selectedRegions);
            String gapString = "";
            for (SelectedRegion selectedRegion : selectedRegions) {
                Interval sequences = selectedRegion.getSequences();
                if(sequences.getMin() == -1 && sequences.getMaxExclusive() == 0) {
                    //this selected region is for the whole sequence list panel (without the reference sequence)
                    sequences = new Interval(0, manager.getSequenceCount());
                }
                Interval regions = selectedRegion.getResidues();

                if (regions.getLength() == 0) {
                    continue;
                }
                for (int s = sequences.getMin(); s < sequences.getMaxExclusive(); s++) {
                    if(s == -1 || (caret && manager.referenceSequence.isReference(s))) {
                        continue; //if the selection is extended beyond reference sequence to whole sequence list
                    }
                    int af1 = manager.sequenceData.getResidueStart(s), af2 = manager.sequenceData.getResidueEnd(s);
                    if (af1 < regions.getMaxExclusive() && af2 > regions.getMin()) {
                        // For example, a sequence with residues in columns 5 to 8 and a selection
                        // of columns 3 to 10 is flagged for removal instead of being gap-filled,
                        // but only when columns is true.
                        if (af1 >= regions.getMin() && af2 <= regions.getMaxExclusive() && columns) {
                            deleteColumns[s] = true;
                        }
                        else {
                            // Removes columns min to max-1 inclusive, then reinserts a gap-only
                            // string of the same length at the region start, so residues to the
                            // right keep their columns.
                            manager.editController.removeResidues(s,  s, regions.getMin(), regions.getMaxExclusive() - 1, false, true);
                            // The gap string is rebuilt only when a region of a different length
                            // needs it.
                            if (gapString.length() != regions.getLength()) {
                                gapString = SequenceCharSequence.withOnlyGaps(regions.getLength()).toString();
                            }
                            manager.editController.addEdit(new GapInsertion(s,  regions.getMin(), gapString).createEdit(), false);
                        }
                    }
                }
            }

            manager.setUpdatesEnabled(true);
            if (columns) {
                deleteMarkedColumns(manager, deleteColumns);
            }
            manager.editController.flush();
            return null;
        }

        // With isDNA false, this is true when there is no selection, no reference, no region on
        // row -1, or a single region one column wide.
        boolean allowDeleteReferenceGapsWithEnableDeleteInReferenceDisabled = isDeletionAllowed(manager, false);
        boolean[] deleteColumns = new boolean[manager.getSequenceCount()]; // bit array
        long loopCount = 0;
        boolean warnedForTooManyDeletions = false;
        // When the selection touches the sequence edge in the deletion direction, updates stay
        // enabled during the loop.
        boolean hasInverseEffect = touchesSequenceEdge(manager);

        if (!hasInverseEffect) manager.setUpdatesEnabled(false);

        // Each pass works on the first region, and the loop ends only when no selection remains.
        // An empty alignment clears the selection to leave the loop.
        while (selectionManager.hasSelection()) {
            if (manager.maxLength == 0) {
                selectionManager.clearSelection();
                break;
            }

            loopCount++;
            // After more than 10 passes and 25 seconds, one diagnostic warning is logged; deletion
            // continues.
            if (!warnedForTooManyDeletions && loopCount > 10 && SystemUtilities.milliTime() - t1 > 25 * 1000) {
                warnedForTooManyDeletions = true;
                String warning = "Failed to delete selection on " + manager.getSequenceCount() + " sequences maxLength=" + manager.maxLength + " boundingSequences=" + selectionManager.getBoundingSequences() + " boundingResidues= " + selectionManager.getBoundingResidues() + " loopCount=" + loopCount + " with selection size=" + selectionManager.getSelectedRegions().size() + " selection="+selectionManager.getSelectionState();
                warning += manager.getDetailedDescription();
                Logs.warning(warning);
            }
            SelectedRegion selectedRegion = selectionManager.getFirstRegion();
            // Maps a region that starts at row -1 onto real sequence indexes.
            Interval effectiveSequenceInterval = clampInterval(manager, selectedRegion.getSequences());
            Interval full_cols = selectedRegion.getResidues();

            int deleteStart = full_cols.getMin(), deleteEnd = full_cols.getMaxExclusive() - 1;
            // Single-sequence view shifts the columns into range and splits them at the end. With
            // maxLength 100 and columns -5 to 2, the shift gives 95 to 102. Columns 95 to 99 are
            // deleted first, then 0 to 2.
            if (manager.isSingleSequenceView()) {
                while (deleteStart < 0) {
                    deleteStart += manager.maxLength;
                    deleteEnd += manager.maxLength;
                }
                while (deleteStart >= manager.maxLength) {
                    deleteStart -= manager.maxLength;
                    deleteEnd -= manager.maxLength;
                }
                if (deleteEnd >= manager.maxLength) { // split selection
                    int len = manager.maxLength;
                    manager.editController.deleteResidues(effectiveSequenceInterval.getMin(), effectiveSequenceInterval.getMaxExclusive() - 1, deleteStart, manager.maxLength - 1,  manager.maxLength, alternate);
                    deleteStart = 0;
                    deleteEnd -= len;
                }
            }

            // The length is read before this pass deletes anything.
            int len = manager.maxLength;
            boolean shouldFillGap = false;
            int refSequenceToUpdate = Integer.MIN_VALUE;
            if (allowDeleteReferenceGapsWithEnableDeleteInReferenceDisabled) {
                boolean selectionContainsReferenceSequence = selectedRegion.containsReferenceSequence();
                if (selectionContainsReferenceSequence && manager.referenceSequence.exists()) {
                    refSequenceToUpdate = manager.referenceSequence.getIndex();
                }
                // Fills a gap only when the region includes the reference, a reference exists,
                // exactly one column is selected, and the reference has a residue in that column.
                shouldFillGap = selectionContainsReferenceSequence && (refSequenceToUpdate >= 0) &&
                        full_cols.getLength() == 1 && !manager.sequenceData.getSequenceCharSequence(refSequenceToUpdate).isGap(full_cols.getMin());
            }
            if (shouldFillGap) {
                int insertPosition = full_cols.getMin();
                // replace with gap and update ref sequence
                PasteAnnotationsEdit.overwriteBases(manager, insertPosition, '-', effectiveSequenceInterval, refSequenceToUpdate, true);
                // Leaves a zero-width selection at that column on the reference row.
                selectionManager.selectRegions(new SelectedRegion[]{new SelectedRegion(-1, 0, insertPosition, insertPosition)});
            }
            else {
                // A region that includes row -1 is replaced with one on the reference row alone
                // over the same columns before the delete.
                if (selectedRegion.getSequences().contains(-1)) {
                    selectionManager.updateRegion(new SelectedRegion(new Interval(-1, 0), full_cols), len);
                }
                manager.editController.deleteResidues(effectiveSequenceInterval.getMin(), effectiveSequenceInterval.getMaxExclusive() - 1, deleteStart, deleteEnd,  len, alternate);
                for (int i = effectiveSequenceInterval.getMin(); i < effectiveSequenceInterval.getMaxExclusive(); i++) {
                    if (i < 0) continue;
                    // A sequence whose residue start equals its length has no residues left, so it
                    // is flagged for removal.
                    if (manager.sequenceData.getResidueStart(i) == manager.sequenceData.getLength(i)) {
                        deleteColumns[i] = true;
                    }
                }
            }
        }



        if (manager.selectionController.getAnchor() != null) {
            manager.selectionController.clearAnchor();
        }

        if (!hasInverseEffect) manager.setUpdatesEnabled(true);

        // Same removal step as on the gap path, using the flags gathered in the loop.
        if (columns) {
            deleteMarkedColumns(manager, deleteColumns);
        }
        manager.editController.flush();
        return null;
    }

    /**
     * Returns true if any region starts at column 0 (alternate) or ends at maxLength (otherwise),
     * or if any selected sequence's residues start at 0 or end at maxLength respectively.
     */
    private boolean touchesSequenceEdge(SequenceViewerManager manager) {
        List<SelectedRegion> selectedRegions = manager.selectionController.getSelectedRegions();
        for (SelectedRegion selectedRegion : selectedRegions) {
            Interval sequences = selectedRegion.getSequences();
            Interval regions = selectedRegion.getResidues();
            if (alternate && regions.getMin() == 0) return true;
            if (!alternate && regions.getMaxExclusive() == manager.maxLength) return true;
            for (int s = sequences.getMin(); s < sequences.getMaxExclusive(); s++) {
                if (alternate) {
                    if (manager.sequenceData.getResidueStart(s) == 0) {
                        return true;
                    }
                }
                else {
                    if (manager.sequenceData.getResidueEnd(s) == manager.maxLength) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isDeletionAllowed(SequenceViewerManager manager, boolean isDNA) {
        if (!manager.selectionController.hasSelection()) return true;
        if (!manager.referenceSequence.exists()) return true;
        List<SelectedRegion> selectedRegions = manager.selectionController.getSelectedRegions();
        boolean containsReferenceSequence = false;
        for (SelectedRegion selectedRegion : selectedRegions) {
            if (selectedRegion.getSequences().contains(-1)) {
                containsReferenceSequence = true;
            }
        }
        if (!containsReferenceSequence) return true;
        if (selectedRegions.size() == 1 && selectedRegions.get(0).getResidues().getLength() == 1) {
            return true;
        }
        // Any other selection on the reference row is allowed only when isDNA is set and
        // canDeleteSelection passes.
        if (isDNA && canDeleteSelection(manager)) return true;

        return false;
    }

    /**
     * For example, rows -1 to 3 become 0 to 3, rows -1 to 0 become every sequence, and a
     * non-negative minimum is returned unchanged.
     */
    Interval clampInterval(SequenceViewerManager mgr, Interval sequences) {
        if(sequences.getMin() < 0) {
            //selection is from the top of the sequence list
            if(sequences.getMaxExclusive() > 0) {
                //selection extends to any real sequence, not just the reference sequence
                return new Interval(0, sequences.getMaxExclusive());
            }
            else {
                //the whole list of aligned sequences is included
                return new Interval(0, mgr.getSequenceCount());
            }
        }
        return sequences;
    }
}
