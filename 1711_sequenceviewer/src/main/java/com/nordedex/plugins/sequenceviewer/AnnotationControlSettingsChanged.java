/*
 * Synchronized-view action that refires the annotation-changed event, then tells the annotation
 * controls their settings changed; it carries no data.
 */
package com.nordedex.plugins.sequenceviewer;

public class AnnotationControlSettingsChanged extends SynchronizedViewAction {
    public void apply(SequenceViewerContext context) {
        context.annotationModel.fireAnnotationsChanged();
        context.annotationControls.settingsChanged();
    }

    public String toString() {
        return "SequenceViewerSynchronizedViewAnnotationControlSettingsChanged"; 
    }
}
