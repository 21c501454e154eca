/*
 * A viewer change that records, in the manager's parent-descendant dialogs, the decision to edit
 * the active child.
 */
package com.nordedex.plugins.sequenceviewer;

public class SetHasDecidedToEditChange extends ViewerChange {
    public void apply(SequenceViewerManager context) {
        context.parentDescendantDialogs.setHasDecidedToEditActiveChild();
    }

    public String toString() {
        return "SetHasDecidedToEditActiveChild";
    }
}
