package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Contains functionality common to deleting residues
 *
 */
abstract class AbstractDeleteResidues extends EditingAction {
    /**
     * Number of single-column deletions to repeat. Each pass recomputes the regions from the
     * current selection.
     */
    final int count;
    final boolean wrapAround;

    public AbstractDeleteResidues(boolean wrapAround, int count) {
        this.wrapAround = wrapAround;
        this.count = count;
    }

    /**
     * Deletes the receiver's count number of residues either before or after the cursor
     *
     *
     * @param manager The Alignment in which to delete the residues
     * @param beforeCursor If true, the residue at the cursor should be included in the deletion and the cursor will
     *                     move back one position.  If false, the residue after the cursor will be deleted and the
     *                     cursor will stay where it was.
     * @return null.  Undoing deletions of residues is not supported
     */
    protected EditingAction deleteResidues(SequenceViewerManager manager, boolean beforeCursor) {
        int iterations = count;
        assert !manager.selectionManager.isEmpty();    // We should have guaranteed this before calling this method
        for(int iteration = 0; iteration < iterations; iteration++) {
            List<SelectedRegion> originalSelected = manager.editing.getShiftedRegions(manager.selectionManager.getActiveIndex());
            List<SelectedRegion> newSelected = new ArrayList<SelectedRegion>();
            for(int regionNumber = 0; regionNumber < originalSelected.size(); regionNumber++) {

                SelectedRegion region = originalSelected.get(regionNumber);
                SelectedRegion originalRegion = region.getOriginalRegion();
                boolean reverse = (originalRegion != null && originalRegion.isReversedSequence());

                // Integer.MIN_VALUE means no reference. It is only set for reversed regions when a
                // reference exists.
                int refIndex = Integer.MIN_VALUE;
                if(reverse && manager.referenceSequence.hasReference()) {
                    refIndex = manager.referenceSequence.getReference();
                }

                Interval rows = region.getSequences();
                int col1 = region.getResidues().getMin();

                if(beforeCursor) {
                    col1--;
                }

                int colShift = 0;

                // A cursor at column 0 that deletes backwards has nothing before it, so nothing is
                // deleted and the cursor stays at 0.
                if(col1 < 0) {
                    col1 = 0;
                } else {
                    boolean replaceWithGaps = false;
                    if(reverse && refIndex >= 0) {
                        SequenceCharSequence refSequence = manager.residues.getResidueSequence(refIndex);
                        if(col1 < refSequence.length()) {
                            // In a reversed region, a column where the reference has a residue is
                            // filled with gaps rather than removed. This keeps the alignment to
                            // the reference intact.
                            replaceWithGaps = !refSequence.isGap(col1);
                        }
                    }

                    if(replaceWithGaps) {
                        ResidueEditor.replaceWithGaps(manager, col1, '-', rows, refIndex, true);

                    } else {
                        // If it's at the end, we just delete towards the right
                        boolean colOkay = col1 < manager.maxSequenceLength;
                        // colShift is 1 when the deletion moved the cursor column right; it is
                        // used below to place the new cursor at col1 + colShift.
                        colShift = manager.editing.deleteRegion(rows.getMin(), rows.getMaxInclusive(), col1, col1, manager.maxSequenceLength, wrapAround);

                        // shift all selected regions (ones earlier in the list as well, because we're using a copy
                        // of them if needed - we want those shifted for the undoing later)
                        for(int regToShift = regionNumber + 1;regToShift < originalSelected.size();regToShift++) {
                            originalSelected.set(regToShift, shiftRegion(originalSelected.get(regToShift), rows, col1, colShift==1, false));
                        }
                        for(int regToShift = 0;regToShift < newSelected.size();regToShift++) {
                            newSelected.set(regToShift, shiftRegion(newSelected.get(regToShift), rows, col1, colShift==1, false));
                        }

                        // if our column is past the end of the sequence, that means we rotated the entire sequence to
                        // achieve the delete, so we don't need to shift (except if col1 was actually at the very end
                        // in which case it stays where it was!)
                        if(colOkay && wrapAround && colShift == 0) {
                            for(int regToShift = regionNumber + 1;regToShift < originalSelected.size();regToShift++) {
                                originalSelected.set(regToShift, shiftRegion(originalSelected.get(regToShift), rows, 0, false, true));
                            }
                            for(int regToShift = 0;regToShift < newSelected.size();regToShift++) {
                                newSelected.set(regToShift, shiftRegion(newSelected.get(regToShift), rows, 0, false, true));
                            }

                        }
                    }
                }
                if(reverse) {
                    // in reverse sequences, we just want to place the cursor before the current location
                    newSelected.add(new SelectedRegion(new Interval(-1), new Interval(col1 + colShift, col1 + colShift)));
                } else {
                    newSelected.add(new SelectedRegion(rows, new Interval(col1 + colShift, col1 + colShift)));
                }
            }
            // we may have inadvertently replicated some of the regions, so let's recreate in a linked
            // hashset, that will clear out any duplicates in order
            LinkedHashSet set = new LinkedHashSet(newSelected);
            manager.selectionManager.setRegions((List<SelectedRegion>) new ArrayList<SelectedRegion>(set));
        }
        return null;
    }

    /**
     * Moves a single-column cursor region by one after a deletion on matching rows. Row order
     * counts as matching in either direction. With colShift false, cursors right of col1 move left
     * by one; with colShift true, cursors at or before col1 move right by one. Example: deleting
     * column 5 without shift moves a cursor at 8 to 7.
     */
    private static SelectedRegion shiftRegion(SelectedRegion selectedRegion, Interval rows, int col1, boolean colShift,
                                              boolean sequenceWrapOnly) {
        boolean sameRows = rows.equals(selectedRegion.getSequences()) || rows.reverse().equals(selectedRegion.getSequences());
        if(sequenceWrapOnly) {
            // we should invert shifting - we only want to shift rows IF they were NOT shifted
            sameRows = !sameRows;
        }
        // Keeps the earliest original region so that undo can still trace the starting selection
        // after repeated shifts.
        SelectedRegion orig = selectedRegion.getOriginalRegion();
        if(orig == null) {
            orig = selectedRegion;
        }
        if(sameRows &&
           selectedRegion.getResidues().getMin() > col1 &&
           !colShift) {
            int newIndex = selectedRegion.getResidues().getMin() - 1;
            return new SelectedRegion(selectedRegion.getSequences(), new Interval(newIndex, newIndex), orig);
        } else if (sameRows && selectedRegion.getResidues().getMin() <= col1 && colShift) {
            int newIndex = selectedRegion.getResidues().getMin() + 1;
            return new SelectedRegion(selectedRegion.getSequences(), new Interval(newIndex, newIndex), orig);
        }
        return selectedRegion;
    }

}
