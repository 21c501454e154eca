/*
 * Synchronized-view action that stores a viewer state and its initialized flag in the target's
 * state holder, then applies the stored state to the annotation tracks.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackSet;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerState;

public class SetInitialState extends SynchronizedViewAction {
    private final SequenceViewerState state;
    private final boolean initialized;

    public SetInitialState(SequenceViewerState state, boolean initialized) {
        this.state = state;
        this.initialized = initialized;
    }

    @Override
    public void apply(SequenceViewerContext context) {
        context.stateHolder.setState(state);
        context.stateHolder.setInitialized(initialized);

        // Reads the state back from the holder rather than using the field, and skips track setup
        // when the holder has no state.
        SequenceViewerState storedState = context.stateHolder.getState();
        if(storedState != null) {
            AnnotationTrackSet.applyState(storedState, context);
        }
    }

    public String toString() {
        return "SetInitialState(" + state + ")";
    }
}
