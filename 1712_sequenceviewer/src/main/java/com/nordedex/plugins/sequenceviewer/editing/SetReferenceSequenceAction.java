package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

public class SetReferenceSequenceAction extends EditingAction {

    private final int sequenceIndex;

    public SetReferenceSequenceAction(int sequenceIndex) {
        this.sequenceIndex = sequenceIndex;
    }
                        
    public String toString() {
        return "EditingActionSetReferenceSequence " + sequenceIndex;
    }

    public EditingAction apply(SequenceViewerManager manager, boolean doingUndo, boolean doingRedo) {

        // Passes false to setIndex. Tree selection and undo state are then updated so
        // they reflect the new reference.
        manager.referenceSequence.setIndex(sequenceIndex, false);
        manager.treeSelection.update();
        manager.undoManager.update();
        return null;
    }
}
