/*
 * Synchronized-view action that redoes the next edit in the target editor's history.
 */
package com.nordedex.plugins.sequenceviewer;

public class Redo extends SynchronizedViewAction {
    public void apply(SequenceViewerContext context) {
        context.editor.redo();
    }

    public String toString() {
        return "redo";
    }
}
