/*
 * Synchronized-view action that undoes the last edit in the target editor.
 */
package com.nordedex.plugins.sequenceviewer;

public class Undo extends SynchronizedViewAction {
    public void apply(SequenceViewerContext context) {
        context.editor.undo();
    }

    public String toString() {
        return "undo";  
    }
}
