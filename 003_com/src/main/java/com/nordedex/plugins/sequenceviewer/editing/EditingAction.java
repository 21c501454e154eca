package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

/*
An editing step on the viewer. execute may return the action that undoes it.
 */
public abstract class EditingAction {
    /**
     * Recorded when the action is constructed, not when it is executed.
     */
    private long creationTime = System.currentTimeMillis();

    public long getCreationTime() {
        return creationTime;
    }


    abstract public String toString();

    /**
     * A null return means no undo action is given.
     */
    abstract public EditingAction execute(SequenceViewer2 v, boolean isUndo);
}
