package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerController;

/**
 * An object which describes a discreet editing operation, which can be constructed and executed
 * either by the user or The EditingController.
 * For simple operations you use it to hold the arguments for a command
 * An EditingAction can be grouped together with other EditingAction item to create a more complex editing action.
 *
 */
public abstract class EditingAction {

    public EditingAction() {
    }
    /**
     * Set when the action object is created, not when it is applied.
     */
    private long creationTime = System.currentTimeMillis();

    // provides a rough measure of whether two consecutive actions were executed
    // at similar times.
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public abstract String toString();

    /**
     * Executes the edit and returns an undo action.
     *
     * @param isInteractive implies that user is awake, watching, and can see live updates
     */
    public abstract EditingAction apply(SequenceViewerController controller, boolean isInteractive, boolean isUndoRedo);

}
