package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.util.List;

public class MoveResiduesAction extends EditingAction {
    final int residueCount;
    /**
     * Caps how many of the moved columns are real; the rest are plain gap columns. It is
     * Integer.MAX_VALUE, meaning no cap, unless set by a reverse action.
     */
    final int maxLength;
    /**
     * Number of edge columns to trim from all rows after the move. It is 0 unless set by a reverse
     * action.
     */
    private final int fillLength;

    public int getMaxLength() {
        return maxLength;
    }

    public MoveResiduesAction(int residueCount) {
        this.residueCount = residueCount;
        // A zero move is rejected because it has no direction.
        if (residueCount==0)
            throw new IllegalArgumentException();
        maxLength = Integer.MAX_VALUE;
        fillLength = 0;
    }

    public MoveResiduesAction(int residueCount, int maxLength, int fillLength) {
        this.residueCount = residueCount;
        if (residueCount==0)
            throw new IllegalArgumentException();
        this.maxLength = maxLength;
        this.fillLength = fillLength;
    }

    @Override
    public String toString() {
        return "MoveResidues "+residueCount+","+maxLength;
    }

    @Override
    public EditingAction apply(SequenceViewerManager context, boolean setModified, boolean debug) {
        SequenceViewerEditing editing = context.editing;
        // Read once before any edit. All positions below are computed from this length plus
        // minGaps.
        int alignmentLength = context.alignmentLength;

        assert context.selection.hasSelection();

        // For example, residueCount -3 gives residuesMoved 3 and direction -1.
        int residuesMoved = Math.abs(residueCount);
        boolean moveRight = residueCount > 0;
        int direction = moveRight ? 1 : -1;

        // Starts at the full move and can only shrink, via the minimum taken over the row ranges.
        int maxMove = residuesMoved; //the maximum number of residues we can shift without disturbing sequences outside selection
        int minGaps = Integer.MAX_VALUE; //the minimum number of gaps that must be added so that 'marker' gaps can be shifted along


        Interval interval = context.selection.getSelectionInterval();
        List<Interval> selected = context.selection.getSelectionState().getIntervals();

        for (Interval selection : selected) {
            int selectionStart = selection.getMin();
            int selectionEnd = selection.getMaxInclusive();
            if (selectionStart<0)
                selectionStart = 0;

            int sequenceLimit;
            // The limit column is the one just past the selection when moving right, or the one
            // just before it when moving left.
            if (moveRight)
                sequenceLimit = interval.getMaxExclusive();
            else
                sequenceLimit = interval.getMin()-1;
            maxMove = Math.min(maxMove, editing.getMaxMove(sequenceLimit, direction, selectionStart, selectionEnd, residuesMoved, alignmentLength));
        }
        int limit;
        // Columns between the selection and the alignment edge in the direction of the move. With
        // length 100 and columns 40..49, this is 50 to the right and 40 to the left.
        if (moveRight)
            limit = context.alignmentLength - interval.getMaxExclusive();
        else
            limit = interval.getMin();

        //now calculate how many gaps we need to add before full shift of 'marker' gaps
        for (Interval selection : selected) {
            for (Integer sequenceIndex : selection) {
                // Row -1 is not a sequence and is skipped.
                if (sequenceIndex == -1)
                    continue;
                boolean reachesSelection = false;
                if (moveRight && interval.getMaxExclusive() >= context.sequences.getResidueEnd(sequenceIndex))
                    reachesSelection = true;
                if (!moveRight && interval.getMin() <= context.sequences.getResidueStart(sequenceIndex))
                    reachesSelection = true;
                // Each row's gap start (right) or residue start (left) is capped at limit. If the
                // row's residues reach the selection edge, maxMove is subtracted, with a floor of
                // 0.
                int gapLimit = moveRight ? context.sequences.getGapStart(sequenceIndex) : context.sequences.getResidueStart(sequenceIndex);
                if (gapLimit>limit)
                    gapLimit = limit;
                if (reachesSelection) {
                    gapLimit -= maxMove;
                    if (gapLimit < 0)
                        gapLimit = 0;
                }
                minGaps = Math.min(minGaps, gapLimit);
            }
        }
        // The part of the move not covered by existing space.
        int overflow = residuesMoved-maxMove;
        // Gap columns to add at the edge: for example, 5 residues with maxMove 2 gives overflow 3,
        // and a row minimum of 1 gives 2 columns. These are then inserted in all rows at column
        // alignmentLength (right) or 0 (left).
        minGaps = overflow-Math.min(overflow, minGaps);



        //OK, now do the shift
        context.setUpdatesEnabled(false);
        //but first add in any 'marker' gaps
        if (minGaps>0)
            if (moveRight)
                editing.insertGaps(0, context.getSequenceCount()-1, alignmentLength, minGaps);
            else
                editing.insertGaps(0, context.getSequenceCount()-1, 0, minGaps);

        for (Interval selection : selected) {
            int selectionStart = selection.getMin();
            int selectionEnd = selection.getMaxInclusive();
            if (selectionStart<0)
                selectionStart = 0;

            // For a fresh action maxGaps is 0. For the reverse of a 5-column move with maxMove 2,
            // maxReals is 2 and maxGaps is 3.
            int maxReals = Math.min(residuesMoved, maxLength);
            int maxGaps = residuesMoved-maxReals;
            if (moveRight) {
                if (overflow > 0) { //then we have real residues to delete
                    // The removed range sits at the far end, after the minGaps columns already
                    // appended there.
                    editing.removeResidues(selectionStart, selectionEnd, alignmentLength+minGaps-overflow, alignmentLength+minGaps-1);
                }
                if (maxMove>0) //then we have real residues to delete
                    editing.removeResidues(selectionStart, selectionEnd, interval.getMaxExclusive(), interval.getMaxExclusive()+maxMove-1);
                // Gaps inserted at the selection start push the block right by maxReals columns.
                editing.insertGaps(selectionStart, selectionEnd, interval.getMin(), maxReals);
                if (maxGaps>0) { //then we need to insert extra gaps
                    editing.insertGaps(selectionStart, selectionEnd, 0, maxGaps);
                }
            } else { //moveRight == false
                // Moving left mirrors the right-hand steps. Every position is offset by minGaps
                // because that many columns were inserted at column 0.
                if (maxGaps>0) { //then we need to insert extra gaps
                    editing.insertGaps(selectionStart, selectionEnd, alignmentLength+minGaps, maxGaps);
                }
                editing.insertGaps(selectionStart, selectionEnd, interval.getMaxExclusive()+minGaps, maxReals);
                if (maxMove>0) //then we have real residues to delete
                    editing.removeResidues(selectionStart, selectionEnd, interval.getMin()-maxMove+minGaps, interval.getMin()-1+minGaps);
                if (overflow > 0) { //then we have real residues to delete
                    editing.removeResidues(selectionStart, selectionEnd, 0, overflow-1);
                }
            }

        }

        // Only a reverse action has fillLength>0; it removes the edge columns its forward move
        // added. For example, if a left move added 2 columns at 0, its reverse moves right and
        // removes columns 0..1 in all rows.
        if (fillLength>0) {
            if (moveRight)
                editing.removeResidues(0, context.getSequenceCount()-1, 0, fillLength-1);
            else
                editing.removeResidues(0, context.getSequenceCount()-1, alignmentLength-fillLength, alignmentLength-1);
        }
        context.setUpdatesEnabled(true);

        //now return the reverse action
        return  new MoveResiduesAction(-residueCount, maxMove, minGaps);
    }
}
