/*
 * An edit that sets one named field of one sequence to a new text value.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

public class ModifyFieldEdit extends EditingAction {
    public final int sequenceIndex;
    public final String fieldName;
    public final String newValue;

    public ModifyFieldEdit(int sequenceIndex, String fieldName, String newValue) {
        this.sequenceIndex = sequenceIndex;
        this.fieldName = fieldName;
        this.newValue = newValue;
    }

    @Override
    public String toString() {
        return "modify field " + fieldName + " in sequence " + sequenceIndex + " vew value =" + newValue;
    }

    @Override
    public EditingAction apply(SequenceViewerManager model, boolean print, boolean alwaysApply) {
        // The name store records this edit object itself, then the sequence is marked
        // residue-edited; null is returned instead of an undo edit.
        model.sequenceNames.recordFieldEdit(this);
        model.editingModel.markResidueEdited(sequenceIndex);
        return null;
    }
}
