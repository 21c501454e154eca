/*
 * A viewer change that, when applied, refreshes the manager's annotations and then its control
 * settings.
 */
package com.nordedex.plugins.sequenceviewer;

public class AnnotationSettingsChangedChange extends ViewerChange {
    public void apply(SequenceViewerManager context) {
        context.annotations.refresh();
        context.controls.refreshSettings();
    }
    public String toString() {
        return "SequenceViewerSynchronizedViewAnnotationControlSettingsChanged";
    }
}
