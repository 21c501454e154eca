/*
 * Viewer change that installs an initial viewer state and enabled flag in the state holder, then
 * restores annotation state from whatever state the holder then reports.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.annotations.AnnotationStateRestorer;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerState;

public class SetInitialState extends ViewerChange {
    private final SequenceViewerState state;
    private final boolean enabled;

    public SetInitialState(SequenceViewerState state, boolean enabled) {
        this.state = state;
        this.enabled = enabled;
    }

    @Override
    public void apply(SequenceViewerManager viewer) {
        viewer.stateHolder.setInitialState(state);
        viewer.stateHolder.setEnabled(enabled);
        
        // The state is read back after setEnabled, so the restore uses the holder's current state
        // and not the field. Nothing is restored when it is null.
        SequenceViewerState state = viewer.stateHolder.getState();
        
        if (state != null) {
            AnnotationStateRestorer.restore(state, viewer);
        }       
    }

    @Override
    public String toString() {
        return "SetInitialState(" + state + ")";
    }
}
