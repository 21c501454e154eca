/*
 * Viewer action with no data: it fires the annotation-changed event and then refreshes the
 * annotation controls, in that order.
 */
package com.nordedex.plugins.sequenceviewer;

public class AnnotationSettingsChanged extends ViewerAction {
    @Override
    public void apply(SequenceViewerContext state) {
        state.annotations.fireChanged();
        state.annotationControls.refresh();
    }

    @Override
    public String toString() {
        return "SequenceViewerSynchronizedViewAnnotationControlSettingsChanged";
    }
}
