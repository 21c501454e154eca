/*
 * Viewer action that installs a given viewer state as the initial state, then sets the manager's
 * enabled flag. It then restores annotation track state from whatever state the manager reports.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackSet;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerState;

public class SetInitialStateAction extends ViewerAction {
    private final SequenceViewerState state;
    private final boolean enabled;

    public SetInitialStateAction(SequenceViewerState state, boolean enabled) {
        this.state = state;
        this.enabled = enabled;
    }

    @Override
    public void apply(SequenceViewerContext state) {
        state.stateManager.setInitialState(this.state);
        state.stateManager.setEnabled(enabled);
        // The state is read back from the manager after both setters run, not taken from the
        // field; a null result skips the track restore.
        SequenceViewerState newstate = state.stateManager.getState();

        if (newstate != null) {
            AnnotationTrackSet.restoreTrackState(newstate, state);
        }
    }

    @Override
    public String toString() {
        return "SetInitialState(" + state + ")";
    }
}
