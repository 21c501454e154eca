/*
 * Deletes the selected residues by repeatedly taking the first non-empty selected region and
 * having the editing model shift gaps into its range, until nothing is left selected. In a
 * wrap-around view, regions that start left of column 0 are moved up by gapOffset, and a region
 * that runs past gapOffset is handled in two passes. The alternate flag is passed to every shift.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SelectionController;

public class DeleteSelectionEdit extends EditingAction {
    @Override
    public String toString() {
        return (alternate ? "alt-" : "") + "delete selection";
    }

    public DeleteSelectionEdit(boolean alternate) {
        this.alternate = alternate;
    }

    public boolean alternate;

    @Override
    public EditingAction apply(SequenceViewerManager model, boolean printResult, boolean alwaysReturnUndo) {
        SelectionController selection = model.selectionModel;
        assert (selection.isSomethingSelected());
        long startTime = System.currentTimeMillis();
        long booLeanCount = 0;
        // The loop ends only once the edits empty the selection; after more than 100 passes and 30
        // seconds it throws with the selection state instead of looping forever.
        while (selection.isSomethingSelected()) {
            booLeanCount++;
            if (booLeanCount > 100 && System.currentTimeMillis() - startTime > 30000) {
                String message = "Failed to delete selection on " + model.getSequenceCount() + " sequences with selection=" + selection.copySelectionState();
                throw new RuntimeException(message);
            }
            SelectedRegion region = selection.getFirstNonEmptySelectedRegion();
            Interval seqRange = clampToSequences(model, region.getSelectedSequences());
            Interval interval = region.getSelectedResidues();
            int insertPosition = interval.getMin();
            int extractFirst = interval.getMaxExclusive() - 1;
            // Example with gapOffset 100 and columns 95 to 104: the first shift covers 95 to 99,
            // then the second starts at 0 and ends at 4.
            if (model.hasWrapAround(0)) {
                // For example, columns -30 to -21 become 70 to 79.
                while (insertPosition < 0) {
                    insertPosition += model.gapOffset;
                    extractFirst += model.gapOffset;
                }
                if (extractFirst >= model.gapOffset) {
                    int gapCount = model.gapOffset;
                    int extractCount = model.gapOffset;
                    model.editingModel.shiftGapsIntoRange(seqRange.getMin(), seqRange.getMaxExclusive() - 1, insertPosition, extractCount - 1, gapCount, alternate);
                    insertPosition = 0;
                    extractFirst -= extractCount;
                }
            }
            int extractLast = extractFirst;
            int extractCount = model.gapOffset;
            int gapCount = extractCount;

            model.editingModel.shiftGapsIntoRange(seqRange.getMin(), seqRange.getMaxExclusive() - 1, insertPosition, extractLast, gapCount, alternate);

            // When the region's rows include -1, the selection is adjusted here by extractCount
            // columns.
            if (region.getSelectedSequences().contains(-1)) {
                selection.adjustSelectionForDeletion(new SelectedRegion(new Interval(-1, 0), interval), extractCount);
            }
        }
        return null;
    }

    /**
     * A row range starting below 0 is moved to start at 0, and if it also ends at or before 0 it
     * becomes every sequence: [-1, 0) becomes [0, sequence count), and [-1, 5) becomes [0, 5).
     */
    Interval clampToSequences(SequenceViewerManager model, Interval interval) {
        if (interval.getMin() < 0) {
            if (interval.getMaxExclusive() > 0)
                interval = new Interval(0, interval.getMaxExclusive());
            else
                interval = new Interval(0, model.getSequenceCount());
        }
        return interval;
    }
}
