/*
 * Synchronized-view action that only fires the context's annotation-changed event; it carries no
 * data.
 */
package com.nordedex.plugins.sequenceviewer;

public class AnnotationsChanged extends SynchronizedViewAction {
    public void apply(SequenceViewerContext context) {
        context.annotationModel.fireAnnotationsChanged();
    }

    public String toString() {
        return "annotationsChanged";
    }
}
