package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.editing.EditOperation;

import java.util.List;

/**
 * Gives a linked viewer the editing history of the viewer that posted it, and replays it there.
 */
public class HistorySnapshotAction extends ViewerAction {
    private final List<EditOperation> history;
    private final int historyIndex;

    public HistorySnapshotAction(List<EditOperation> history, int historyIndex) {
        this.history = history;
        this.historyIndex = historyIndex;
    }

    @Override
    public void apply(SequenceViewerManager state) {
        state.editing.replaceHistory(history, historyIndex);
    }

    @Override
    public String toString() {
        return "historySnapshot " + historyIndex + " of " + history.size();
    }
}
