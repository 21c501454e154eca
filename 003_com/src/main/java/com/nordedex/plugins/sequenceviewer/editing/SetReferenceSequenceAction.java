/*
 * Makes the sequence at the stored index the reference of the viewer's reference view, passing
 * false as setReference's second argument. No undo action is returned.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

/**
 * Changes the Reference sequence of a Reference View Panel
 */
public class SetReferenceSequenceAction extends EditingAction {

    private final int referenceIndex;
    public SetReferenceSequenceAction(int referenceIndex) {
        this.referenceIndex = referenceIndex;
    }
    @Override
    public String toString() {
        return "EditingActionSetReferenceSequence "+ referenceIndex;
    }

    @Override
    public EditingAction execute( SequenceViewer2 v, boolean isUndo ) {
        v.referenceView.setReference(referenceIndex,false);
        return null;
    }
}
