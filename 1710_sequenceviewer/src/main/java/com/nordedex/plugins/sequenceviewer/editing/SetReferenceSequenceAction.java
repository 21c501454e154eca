/*
 * Sets the reference sequence index on the manager, passing false as the second argument. It then
 * refreshes the sequence table and the overview panel, and returns null. The undo flags do not
 * change what it does.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

/**
 * Undoable action to set the "reference sequence index" property on a SequenceViewerManager
 *
 */
public class SetReferenceSequenceAction extends EditingAction {

    private final int referenceIndex;

    public SetReferenceSequenceAction(int indexOfRef) {
        super();
        this.referenceIndex = indexOfRef;
    }

    public String toString() {
        return "EditingActionSetReferenceSequence " + this.referenceIndex;
    }
    
    public EditingAction apply2(SequenceViewerManager owner, boolean undo, boolean undoable) {
        owner.referenceSequence.setReferenceIndex(this.referenceIndex, false);
        owner.sequenceTable.refresh();
        owner.overviewPanel.refresh();
        return null;
    }
}
