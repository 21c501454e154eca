package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

public class ModifyFieldAction extends EditingAction {

    public final int sequenceIndex;
    public final String fieldName;
    public final String value;

    public ModifyFieldAction(int sequenceIndex, String fieldName, String value) {
        this.sequenceIndex = sequenceIndex;
        this.fieldName = fieldName;
        this.value = value;
    }

    @Override
    public String toString() {
        return "modify field "+fieldName+" in sequence "+sequenceIndex+" vew value ="+value;
    }

    @Override
    public EditingAction apply2(SequenceViewerContext context, boolean setModified, boolean debug) {
        // The field editor receives this object and reads sequenceIndex, fieldName and value from
        // it.
        context.fieldEditor.apply(this);
        context.editing.refreshSequence(sequenceIndex);
        return null;
    }
}
