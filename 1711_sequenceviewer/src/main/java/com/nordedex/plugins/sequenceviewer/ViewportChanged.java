/*
 * Synchronized-view action that tells the target context its viewport changed; it carries no data.
 */
package com.nordedex.plugins.sequenceviewer;

public class ViewportChanged extends SynchronizedViewAction {
    public void apply(SequenceViewerContext context) {
        context.viewportChanged();
    }

    public String toString() {
        return "ViewportChanged";
    }
}
