/*
 * Viewer action that notifies the context that the viewport changed.
 */
package com.nordedex.plugins.sequenceviewer;

public class ViewportChangedAction extends ViewerAction {
    @Override
    public void apply( SequenceViewerContext state ) {
        state.viewportChanged();
    }

    @Override
    public String toString() {
        return "ViewportChanged";
    }
}
