/*
 * Viewer action with no data that only fires the annotation-changed event on the shared
 * annotations.
 */
package com.nordedex.plugins.sequenceviewer;

public class AnnotationsChanged extends ViewerAction {
    @Override
    public void apply(SequenceViewerContext state) {
        state.annotations.fireChanged();
    }

    @Override
    public String toString() {
        return "annotationsChanged";
    }
}
