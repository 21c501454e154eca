/*
 * Groups several edit actions so they run as one: applying the batch applies each member in list
 * order with the same flags, and the batch counts as applicable or coalescible when at least one
 * member is. Each member must return null from apply2; a member that returns a follow-up action
 * stops the batch with an exception, and members applied before it stay applied.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

import java.util.Arrays;
import java.util.List;

public class ActionBatch extends EditAction {
    
    /**
     * Held as passed in; the varargs constructor stores a fixed-size view of the array.
     */
    private List<EditAction> actions;

    public ActionBatch(List<EditAction> actions) {
        this.actions = actions;
    }

    public ActionBatch(EditAction... actions) {
        this(Arrays.<EditAction>asList(actions));
    }
    
    @Override
    public EditAction apply2(SequenceViewerContext context, boolean adjustSelection, boolean silent) {
        for(EditAction action : actions) {
            EditAction a = action.apply2(context, adjustSelection, silent);

            if(a != null) {
                // A follow-up action from a member cannot be passed on from inside a batch, so it
                // is rejected.
                throw new IllegalStateException("batch actions for " + action.getClass() + " not supported");
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Fewer than ten members are printed in full; larger batches only by count, e.g. 25
        // members gives "EditingActionBatch: 25 actions".
        if(actions.size() < 10) {
            return "EditingActionBatch: " + actions.toString();
        }
        else {
            return "EditingActionBatch: " + actions.size() + " actions";
        }
    }

    @Override
    public boolean isApplicableTo(SequenceViewerContext context) {
        // Stops at the first applicable member; an empty batch is never applicable.
        for(EditAction action : actions) {
            if(action.isApplicableTo(context)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canCoalesceWith(SequenceViewerContext context) {
        // Same rule as isApplicableTo: one member that can coalesce is enough, and an empty batch
        // cannot.
        for(EditAction action : actions) {
            if(action.canCoalesceWith(context)) {
                return true;
            }
        }
        return false;
    }
}
