/*
 * Records itself on the context clipboard and refreshes the sequence at sequenceIndex. The field
 * name and new value are public final fields that can be read from the recorded action.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

public class ModifyFieldAction extends EditAction
{
    public final int sequenceIndex;
    public final String fieldName;
    public final String newValue;

    public ModifyFieldAction(int sequenceIndex, String fieldName, String newValue)
    {
        this.sequenceIndex = sequenceIndex;
        this.fieldName = fieldName;
        this.newValue = newValue;
    }

    @Override
    public String toString()
    {
        return "modify field " + fieldName + " in sequence " + sequenceIndex + " vew value =" + newValue;
    }

    @Override
    public EditAction apply2(SequenceViewerContext context, boolean undo, boolean autoDone)
    {
        context.clipboard.record(this);

        context.editing.refreshSequence(sequenceIndex);
        return null;
    }

}
