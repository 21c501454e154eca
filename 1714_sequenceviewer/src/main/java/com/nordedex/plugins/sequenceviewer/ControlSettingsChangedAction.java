package com.nordedex.plugins.sequenceviewer;

// Refreshes the annotations and the viewer options after the annotation control settings have changed.
public class ControlSettingsChangedAction extends ViewerAction {
    /**
     * Annotations are refreshed before the viewer options are told of the change.
     */
    @Override
    public void apply(SequenceViewerContext sequenceViewer) {
        sequenceViewer.annotationManager.annotationsChanged();
        sequenceViewer.viewerOptions.settingsChanged();
    }
    @Override
    public String toString() {
        // Used only as a log label for this action.
        return "SequenceViewerSynchronizedViewAnnotationControlSettingsChanged";
    }
}
