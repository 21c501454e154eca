/*
 * Runs a list of editing actions in order as one action. No undo is put together: if any member
 * returns a non-null action, apply throws, and the batch itself returns null. The varargs
 * constructor wraps the array in a fixed-size list.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.util.Arrays;
import java.util.List;

public class EditingActionBatch extends EditingAction
{
	private List<EditingAction> actions;
	
	public EditingActionBatch(List<EditingAction> actions)
	{
		// The list is stored as given, not copied.
		this.actions = actions;
	}


    public EditingActionBatch(EditingAction... actions) {
        this(Arrays.asList(actions));
    }

	@Override
	public EditingAction apply(SequenceViewerManager controller, boolean isUndo, boolean doRefresh)
	{
		for(EditingAction action : actions) {
            EditingAction undo = action.apply(controller, isUndo, doRefresh);
            if(undo != null) {
                throw new IllegalStateException("batch actions for " + action.getClass() + " not supported");
            }
        }
		return null;
	}
    
    @Override
    public String toString()
    {
        // Small batches list their actions; larger ones give only the count.
        if(actions.size() < 10)
            return "EditingActionBatch: " + actions.toString();
        else
            return "EditingActionBatch: " + actions.size() + " actions"; 
    }
}
