/*
 * A viewer change that calls redo on the manager's editing component.
 */
package com.nordedex.plugins.sequenceviewer;

public class RedoChange extends ViewerChange {
    public void apply(SequenceViewerManager context) {
        context.editing.redo();
    }

    public String toString() {
        return "redo";
    }
}
