package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.util.List;

import unnamed.SequenceRegion;

/**
 * MoveSequencesAction is the action of
 * moving a selection vertically by a given number of rows.
 *
 */
public class MoveSequencesAction extends EditingAction {

    int offset;

    /**
     * Construct an instance of the action which will move the selected sequences
     * vertically by the given number of rows.
     * @param offset the number of rows to move the sequences.
     */
    public MoveSequencesAction(int offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "MoveSequences " + offset;
    }

    /**
     * Execute the action.
     *
     * The rows of the single selected region are moved by the offset.
     * 
     * @return null
     * @throws IllegalStateException if the selection is not a single region
     */
    @Override
    public EditingAction execute(SequenceViewer2 view, boolean scrollToAfterExecution) {

          List<SequenceRegion> regions = view.historyManager.getSelectionBlocks();
          // Exactly one selected region is required. Otherwise an IllegalStateException is thrown.
          if(regions.size() != 1) throw new IllegalStateException("Can only move sequences when a single region is selected");
          Interval selection = regions.get(0).getFirst();
          
          
          // The row range is inclusive at both ends.
          view.moveSequences(selection.getMin(), selection.getMaxInclusive(), offset);
          // Unlike DeleteSequencesAction, markAllChanged also requires scrollToAfterExecution to
          // be true.
          if (scrollToAfterExecution && (view.isAlignment() || view.isEditableSequenceListSelected())){
            view.editHistory.markAllChanged();
          }
        return  null;
      }

}
