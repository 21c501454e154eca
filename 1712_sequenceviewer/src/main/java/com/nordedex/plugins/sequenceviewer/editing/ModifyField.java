/*
 * Records a new value for one named field of one sequence: apply passes the action itself to the
 * names component through putEdit, marks the sequence edited and returns null.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

public class ModifyField extends EditingAction {
    
    public final int sequenceIndex;
    public final String fieldName;
    public final String fieldValue;

    public ModifyField(int sequenceIndex, String fieldName, String fieldValue) {
        this.sequenceIndex = sequenceIndex;
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }

    @Override
    public String toString() {
        return "modify field "+fieldName+" in sequence "+sequenceIndex+" vew value ="+fieldValue;
    }

    @Override
    public EditingAction apply(SequenceViewerManager manager, boolean setModified, boolean undoing) {
        // The action object itself is what gets stored, so its final public fields are the edit's
        // data.
        manager.names.putEdit(this);
        manager.editing.markSequenceEdited(sequenceIndex);
        return null;
    }

    
}
