/*
 * Deletes the selected residues of an alignment, and whole rows when sequence tracking is on. When
 * allowReplaceWithGaps is set and canDeleteSelection holds, apply2 deletes each selected row's
 * residues and refills them with the same number of gaps, so columns keep their positions.
 * Otherwise it drains regions from the cursor mover one at a time and removes their columns,
 * wrapping on circular sequences. Rows that end up empty or fully covered are collected in a
 * boolean array and removed together by deleteMarkedSequences.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.selection.CursorMover;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.List;

public class DeleteSelection extends EditingAction {
    /**
     * Passed as the fill direction to removeColumns, and decides which edge touchesSequenceEdge
     * checks.
     */
    public boolean alternate;
    private boolean allowReplaceWithGaps;

    public DeleteSelection(boolean alternate, boolean allowReplaceWithGaps) {
        this.alternate = alternate;
        this.allowReplaceWithGaps = allowReplaceWithGaps;
    }

    @Override
    public String toString() {
        return (alternate ? "alt-" : "") + "delete selection" + " allowReplaceWithGaps=" + allowReplaceWithGaps;
    }

    /**
     * deleted needs one entry per sequence or IllegalArgumentException is thrown; marked rows are
     * reordered to the end and removed in one call.
     */
    public static void deleteMarkedSequences(SequenceViewerContext context, boolean[] deleted) {
        int n = deleted.length;
        if (n != context.getSequenceCount()) {
            throw new IllegalArgumentException();
        }
        // moves the marked rows to the end so they can be removed as one block
        int[] map = new int[n];
        int numDeleted = 0;
        // Example: deleted = [F,T,F,T] gives map = [0,2,3,1], the kept rows in order followed by
        // the marked rows filled from the end backwards.
        for (int i=0; i < deleted.length; i++) {
            if (deleted[i]) {
                map[n-1-numDeleted] = i;
                numDeleted++;
            }
            else {
                map[i-numDeleted] = i;
            }
        }
        // Nothing marked: return before reorderSequences so the row order is untouched.
        if (numDeleted == 0) {
            
            return;
        }
        context.reorderSequences(map);

        int numTracked = context.getVisibleRowCount();
        int numUntracked = 0;
        // At most n minus the visible row count are removed; the excess stays at the end and goes
        // to markSequence. Example: n=10, 8 visible, 5 marked removes rows 8 and 9, then rows 5 to
        // 7 get allDeleted, which is true only when those rows are all that remain.
        if (numDeleted > n - numTracked) {
            numUntracked = numDeleted - (n-numTracked);
            numDeleted = n - numTracked;
        }

        context.removeSequences(n-numDeleted, n-1);
        boolean allDeleted = numUntracked == context.getSequenceCount();
        for (int i=context.getSequenceCount() - numUntracked; i < context.getSequenceCount(); i++) {
            context.markSequence(i, allDeleted);
        }
    }

    /**
     * True when every region covers exactly one row equal to the caret's row; with no regions it
     * is true only while the caret is active. Callers skip the caret's row when this is false.
     */
    private static boolean isSingleColumnSelection(SequenceViewerContext context, List<SelectedRegion> regions) {
        if (regions.isEmpty() && !context.caret.isActive()) {
            return false;
        }
        for (SelectedRegion region : regions) {
            Interval interval = region.getSequenceInterval();
            if (interval.getLength()!=1) {
                return false;
            }
            if (interval.getMin() != context.caret.getIndex()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks rows the same way as the gap-replacement path in apply2, but only asks whether any row
     * would change. A (-1,0) sequence interval means every sequence; row -1 and, for multi-column
     * selections, the caret's row are skipped.
     */
    private static boolean hasDeletableResidues(SequenceViewerContext context) {
        List<SelectedRegion> regions = context.cursorMover.getRegions();
        boolean ignoreCaret = !isSingleColumnSelection(context, regions);
        for (SelectedRegion region : regions) {
            Interval refRange =  region.getSequenceInterval();
            Interval resRange = region.getResidueInterval();
            if (resRange.getLength()==0) {
                continue;
            }
            if (refRange.getMin() == -1 && refRange.getMaxExclusive()==0) {
                refRange = new Interval(0, context.getSequenceCount());
            }
            for (int i=refRange.getMin(); i < refRange.getMaxExclusive(); i++) {
                if (i==-1) {
                    continue;
                }
                if (ignoreCaret && context.caret.matches(i)) {
                    continue;
                }
                int start = context.alignment.getStart(i);
                int end = context.alignment.getEnd(i);
                boolean intersects = start < resRange.getMaxExclusive() && end > resRange.getMin();
                if (!intersects) {
                    continue;
                }

                boolean selectFullyContained = start >= resRange.getMin() && end < resRange.getMaxExclusive();
                if (selectFullyContained) {
                    return true;
                }
                // A range strictly inside the row counts only when alignment.canMove refuses it; a
                // range overlapping the row's start or end always counts. Example: row 10..20 with
                // selection [12,15) depends on canMove; selection [5,15) returns true.
                if (resRange.getMin() > start && resRange.getMaxExclusive() < end) {
                    if (!context.alignment.canMove(i, resRange.getMin(), resRange.getMaxInclusive())) {
                        return true;
                    }
                }
                else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs an editable viewer, at least one deletable residue and some regions; without an active
     * caret the pending edit must also be unable to apply.
     */
    public static boolean canDeleteSelection(SequenceViewerContext context) {
        if (!context.isEditable()) {
            return false;
        }
        if (!hasDeletableResidues(context)) {
            return false;
        }
        if (!context.cursorMover.hasRegions()) {
            return false;
        }
        if (!context.caret.isActive()) {
            EditingAction pendingEdit = context.cursorMover.getPendingEdit();
            return !pendingEdit.canApplyTo(context);
        }
        return true;
    }

    @Override
    public EditingAction apply2(SequenceViewerContext context, boolean fullUndo, boolean fullRedo) {
        final CursorMover cursorMover= context.cursorMover;
        assert cursorMover.hasRegions();
        long startMills = SystemUtilities.milliTime();

        // Read before flushTracking; when true, rows left empty or fully covered are removed at
        // the end.
        boolean deleteSeqs = context.editor.isTrackingSequences();
        context.editor.flushTracking();

        if (allowReplaceWithGaps && canDeleteSelection(context)) {
            List<SelectedRegion> regions = cursorMover.getRegions();
            boolean[] deleted = new boolean[context.getSequenceCount()];
            context.setUpdatesEnabled(false);
            boolean ignoreCaret = !isSingleColumnSelection(context, regions);
            String gapSequence="";
            for (SelectedRegion region : regions) {
                Interval refRange = region.getSequenceInterval();
                if (refRange.getMin() == -1 && refRange.getMaxExclusive()==0) {
                    refRange = new Interval(0, context.getSequenceCount());
                }
                Interval resRange = region.getResidueInterval();
                if (resRange.getLength()==0) {
                    continue;
                }
                for (int i=refRange.getMin(); i < refRange.getMaxExclusive(); i++) {
                    if (i==-1) {
                        continue;
                    }
                    if (ignoreCaret && context.caret.matches(i)) {
                        continue;
                    }
                    int start = context.alignment.getStart(i);
                    int end = context.alignment.getEnd(i);
                    boolean intersects = start < resRange.getMaxExclusive() && end > resRange.getMin();
                    if (!intersects) {
                        continue;
                    }
                    // Here a row ending exactly at the range end counts as fully contained, unlike
                    // in hasDeletableResidues.
                    boolean selectFullyContained = start >= resRange.getMin() && end <= resRange.getMaxExclusive();
                    if (deleteSeqs && selectFullyContained) {
                        deleted[i] = true;
                    }
                    else {
                        // Deleting the residues and inserting as many gaps at resRange.getMin()
                        // keeps every later column in place. Example: [4,7) deletes three residues
                        // and inserts three gaps at 4; the gap string is rebuilt only when the
                        // range length changes.
                        context.editor.deleteResidues(i, i, resRange.getMin(), resRange.getMaxExclusive()-1, false, true);
                        if (gapSequence.length()!=resRange.getLength()) {
                            gapSequence = SequenceCharSequence.withOnlyGaps(resRange.getLength()).toString();
                        }
                        context.editor.apply(new SequencePosition(i, resRange.getMin(), gapSequence).withGapsIgnored(), false);
                    }
                }
            }
            context.setUpdatesEnabled(true);
            if (deleteSeqs) {
                deleteMarkedSequences(context, deleted);
            }
            context.editor.flushTracking();
            return null;
        }

        boolean simpleDeletion = isSimpleDeletion(context, false);




        boolean[] deleted = new boolean[context.getSequenceCount()];
        long loopCount = 0;
        boolean emittedWarning = false;
        // Updates are suspended only when no region or row reaches the edge being filled from.
        boolean editsImpactEnds = touchesSequenceEdge(context);
        if (!editsImpactEnds) {
            context.setUpdatesEnabled(false);
        }
        while (cursorMover.hasRegions()) {
            // With no columns left nothing can shrink further, so the remaining regions are
            // discarded.
            if (context.maxLength==0) {
                cursorMover.reset();
                break;
            }
            loopCount++;
            // Logs once, after more than 10 iterations and over 25 seconds since apply2 began; the
            // loop itself keeps going.
            if (!emittedWarning && loopCount > 10 && SystemUtilities.milliTime()-startMills > 25000) {
                emittedWarning = true;
                DebugLog.e("Failed to delete selection on " + context.getSequenceCount() + " sequences " +
                        "maxLength=" + context.maxLength + " boundingSequences=" + cursorMover.getBoundingSequences() + 
                        " boundingResidues= " + cursorMover.getBoundingResidues() 
                        + " loopCount=" + loopCount
                        + " with selection size=" + cursorMover.getRegions().size() 
                        + " selection=" + cursorMover.getSelectionDescription() + context.describe());
            }
            SelectedRegion region = cursorMover.nextRegion();
            Interval refRange = region.getSequenceInterval();
            refRange = clampToSequence(context, refRange);
            Interval resRange = region.getResidueInterval();
            int start = resRange.getMin();
            int end = resRange.getMaxExclusive() - 1;

            // start is brought into [0,maxLength) keeping the span, and a span past the end is
            // split. Example: maxLength 100, start -3, end 1 becomes 97..101; columns 97..99 are
            // removed here, then 0..1 below.
            if (context.isCircular()) {
                while (start < 0) {
                    start += context.maxLength;
                    end += context.maxLength;
                }
                while (start >= context.maxLength) {
                    start -= context.maxLength;
                    end -= context.maxLength;
                }
                if (end >= context.maxLength) {
                    int maxLength = context.maxLength;
                    context.editor.removeColumns(refRange.getMin(), refRange.getMaxExclusive() - 1, start, maxLength - 1, maxLength, alternate);
                    start = 0;
                    end -= maxLength;
                }
            }

            int oldLength = context.maxLength;
            boolean singleGapDeletion = false;
            int singleRow = Integer.MIN_VALUE;
            // A one-residue deletion on a leading-sentinel region with an active caret overwrites
            // a non-gap base on the caret's row with '-' instead of removing a column. The cursor
            // then becomes one region at that column.
            if (simpleDeletion) {
                boolean isLeadingSentinel = region.isLeadingSentinel();
                if (isLeadingSentinel && context.caret.isActive()) {
                    singleRow = context.caret.getIndex();
                }
                if (isLeadingSentinel && singleRow>=0 && resRange.getLength() == 1) {
                    SequenceCharSequence row = context.alignment.getSequence(singleRow);
                    singleGapDeletion = !row.isGap(resRange.getMin());
                }
            }

            if (singleGapDeletion) {
                int column = resRange.getMin();
                AnnotationPasteEditing.replaceBases(context, column, '-', refRange, singleRow, true);
                cursorMover.setRegionArray(new SelectedRegion[]{new SelectedRegion(-1, 0, column, column)});
            }
            else {
                
                // A region covering row -1 is added again as a (-1,0) region with the same
                // residues, using the length from before the removal.
                if (region.getSequenceInterval().contains(-1)) {
                    cursorMover.addRegion(new SelectedRegion(new Interval(-1, 0), resRange), oldLength);
                }
                context.editor.removeColumns(refRange.getMin(), refRange.getMaxExclusive() - 1, start, end, oldLength, alternate);
                // Rows whose start equals their limit after removal hold no residues and are
                // marked.
                for (int i = refRange.getMin(); i < refRange.getMaxExclusive(); i++) {
                    if (i >= 0 && context.alignment.getStart(i) == context.alignment.getLimit(i)) {
                        deleted[i] = true;
                    }
                }
            }
        }
        if (cursorMover.getLastRegion() != null) {
            cursorMover.flushPending();
        }
        if (!editsImpactEnds) {
            context.setUpdatesEnabled(true);
        }
        if (deleteSeqs) {
            deleteMarkedSequences(context, deleted);
        }
        context.editor.flushTracking();
        return null;
    }

    /**
     * With alternate, true when a region starts at residue 0 or one of its rows starts at 0;
     * otherwise true when a region or one of its rows ends at maxLength.
     */
    private boolean touchesSequenceEdge(SequenceViewerContext context) {
        for (SelectedRegion region : context.cursorMover.getRegions()) {
            Interval refRange = region.getSequenceInterval();
            Interval resRange = region.getResidueInterval();
            if (alternate && resRange.getMin()==0) {
                return true;
            }
            if (!alternate && resRange.getMaxExclusive()==context.maxLength) {
                return true;
            }
            for (int row=refRange.getMin(); row < refRange.getMaxExclusive(); row++) {
                if (alternate) {
                    if (context.alignment.getStart(row)==0) {
                        return true;
                    }
                }
                else {
                    if (context.alignment.getEnd(row)==context.maxLength) {
                        return true;
                    }
                }
            }
        }
        return false;
    }



    /**
     * False only when the caret is active, some region covers row -1, and the selection is not
     * exactly one region of one residue, unless allowEdgeDelete is set and canDeleteSelection
     * holds.
     */
    public static boolean isSimpleDeletion(SequenceViewerContext context, boolean allowEdgeDelete) {
        if (!context.cursorMover.hasRegions()) {
            return true;
        }
        if (!context.caret.isActive()) {
            return true;
        }
        List<SelectedRegion> regions = context.cursorMover.getRegions();
        boolean hasPendingInsertion = false;
        for (SelectedRegion region : regions) {
            if (region.getSequenceInterval().contains(-1)) {
                hasPendingInsertion = true;
            }
        }
        if (!hasPendingInsertion) {
            return true;
        }
        if (regions.size() == 1 && regions.get(0).getResidueInterval().getLength()==1) {
            return true;
        }
        if (allowEdgeDelete) {
            if (canDeleteSelection(context)) {
                return true;
            }
        }
        return false;
    }


    /**
     * A negative start is clamped to 0 while keeping the end, and an end of 0 or less means all
     * sequences. Example: (-1,3) becomes (0,3) and (-1,0) becomes (0,getSequenceCount()).
     */
    Interval clampToSequence(SequenceViewerContext context, Interval refRange) {
        if (refRange.getMin() < 0) {
            if (refRange.getMaxExclusive() > 0) {
                return new Interval(0, refRange.getMaxExclusive());
            }
            else {
                return new Interval(0, context.getSequenceCount());
            }
        }
        return refRange;
    }
}
