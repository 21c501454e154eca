package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

/**
 * DeleteSequencesAction is the action
 * which deletes a single sequence or the selected sequences.
 *
 */
public class DeleteSequencesAction extends EditingAction {

    public  int sequenceIndex;

    /**
     * Construct an instance of the action which deletes the given sequence.
     * @param sequenceIndex the index of the sequence to delete or negative if
     *        the selection should be used.
     */
    public DeleteSequencesAction(int sequenceIndex) {
        this.sequenceIndex = sequenceIndex;
    }

    @Override
    public String toString() {
        return "DeleteSequences " + sequenceIndex;
    }

    /**
     * Execute the action.
     *
     * Deletes the given sequence, or otherwise each selected block of sequences
     * in turn until nothing is selected.
     *
     * @param scrollToAfterExecution see EditingAction.execute()
     * @return null
     */
    @Override
    public EditingAction execute(SequenceViewer2 view, boolean scrollToAfterExecution) {
        // Any index of zero or more deletes just that row. A negative index uses the selection
        // instead.
        if(sequenceIndex >= 0) {
            view.deleteRange(sequenceIndex, sequenceIndex);
        }else{
            // The blocks are re-read every iteration because each deletion changes the selection.
            // The loop ends only if deleteRange removes the block from it.
            while (!view.historyManager.getSelectionBlocks().isEmpty()) {
                Interval next = view.historyManager.getSelectionBlocks().get(0).getFirst();
                view.deleteRange(next.getMin(), next.getMaxInclusive());
            }
        }
        // Everything is marked changed only for alignments or editable sequence lists.
        if(view.isAlignment() || view.isEditableSequenceListSelected()){
          view.editHistory.markAllChanged();
        }
        return null;
    }
}
