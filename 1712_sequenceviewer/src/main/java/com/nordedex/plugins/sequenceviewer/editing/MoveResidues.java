package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.util.List;

/**
 * Right moves shift residues to the right and insert gaps to the left, or remove gaps to the left
 * Left moves shift residues to the left and insert gaps/remove gaps to the left
 * MoveResidues is careful to insert and remove the same number of gaps and preserve the sequence length
 */
public class MoveResidues extends EditingAction {

    final int count;

    private final int padding;
    final int limit;

    public int getLimit() {
        return limit;
    }

    //no limit and gap free region required
    public MoveResidues(int count) {
        this.count = count;
        // A count of 0 is rejected since it would move nothing and give an inverse of 0 as well.
        if(count == 0) {
            throw new IllegalArgumentException();
        }
        limit = Integer.MAX_VALUE;
        padding = 0;
    }

    /**
     * Move residues by a maximum limit
     * @param count - the number of columns to move (negative for left, positive for right)
     */
    public MoveResidues(int count, int limit, int padding) {
        this.count = count;

        if(count == 0) {
            throw new IllegalArgumentException();
        }

        this.limit = limit;
        this.padding = padding;
    }
    
    @Override
    public String toString() {
        return "MoveResidues "+count+","+limit;
    }

    @Override
    public EditingAction apply(SequenceViewerManager manager, boolean setModified, boolean undoing) {
        SequenceViewerEditing editing = manager.editing;
        final int sequenceLength = manager.maxSequenceLength;

        assert manager.selectionManager.hasSelection();
        // A positive count moves right and a negative count moves left; absCount is the distance
        // in columns.
        int absCount = Math.abs(count);
        boolean isRightMove = count > 0;
        int sign = isRightMove ? 1 : -1;
        Interval oldColumns = manager.selectionManager.getSelectedColumns();
        List<Interval> sequenceRanges = manager.selectionManager.getSelectionState().getSequenceIntervals();

        //may have to insert gaps on the left if gaps+spaces to left cannot accomodate the move

        int gapFreeSpaceColumnCount = absCount;
        int rightMostMovePosition = Integer.MAX_VALUE;

        for(Interval region : sequenceRanges) {
            int sequenceStart = region.getMin();
            int sequenceEnd = region.getMaxInclusive();
            if(sequenceStart<0)sequenceStart=0;

            // The smallest number of gap-free columns across all regions next to the selection
            // limits how far it moves without shifting other residues.
            gapFreeSpaceColumnCount = Math.min(gapFreeSpaceColumnCount, editing.countGapFreeColumns(
                    isRightMove ? oldColumns.getMaxExclusive() : oldColumns.getMin()-1,
                    sign, sequenceStart, sequenceEnd,
                    absCount, sequenceLength));
        }

        // Free space on the side the residues move into: columns after the selection for a right
        // move, before it for a left move.
        int leftSpaceLength = isRightMove ? sequenceLength-oldColumns.getMaxExclusive() : oldColumns.getMin();

        for(Interval region : sequenceRanges) {
            for(int sequenceIndex : region) {
                // Sequence index -1 is not a real sequence and is skipped.
                if(sequenceIndex == -1) continue;

                boolean rightOfSelection = false;

                if(isRightMove) {
                    if(oldColumns.getMaxExclusive() >= manager.residues.getResidueEnd(sequenceIndex)) {
                        rightOfSelection = true;
                    }
                }else {
                    if(oldColumns.getMin() <= manager.residues.getResidueStart(sequenceIndex)) {
                        rightOfSelection = true;
                    }
                }

                int rightMovePosition = isRightMove ? manager.residues.getSpaceAfter(sequenceIndex) : manager.residues.getResidueStart(sequenceIndex);

                if(rightMovePosition > leftSpaceLength) {
                    rightMovePosition = leftSpaceLength;
                }

                if(rightOfSelection) {
                    rightMovePosition -= gapFreeSpaceColumnCount;
                    if(rightMovePosition < 0) {
                        rightMovePosition = 0;
                    }
                }

                rightMostMovePosition = Math.min(rightMostMovePosition, rightMovePosition);
            }
        }



        //leftSpaceColumnCount says how many columns will be inserted/removed in total - note some may be inserted and removed, the count is just the difference
        int leftSpaceColumnCount = absCount - gapFreeSpaceColumnCount;
        // Only the part of the move not covered by existing space grows the whole alignment;
        // example: absCount 5, gap-free 2, room 1 gives 2 columns.
        leftSpaceColumnCount = leftSpaceColumnCount - Math.min(leftSpaceColumnCount, rightMostMovePosition);

        manager.setRefreshEnabled(false);

        int shiftCount = absCount - gapFreeSpaceColumnCount;

        if(leftSpaceColumnCount > 0) {
            if(isRightMove) {
                //move entire alignment
                editing.insertGaps(0, manager.getSequenceCount()-1, sequenceLength, leftSpaceColumnCount);
            }else {
                //move in at left, (entire alignment)
                editing.insertGaps(0, manager.getSequenceCount()-1, 0, leftSpaceColumnCount);
            }
        }
            
        for(Interval region : sequenceRanges) {
            int startCount = region.getMin();
            int endCount = region.getMaxInclusive();
            if(startCount<0)startCount=0;

            //move right move up
            //insert downwards

            int gapFreeMoveCount = Math.min(absCount, limit);
            int insertedCount = absCount - gapFreeMoveCount;

            if(isRightMove) {
                //move left portion up (move right)

                if(shiftCount > 0) {
                    editing.updateRange(startCount, endCount, sequenceLength+leftSpaceColumnCount-shiftCount,sequenceLength+leftSpaceColumnCount-1);
                }

                if(gapFreeSpaceColumnCount > 0) {
                    //move right portion up (move left)
                    editing.updateRange(startCount, endCount, oldColumns.getMaxExclusive(), oldColumns.getMaxExclusive()+gapFreeSpaceColumnCount-1);
                }

                editing.insertGaps(startCount, endCount, oldColumns.getMin(), gapFreeMoveCount);

                if(insertedCount > 0) {
                    editing.insertGaps(startCount, endCount, 0, insertedCount);
                }

            }else {

                if(insertedCount > 0) {
                    editing.insertGaps(startCount, endCount, sequenceLength+leftSpaceColumnCount, insertedCount);
                }

                editing.insertGaps(startCount, endCount, oldColumns.getMaxExclusive()+leftSpaceColumnCount, gapFreeMoveCount);

                if(gapFreeSpaceColumnCount > 0) {
                    //move left portion up (move right)

                    editing.updateRange(startCount, endCount, oldColumns.getMin()-gapFreeSpaceColumnCount+leftSpaceColumnCount, oldColumns.getMin()-1+leftSpaceColumnCount);
                }

                if(shiftCount > 0) {
                    //move right portion up (move left)
                    editing.updateRange(startCount, endCount, 0, shiftCount-1);
                }                
            }
        }
        
        // Padding columns added by an earlier move are removed again so that undo restores the
        // length.
        if(padding > 0) {
            if(isRightMove) {
                editing.updateRange(0, manager.getSequenceCount()-1, 0, padding-1);
            }else {
                editing.updateRange(0, manager.getSequenceCount()-1, sequenceLength-padding, sequenceLength-1);
            }
        }

        manager.setRefreshEnabled(true);

        // The inverse reuses the gap-free count as its limit and the inserted columns as its
        // padding, so undo removes exactly what was added.
        return new MoveResidues(-count, gapFreeSpaceColumnCount, leftSpaceColumnCount);
    }
}
