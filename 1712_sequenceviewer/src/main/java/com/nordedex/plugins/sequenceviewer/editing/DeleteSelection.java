/*
 * Deletes the selected residues in one of two ways: by shifting the rest of each row over the
 * removed span, or by overwriting the span with gap characters in place. Gap overwriting is used
 * only when it is allowed and canDeleteSelection agrees. apply reads whether empty rows should be
 * removed, flushes pending edits, runs one of the two modes, and records which rows are left with
 * no residues. Those rows go to deleteColumns, which moves them to the end and deletes them while
 * keeping at least one row, or two in an alignment. canDeleteInPlace is also called by the paste
 * action before it deletes a selection.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionController;

import java.util.List;

public class DeleteSelection extends EditingAction {

    /**
     * Passed as the direction flag to shiftGapsInRange and used by touchesBoundary to pick which
     * edge to test; toString prefixes "alt-" when it is set.
     */
    public boolean fillFromLeft;
    /**
     * When false, apply always takes the shifting path; when true, gap overwriting still needs
     * canDeleteSelection to hold.
     */
    private boolean allowReplaceWithGaps;

    public DeleteSelection(boolean fillFromLeft, boolean allowReplaceWithGaps) {
        this.fillFromLeft = fillFromLeft;
        this.allowReplaceWithGaps = allowReplaceWithGaps;
    }

    @Override
    public String toString() {
        return (fillFromLeft ? "alt-" : "")
                + "delete selection allowReplaceWithGaps=" + allowReplaceWithGaps;
    }

    /**
     * Removes the rows flagged in delete, despite the name; delete must have exactly one entry per
     * sequence, otherwise IllegalArgumentException.
     */
    public static void deleteColumns(SequenceViewerManager manager, boolean[] delete) {
        final int n = delete.length;
        if(n != manager.getSequenceCount()) throw new IllegalArgumentException();
        // Kept indices are packed at the front in their original order and deleted ones fill the
        // back in reverse order, e.g. delete=[F,T,F,T] gives permutation [0,2,3,1] with next=2.
        int[] permutation = new int[n];
        int next = 0;
        for(int i = 0; i < delete.length; i++) {
            if(delete[i]) permutation[n - 1 - next++] = i;
            else permutation[i - next] = i;
        }
        // With nothing flagged, the rows are not reordered at all.
        if(next == 0) return;
        manager.reorderSequences(permutation);
        int minimum = manager.isAlignment() ? 2 : 1;
        // The deletion count is capped so an alignment keeps two rows and anything else keeps one;
        // with n=3 all flagged in an alignment, next becomes 1 and two rows stay.
        if(next > n - minimum) next = n - minimum;
        // After reordering, the flagged rows sit at the end, so deleting the last next rows
        // removes them.
        manager.deleteSequences(n - next, n - 1);
    }

    /**
     * Returns true if every selected region covers only the reference sequence.
     */
    private static boolean isCaretOnly(SequenceViewerManager manager, List<SelectedRegion> regions) {
        // With no regions this returns false without a reference and true with one, because the
        // loop below never runs.
        if(regions.isEmpty() && !manager.referenceSequence.hasReference()) return false;
        for(SelectedRegion region : regions) {
            Interval i = region.getSequences();
            if(i.getLength() != 1) return false;
            if(i.getMin() != manager.referenceSequence.getIndex()) return false;
        }
        return true;
    }

    /**
     * Return true if there are actual residues selected that need to be deleted,
     * reference sequence boundary selections don't count.
     */
    private static boolean hasDeletableResidues(SequenceViewerManager manager) {
        List<SelectedRegion> regions = manager.selectionManager.getSelectedRegions();
        // Reference rows are skipped unless every region lies on the reference alone, so the
        // reference only counts when it is the sole target.
        boolean ignoreReferenceBoundary = !isCaretOnly(manager, regions);
        for(SelectedRegion region : regions) {
            Interval sequences = region.getSequences();
            Interval residues = region.getResidues();
            if(residues.getLength() == 0) {
                /* Zero width residue selection doesn't correspond to any actual content */
                continue;
            }
            // A region covering only the consensus row (-1 up to 0) stands for every sequence row.
            if(sequences.getMin() == -1 && sequences.getMaxExclusive() == 0) {
                sequences = new Interval(0, manager.getSequenceCount());
            }
            for(int i = sequences.getMin(); i < sequences.getMaxExclusive(); i++) {
                if(i == -1) {
                    /* Currently we never "delete" from consensus */
                    continue;
                }
                if(ignoreReferenceBoundary) {
                    if(manager.referenceSequence.isReference(i)) {
                        continue;
                    }
                }
                int min = manager.residues.getFirstResidue(i);
                int max = manager.residues.getResidueEnd(i);
                // [min, max) is the span the row's residues occupy; it must overlap the selected
                // columns to count.
                boolean overlap = min < residues.getMaxExclusive() && max > residues.getMin();
                if(overlap) {
                    // This uses a strict < on max, while the gap-overwrite loop in apply uses <=.
                    boolean containsWhole = min >= residues.getMin() && max < residues.getMaxExclusive();
                    if(!containsWhole) {
                        // A selection that reaches either end of the row's residues counts as
                        // deletable.
                        if(residues.getMin() <= min || residues.getMaxExclusive() >= max) {
                            return true;
                        }
                        // A selection strictly inside the row counts only if it holds at least one
                        // non-gap character; e.g. residues at 10..19 with columns 12..15 all gaps
                        // are skipped.
                        if(manager.residues.isAllGaps(i, residues.getMin(), residues.getMaxInclusive())) {
                            continue;
                        }
                        return true;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean canDeleteSelection(SequenceViewerManager manager) {
        // All three must hold: an alignment, at least one deletable residue, and isCursorOnly.
        boolean canDeleteSelection =
                manager.isAlignment()
                        && hasDeletableResidues(manager)
                        && manager.selectionManager.isCursorOnly();
        if(canDeleteSelection) {
            if(manager.referenceSequence.hasReference()) {
                // Should be able to delete selections when we have a reference region and are
                // selecting anywhere
            }
            else if(manager.selectionManager.getSelectionModel().isLocked(manager)) {
                canDeleteSelection = false;
            }
        }
        return canDeleteSelection;
    }

    @Override
    public EditingAction apply(SequenceViewerManager manager, boolean now, boolean oneOfMACT) {
        final SequenceViewerSelectionController selectionController = manager.selectionManager;
        assert selectionController.isCursorOnly();
        // Start time for the slow-deletion report inside the loop.
        final long start = SystemUtilities.milliTime();

        // Read before flushChanges so the setting decides, at the end, whether emptied rows are
        // removed.
        boolean withColumnDeletion = manager.editing.shouldRemoveEmptySequences();
        manager.editing.flushChanges();

        // Sized from the row count before any edit; deleteColumns requires it to still match.
        boolean[] affectedSequences = new boolean[manager.getSequenceCount()];
        // Shift mode; the else branch is the gap-overwrite mode.
        if (!allowReplaceWithGaps || !canDeleteSelection(manager)) {
            // Computed once before the loop; it enables the single-base gap fill on reversed
            // regions.
            boolean noClose = canDeleteInPlace(manager, false);

            long loopCount = 0;

            boolean warned = false;
            // Delete the residues from all selected spans.
            boolean draw = touchesBoundary(manager);
            if(!draw) {
                manager.setRefreshEnabled(false);
            }
            // This branch changes the selection only through the edits it makes; the loop ends
            // when they make isCursorOnly false, or when the sequences become empty and the
            // selection is cleared.
            while (selectionController.isCursorOnly()) {
                if(manager.maxSequenceLength == 0) {
                    selectionController.selectNothing();
                    break;
                }
                loopCount++;
                // Logged once, and only after more than ten passes and more than 25000 ms since
                // start.
                if (!warned && loopCount > 10) {
                    if(SystemUtilities.milliTime() - start > 25000) {
                        // Report a deletion that is taking suspiciously long
                        warned = true;
                        String message = "Failed to delete selection on " + manager.getSequenceCount() +
                                " sequences maxLength=" + manager.maxSequenceLength +
                                " boundingSequences=" + selectionController.getSelectionSpan() +
                                " boundingResidues= " + selectionController.getSelectionRange() +
                                " loopCount=" + loopCount + " with selection size=" + selectionController.getSelectedRegions().size() +
                                " selection=" + selectionController.getSelectionSnapshot();
                        message += manager.toDetailedDebugString();
                        DebugLog.error(message);
                    }
                }

                SelectedRegion region = selectionController.getPrimaryRegion();
                // Consensus-row indices are turned into real rows before being passed to
                // shiftGapsInRange.
                Interval sequences = clampToSequence(manager, region.getSequences());
                Interval residues = region.getResidues();

                int minResidue = residues.getMin();
                // Inclusive end, as shiftGapsInRange takes it.
                int maxResidue = residues.getMaxExclusive() - 1;

                if(manager.isSingleSequenceView()) {
                    // In single-sequence view, negative positions are wrapped by whole sequence
                    // lengths, shifting both ends equally.
                    while(minResidue < 0) {
                        minResidue += manager.maxSequenceLength;
                        maxResidue += manager.maxSequenceLength;
                    }
                    // A range past the end is deleted in two parts. With length 100 and columns
                    // 95..102, first 95..99 is removed, then 0..2. len keeps the length from
                    // before the first part.
                    if(maxResidue >= manager.maxSequenceLength) {
                        // Split deletion
                        int len = manager.maxSequenceLength;
                        manager.editing.shiftGapsInRange(sequences.getMin(), sequences.getMaxExclusive() - 1, minResidue, manager.maxSequenceLength - 1, manager.maxSequenceLength, fillFromLeft);
                        minResidue = 0;
                        maxResidue -= len;
                    }
                }
                int width = manager.maxSequenceLength;
                boolean shouldReplaceGapWithIndel = false;
                // Stays Integer.MIN_VALUE unless a reversed region has a reference, so
                // fillResidues then excludes no row.
                int refIndex = Integer.MIN_VALUE;

                if (noClose) {
                    boolean upstream = region.isReversedSequence();
                    if(upstream && manager.referenceSequence.hasReference())
                        refIndex = manager.referenceSequence.getIndex();
                    
                    // We want to fill in with gap only if we are operating in the context of a sequence
                    //  that is continguous until the selected bases.
                    boolean contigUpstream = upstream && refIndex >= 0 &&
                            residues.getLength() == 1 && !manager.residues.getSequence(refIndex).isGap(residues.getMin());
                    if (contigUpstream) {
                        shouldReplaceGapWithIndel = true;
                    }
                }

                if (shouldReplaceGapWithIndel) {
                    //there is just one selected base in contiguous context
                    int min = residues.getMin();
                    ResidueEditor.fillResidues(manager, min, '-', sequences, refIndex, true);

                    // Replaces the selection with a single zero-width region at min after the gap
                    // fill.
                    selectionController.setRegions(new SelectedRegion[]{new SelectedRegion(-1, 0, min, min)});

                } else {
                    // If we are selecting the consensus we should extend selection for that as well
                    if(region.getSequences().contains(-1)) {
                        selectionController.extendRegion(new SelectedRegion(new Interval(-1, 0), residues), width);
                    }
                    // Shifts the remaining residues of the clamped rows over the selected columns,
                    // in the fillFromLeft direction.
                    manager.editing.shiftGapsInRange(sequences.getMin(), sequences.getMaxExclusive() - 1, minResidue, maxResidue, width, fillFromLeft);

                    for (int i = sequences.getMin(); i < sequences.getMaxExclusive(); i++) {
                        // A row whose first residue index equals its length has no residues left
                        // and is marked for removal.
                        if(i >= 0 && manager.residues.getFirstResidue(i) == manager.residues.getLength(i)) {
                            affectedSequences[i] = true;
                        }
                    }
                }
            }
            if(!draw) {
                manager.setRefreshEnabled(true);
            }
        } else {
            // Replace the selected residues with gaps rather than shifting the rest of the sequence

            List<SelectedRegion> regions = selectionController.getSelectedRegions();
            // Refresh is off for the whole gap-overwrite pass and turned back on after it.
            manager.setRefreshEnabled(false);
            // Same row filtering as hasDeletableResidues: consensus rows are never edited, and
            // reference rows only when they alone are selected.
            boolean ignoreReferenceBoundary = !isCaretOnly(manager, regions);
            // Gap string reused across rows and rebuilt only when the selected width changes.
            String gaps = "";
            for(SelectedRegion region : regions) {
                Interval sequences = region.getSequences();
                if(sequences.getMin() == -1 && sequences.getMaxExclusive() == 0) {
                    sequences = new Interval(0, manager.getSequenceCount());
                }
                Interval residues = region.getResidues();
                if(residues.getLength() == 0) {
                    continue;
                }
                for(int i = sequences.getMin(); i < sequences.getMaxExclusive(); i++) {
                    if(i == -1) {
                        /* We don't edit consensus sequences */
                        continue;
                    }
                    if(ignoreReferenceBoundary) {
                        if(manager.referenceSequence.isReference(i)) {
                            continue;
                        }
                    }
                    int min = manager.residues.getFirstResidue(i);
                    int max = manager.residues.getResidueEnd(i);
                    boolean overlap = min < residues.getMaxExclusive() && max > residues.getMin();
                    if(overlap) {
                        boolean containsWhole = min >= residues.getMin() && max <= residues.getMaxExclusive();
                        // A row lying wholly inside the selection is marked for removal when empty
                        // rows are removed; every other overlapping row has its selected columns
                        // overwritten with gaps.
                        if(!(containsWhole && withColumnDeletion) ) {
                            manager.editing.updateRangeImpl(i, i, residues.getMin(), residues.getMaxExclusive() - 1, false, true);
                            if(gaps.length() != residues.getLength()) {
                                gaps = SequenceCharSequence.withOnlyGaps(residues.getLength()).toString();
                            }
                            manager.editing.applyEdit(new RegionSelection(i, residues.getMin(), gaps).extend(), false);
                        } else {
                            affectedSequences[i] = true;
                        }
                    }
                }
            }
            manager.setRefreshEnabled(true);
        }
        // Uses the flags from whichever mode ran.
        if (withColumnDeletion) {
            deleteColumns(manager, affectedSequences);
        }
        manager.editing.flushChanges();
        return null;
    }

    /**
     * True when some region meets the edge that fillFromLeft points to: column 0 when filling from
     * the left, maxSequenceLength otherwise. A selected row whose residues start or end on that
     * edge also counts.
     */
    private boolean touchesBoundary(SequenceViewerManager manager) {
        for (SelectedRegion selectedRegion : manager.selectionManager.getSelectedRegions()) {
            Interval sequences = selectedRegion.getSequences();
            Interval residues = selectedRegion.getResidues();
            if((fillFromLeft && residues.getMin() == 0)
                    || (!fillFromLeft && residues.getMaxExclusive() == manager.maxSequenceLength)) {
                return true;
            }
            for(int i = sequences.getMin(); i < sequences.getMaxExclusive(); i++) {
                if(fillFromLeft) {
                    if(manager.residues.getFirstResidue(i) == 0) {
                        return true;
                    }
                } else {
                    if(manager.residues.getResidueEnd(i) == manager.maxSequenceLength) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns false only when isCursorOnly holds, a reference exists, some region includes the
     * consensus row, the selection is not one region of width one, and (with checkSelection)
     * canDeleteSelection fails.
     */
    public static boolean canDeleteInPlace(SequenceViewerManager manager, boolean checkSelection) {
        final SequenceViewerSelectionController selectionController = manager.selectionManager;
        if (!selectionController.isCursorOnly()) {
            return true;//always delete selections
        }

        if(!manager.referenceSequence.hasReference()) {
            //no reference, always delete in place
            return true;
        }

        List<SelectedRegion> selectedRegions = selectionController.getSelectedRegions();
        boolean hasReferenceConsensusRegion = false;
        for(SelectedRegion selectedRegion : selectedRegions) {
            if (selectedRegion.getSequences().contains(-1)) {
                hasReferenceConsensusRegion = true;
            }
        }
        if (!hasReferenceConsensusRegion) {
            //no reference consensus region, delete in place
            return true;
        }
        if (selectedRegions.size() == 1 && selectedRegions.get(0).getResidues().getLength() == 1) {
            return true;
        }
        if (checkSelection) {
            if (canDeleteSelection(manager)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A negative start is clamped to row 0; a region lying wholly on the consensus row (max <= 0)
     * expands to every sequence row.
     */
    Interval clampToSequence(SequenceViewerManager manager, Interval interval) {
        if(interval.getMin() < 0) {
            if(interval.getMaxExclusive() > 0) {
                return new Interval(0, interval.getMaxExclusive());
            } else {
                return new Interval(0, manager.getSequenceCount());
            }
        } else {
            return interval;
        }
    }
}
