/*
 * A viewer change whose only effect, when applied, is to refresh the manager's annotations.
 */
package com.nordedex.plugins.sequenceviewer;

public class AnnotationsChangedChange extends ViewerChange {
    public void apply(SequenceViewerManager context) {
        context.annotations.refresh();
    }

    public String toString() {
        return "annotationsChanged";
    }
}
