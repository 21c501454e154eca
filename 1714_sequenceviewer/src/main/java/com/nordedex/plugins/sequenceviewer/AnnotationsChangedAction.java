package com.nordedex.plugins.sequenceviewer;

/**
 * Tells the annotation manager that the annotations have changed.
 */
public class AnnotationsChangedAction extends ViewerAction {
    /**
     * Sends only a change notice; no annotation is modified.
     */
    @Override
    public void apply(SequenceViewerContext sequenceViewer) {
        sequenceViewer.annotationManager.annotationsChanged();
    }

    @Override
    public String toString() {
        return "annotationsChanged";
    }
}
