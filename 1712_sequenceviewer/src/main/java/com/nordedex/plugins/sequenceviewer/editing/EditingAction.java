package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

/**
 * Represents an action that is applied to the document that modifies it in some
 * way.
 */
public abstract class EditingAction  {

    /**
     * Applies this action, modifying the document appropriately.
     */
    public abstract EditingAction apply(SequenceViewerManager manager, boolean doingUndo, boolean doingRedo);

    /**
     * Actions are not undoable unless a subclass overrides this.
     */
    public boolean isUndoable(SequenceViewerManager manager) {
        return false;
    }

    /**
     * By default an action may be reapplied on refresh; subclasses that replace state return
     * false.
     */
    public boolean isRefreshable() {
        return true;
    }                

    /**
     * @return A best-effort string representation of the action
     */
    @Override
    public abstract String toString();

    public long getCreationTime() {
        return creationTime;
    }

    /**
     * @param followingAction the action that follows this action
     * @return the merged action  (or null if they couldn't be merged)
     */
    public EditingAction merge(EditingAction followingAction) {
        if(this instanceof SetSelectionAction && followingAction instanceof SetSelectionAction) {
            return this;
        }        
 
        // The following action counts as recent if it was created later than this action's time
        // minus 2000 ms. For example, with this action at 10000, a following action at 8500 merges
        // and one at 8000 does not.
        boolean oldAction =  !(followingAction != null && followingAction.getCreationTime() > getCreationTime()-2000);
        if(!oldAction) {
            if(this instanceof ResidueEditor && followingAction instanceof ResidueEditor) {
                ResidueEditor followingResidueEditor = (ResidueEditor) followingAction;
                ResidueEditor thisResidueEditor = (ResidueEditor) this;
                // Merging happens only for edits with the same pushLeftInAlignment mode.
                if(followingResidueEditor.pushLeftInAlignment == thisResidueEditor.pushLeftInAlignment) {
                    // The merged action takes this action's creation time, so a burst of typing
                    // keeps its first time as the reference.
                    return new ResidueEditor(followingResidueEditor, thisResidueEditor).inheritTimeFrom(this);
                }
            }
            if(this instanceof BackspaceText && followingAction instanceof BackspaceText) {
                BackspaceText followingBackspace = (BackspaceText) followingAction;
                BackspaceText thisBackspace = (BackspaceText) this;
                if(followingBackspace.wrapAround == thisBackspace.wrapAround) {
                    return new BackspaceText(followingBackspace, thisBackspace).inheritTimeFrom(this);
                }
            }

        }
        return null;
    }

    /**
     * Copies the creation time only and returns this, so it can be chained after a constructor.
     */
    EditingAction inheritTimeFrom(EditingAction action) {
        this.creationTime = action.creationTime;
        return this;
    }

    private long creationTime;
    
    public EditingAction() {
        creationTime = System.currentTimeMillis();
    }
}
