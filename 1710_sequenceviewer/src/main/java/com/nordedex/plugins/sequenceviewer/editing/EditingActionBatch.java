/*
 * Groups several editing actions so they run as one. apply2 runs the children in list order and
 * requires each to return null. The first non-null result throws, after the earlier children have
 * already run. canApply and canApplyTo are true when any child says so, and false for an empty
 * batch.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

import java.util.Arrays;
import java.util.List;

public class EditingActionBatch extends EditingAction {
    private List<EditingAction> actions;

    public EditingActionBatch(List<EditingAction> actions) {
        // The list is kept as given, not copied; the varargs constructor wraps the array with
        // Arrays.asList.
        this.actions = actions;
    }

    public EditingActionBatch(EditingAction... actions) {
        this(Arrays.asList(actions));
    }

    @Override
    public EditingAction apply2(SequenceViewerContext context, boolean forUndo, boolean allowPartialAlignments) {
        for (EditingAction action : actions) {
            if (action.apply2(context, forUndo, allowPartialAlignments) != null) {
                throw new IllegalStateException("batch actions for " + action.getClass() + " not supported");
            }
        }
        return null;
    }
    public String toString() {
        if (actions.size() < 10)
            return "EditingActionBatch: " + actions.toString();
        else {
            return "EditingActionBatch: " + actions.size() + " actions";
        }
    }

    @Override
    public boolean canApply(SequenceViewerContext context) {
        for (EditingAction action : actions) {
            if (action.canApply(context))
                return true;
        }
        return false;
    }

    @Override
    public boolean canApplyTo(SequenceViewerContext context) {
        for (EditingAction action : actions) {
            if (action.canApplyTo(context))
                return true;
        }
        return false;
    }
}
