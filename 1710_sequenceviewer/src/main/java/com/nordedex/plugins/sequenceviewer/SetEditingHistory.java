/*
 * Viewer action that hands the editor a whole editing history and a position in it, so the editor
 * state matches the given list at that point.
 */
package com.nordedex.plugins.sequenceviewer;

import java.util.ArrayList;
import java.util.List;

public class SetEditingHistory extends ViewerAction {
    private List<com.nordedex.plugins.sequenceviewer.editing.EditingAction> history = new ArrayList();
    private int position;

    public SetEditingHistory(List<com.nordedex.plugins.sequenceviewer.editing.EditingAction> history, int position) {
        this.history = history;
        this.position = position;
    }

    @Override
    public void apply(SequenceViewerContext state) {
        state.editor.setHistory(history, position);
    }

    @Override
    public String toString() {
        // Shows the history size and position, e.g. "… 12 at 8" for twelve actions with position
        // 8.
        return "SequenceViewerSynchronizedViewSetAndApplyEditingHistory " + history.size() + " at " + position;
    }
}
