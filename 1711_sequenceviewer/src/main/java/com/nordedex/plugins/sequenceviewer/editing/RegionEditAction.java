/*
 * Base for actions that edit at each selected region's column, repeated repeatCount times. In each
 * pass the selection is expanded to rows. For each region, an isolated one inserts a gap before a
 * residue in the focused sequence; otherwise the column is deleted from the region's rows. Later
 * regions and carets already placed are shifted to match. The selection is then replaced by one
 * caret per region, with duplicates dropped. With backward set, the edit point is one column left
 * of each region.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

abstract class RegionEditAction extends EditAction {

    /**
     * Number of full passes over the selection; zero or less edits nothing.
     */
    final int repeatCount;
    /**
     * Passed to deleteColumns; it also decides whether regions on other rows shift when the
     * deletion removes nothing.
     */
    final boolean preserveGaps;

    public RegionEditAction(boolean preserveGaps, int repeatCount) {
        this.preserveGaps = preserveGaps;
        this.repeatCount = repeatCount;
    }

    /**
     * Always returns null. The selection is read again at the start of each pass, so each pass
     * after the first acts on the carets the one before it set. The selection must not be empty.
     */
    protected EditAction applyToSelection(SequenceViewerContext context, boolean backward) {
        int i = repeatCount;
        assert !context.selection.isEmpty();

        /* For each selected region: insert a gap into the focused sequence of an isolated region, or delete the
        column from the selected rows; then shift the remaining and the already placed regions accordingly and
        put a caret at the resulting column.
        * */

        while(i-- > 0) {
            List<SelectedRegion> selectedRegions = context.rows.expandToRows(context.selection.getRegions());
            List<SelectedRegion> newSelectedRegions = new ArrayList<SelectedRegion>();
            for(int count = 0; count < selectedRegions.size(); count++) {
                SelectedRegion selectedRegion = selectedRegions.get(count);

                // Isolation is taken from the region this one was derived from, so it survives
                // earlier adjustments.
                SelectedRegion originalSelectedRegion = selectedRegion.getOriginal();

                boolean isResidue = false;    // true if the focused sequence has a residue at the column
                /* an isolated region only works on the focused sequence */
                boolean isIsolated = originalSelectedRegion != null && originalSelectedRegion.isIsolated() ? true : false;
                // MIN_VALUE stands for no sequence. An isolated region without a focused sequence
                // skips the residue test and takes the column-deletion path.
                int sequence = Integer.MIN_VALUE;
                if(isIsolated && context.focus.hasSequence()) {
                    sequence = context.focus.getSequenceIndex();
                }
                Interval alignmentSelection = selectedRegion.getRows();
                int column = selectedRegion.getColumns().getMin();
                if(backward) {
                    column--;
                }
                int len = 0;
                // Clamped at 0 with nothing edited: a caret at column 0 with backward set stays at
                // 0, since len stays 0.
                if(column < 0) {
                    column = 0;
                }
                else {
                    if(isIsolated) {
                        if(sequence >= 0) {
                            SequenceCharSequence seq = context.sequences.getSequence(sequence);
                            // A column past the end of the focused sequence counts as no residue
                            // and goes to deletion.
                            if(column < seq.length()) {
                                if(!seq.isGap(column)) {
                                    isResidue = true;
                                }
                                else {
                                    isResidue = false;
                                }
                            }
                        }
                    }

                    if(isResidue) {
                        // The gap pushes the residue right; len stays 0, so the caret stays at
                        // this column.
                        InsertTextAction.insertCharacter(context, column, '-', alignmentSelection, sequence, true);
                    }
                    else {
                        // Captured before the deletion changes the columns.
                        boolean affectedColumnLimit = column < context.columnLimit;
                        // The returned len is added to the caret column, and a result of 1 is
                        // passed as changeColumn to adjustRegion.
                        len = context.rows.deleteColumns(alignmentSelection.getMin(), alignmentSelection.getMaxInclusive(),
                                column, column, context.columnLimit, preserveGaps);

                        // Regions not yet handled in this pass and carets already placed are both
                        // shifted for the same edit.
                        for(int k = count + 1; k < selectedRegions.size(); k++) {
                            selectedRegions.set(k, adjustRegion(selectedRegions.get(k), alignmentSelection, column, len == 1, false));
                        }

                        for(int k = 0; k < newSelectedRegions.size(); k++) {
                            newSelectedRegions.set(k, adjustRegion(newSelectedRegions.get(k), alignmentSelection, column, len == 1, false));
                        }

                        // When the column was inside the limit, gaps are preserved and nothing was
                        // removed, every region on other rows past column 0 moves one column left.
                        if(affectedColumnLimit && preserveGaps && len == 0) {
                            /* shift the regions of the other rows too */
                            for(int k = count + 1; k < selectedRegions.size(); k++) {
                                selectedRegions.set(k, adjustRegion(selectedRegions.get(k), alignmentSelection, 0, false, true));
                            }

                            for(int k = 0; k < newSelectedRegions.size(); k++) {
                                newSelectedRegions.set(k, adjustRegion(newSelectedRegions.get(k), alignmentSelection, 0, false, true));
                            }
                        }
                    }
                }

                if(isIsolated) {
                    // Isolated regions get a caret with row interval -1 instead of the region's
                    // rows.
                    newSelectedRegions.add(new SelectedRegion(new Interval(-1), new Interval(column + len, column + len)));
                }
                else {
                    newSelectedRegions.add(new SelectedRegion(alignmentSelection, new Interval(column + len, column + len)));
                }
            }
            // Equal carets, e.g. two regions ending on the same column of the same rows, collapse
            // to one, and first-seen order is kept.
            Set<SelectedRegion> newSelectedRegionsSet = new LinkedHashSet<SelectedRegion>(newSelectedRegions);
            context.selection.setSelectedRegions(new ArrayList<SelectedRegion>(newSelectedRegionsSet));
        }
        return null;
    }

    /**
     * Turns a region into a one-column caret shifted by one when it lies on the same rows as the
     * edit (in either row order), or on different rows when inverted. Without changeColumn, a
     * region right of the column moves left, e.g. min 5 and column 3 gives 4. With changeColumn, a
     * region at or left of the column moves right. Other regions are returned unchanged. The
     * original region is carried along so isolation survives.
     */
    private static SelectedRegion adjustRegion(SelectedRegion region, Interval selection, int column, boolean changeColumn, boolean inverted) {
        boolean b = selection.equals(region.getRows()) || selection.reverse().equals(region.getRows());
        if(inverted) {
            b = !b;
        }
        SelectedRegion originalSelectedRegion = region.getOriginal();
        if(originalSelectedRegion == null) {
            originalSelectedRegion = region;
        }
        if(b && region.getColumns().getMin() > column && !changeColumn) {
            int columnDisplacement = region.getColumns().getMin() - 1;
            return new SelectedRegion(region.getRows(), new Interval(columnDisplacement, columnDisplacement), originalSelectedRegion);
        }

        else if(b && region.getColumns().getMin() <= column && changeColumn) {
            int columnDisplacement = region.getColumns().getMin() + 1;
            return new SelectedRegion(region.getRows(), new Interval(columnDisplacement, columnDisplacement), originalSelectedRegion);
        }
        return region;
    }
}
