package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import unnamed.SequenceRegion;
import unnamed.SequenceSelection2;

/**
 * An action for deleting the selection.
 *
 */
public class DeleteSelectionAction extends EditingAction {
  
    public boolean alternate;
    
    /**
     * Construct an instance of the action which will delete the selection.
     *
     * @param alternate true if the 'alt'-key has been pressed and the behavior for deletion
     *        should be changed
     */
    public DeleteSelectionAction(boolean alternate) {
      this.alternate = alternate;
    }
  
    @Override
    public String toString() {
      return  ((alternate) ? "alt-" : "") + "delete selection";
    }
  
    /**
     * Execute the delete selection action.
     *
     * A delete is recorded in the EditHistory for each selected block until
     * nothing is selected any more.
     *
     * @param scrollToAfterExecution see EditingAction.execute()
     * @return null
     * @throws RuntimeException if the selection is still not deleted after more than
     *         100 attempts and 30 seconds
     */
    @Override
    public EditingAction execute(SequenceViewer2 view, boolean scrollToAfterExecution) {
    	SequenceSelection2 gsp = view.historyManager;
    	assert  gsp.hasSelectedIntervals();
    
    	// The loop depends on each recorded delete shrinking the selection. It throws only after
    	// more than 100 iterations and more than 30 seconds together.
    	long t = System.currentTimeMillis();
    	long c = 0;
    	while (gsp.hasSelectedIntervals()) {
          c++;
          if (c > 100 && (System.currentTimeMillis() - t) > 30000){
            String msg = "Failed to delete selection on " + view.getSequenceCount() + " sequences with selection=" + gsp.copySelection();
            throw new RuntimeException(msg);
          }
          // The first part of the block holds rows and the second holds columns.
          SequenceRegion block = gsp.getPrimaryBlock();
          Interval rowInterval = clampToSequence(view, block.getFirst());

          //ok, we now have an area which needs to be made empty.
          Interval columnInterval = block.getSecond();

          int start = columnInterval.getMin();
          int endCol = columnInterval.getMaxExclusive() - 1;
          if (view.isCodonVisible(0)) {
            // Negative starts are shifted up by view.offset until they are no longer negative. For
            // example, with offset 3, start -5 becomes 1 and endCol moves by the same 6.
            while (start < 0) {
              start += view.offset;
              endCol += view.offset;
            }
            // A range that reaches past view.offset is deleted in two steps. For example, start 1,
            // endCol 7, offset 5: first columns 1..4, then 0..2.
            if (endCol >= view.offset) {
              int pivot = view.offset;
              view.editHistory.recordDelete(rowInterval.getMin(), rowInterval.getMaxExclusive() - 1, start, view.offset - 1, view.offset, alternate);
              start = 0;
              endCol -= pivot;
            }
          }
          int length = view.offset;
          // now we record it in our history
          view.editHistory.recordDelete(rowInterval.getMin(), rowInterval.getMaxExclusive() - 1, start, endCol, length, alternate);
          // If row -1 was in the block, a block at row -1 with the same columns is added back,
          // shifted by length.
          if(block.getFirst().contains(-1)){
            gsp.addBlockWithShift(new SequenceRegion(new Interval(-1, 0), columnInterval), length);
          }
        }
      return  null;
    }
    /**
     * For example, [-1, 3) becomes [0, 3) and [-3, -1) becomes all rows.
     */
    Interval clampToSequence(SequenceViewer2 view, Interval range) {
        // A range starting below zero is trimmed to start at zero;
        // if it lies entirely below zero it is expanded to all sequences.
        if (range.getMin() < 0) {
          if (range.getMaxExclusive() > 0) {
            return  new Interval(0, range.getMaxExclusive());
          }else{
            return new Interval(0, view.getSequenceCount());
          }
        }else{
          return range;
        }
      }
  }
