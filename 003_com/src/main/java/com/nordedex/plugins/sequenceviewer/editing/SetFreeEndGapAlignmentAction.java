package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

/**
 * SetFreeEndGapAlignment is the action which changes whether or not free end gaps
 * are used in a sequence alignment.
 *
 */
public class SetFreeEndGapAlignmentAction extends EditingAction {

    public final boolean freeEnd;

    /** Construct an Action which would change the alignment so the
     * free end gap alignment is either in effect or not.
     * @param freeEnd represents if free end gap alignment is in effect or not.
     */
    public SetFreeEndGapAlignmentAction(boolean freeEnd) {
        this.freeEnd = freeEnd;
    }

    @Override
    public String toString() {
        return "SetFreeEndGapAlignment:" + freeEnd;
    }

    /**
     * Sets the free end gap state and refreshes the view. If the alignment is the
     * default one everything is marked as changed, otherwise the end gaps are marked as pending.
     *
     * @param scrollToAfterExecution see EditingAction.execute()
     * @return null
     */
    @Override
    public EditingAction execute(SequenceViewer2 view, boolean scrollToAfterExecution) {
    	AnnotationEditor ah = view.editHistory;
        // The flag is set before the refresh calls so they use the new state.
        ah.freeEndGaps =  freeEnd;
        view.refreshAll();
        view.onDocumentsChanged();
        view.statisticsManager.refresh();
        // For the default alignment everything is marked changed. Otherwise only endGapsPending is
        // set. No inverse action is returned.
        if (ah.isDefaultAlignment()){
          ah.markAllChanged();
        }else{
          ah.endGapsPending = true;
        }
        return null;
    }
}
