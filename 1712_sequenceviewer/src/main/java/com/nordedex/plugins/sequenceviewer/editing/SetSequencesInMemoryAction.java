/*
 * Applies a prepared sequence list to the viewer: replaces the manager's sequences when a list is
 * given, rebuilds the sequence index if asked, refreshes graphs and annotations, and can turn
 * editing on. isRefreshable returns false.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.util.List;

public class SetSequencesInMemoryAction extends EditingAction {

    private List<SequenceDocument> sequences;
    private final boolean discardSequenceList;
    private final boolean setEditingMode;

    public SetSequencesInMemoryAction(List<SequenceDocument> sequences, boolean discardSequenceList, boolean setEditingMode) {
        this.sequences = sequences;
        this.discardSequenceList = discardSequenceList;
        this.setEditingMode = setEditingMode;
    }

    @Override
    public String toString() {
        // Prints "(null)" instead of a size when no list was given.
        return "EditingActionSetSequencesInMemoryAndDiscardSequenceList " + (sequences != null ? sequences.size() : "(null)") +
                " discardSequenceList=" + discardSequenceList + " setEditingMode=" + setEditingMode;
    }

    @Override
    public EditingAction apply(SequenceViewerManager manager, boolean doingUndo, boolean doingRedo) {
        // A null list leaves the current sequences in place, yet the graph and annotation refresh
        // below still runs.
        if(sequences != null)
        {
            manager.setSequenceList(sequences);
        }
        if(discardSequenceList)
            manager.rebuildSequenceIndex();
        manager.refreshGraphs(false);
        manager.annotations.refreshAnnotations();
        // Editing is only switched on here, never off.
        if(setEditingMode)
            manager.editing.setEditingEnabled(true);
        return null;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }
}
