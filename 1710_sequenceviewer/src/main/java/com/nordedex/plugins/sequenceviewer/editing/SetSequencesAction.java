/*
 * Non-undoable action that, when applied, optionally replaces the viewer's sequences and
 * optionally discards the sequence list. It then always signals a sequence change to the viewer
 * and refreshes annotations. Finally, it may switch editing mode on.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

import java.util.List;

/**
 * Non-undoable action which sets our in-memory documents and optionally discards the sequences list.
 *
 */
public class SetSequencesAction extends EditingAction {

    private List<SequenceDocument> sequences;

    private final boolean discardSequenceList;

    private final boolean enableEditingMode;

    public SetSequencesAction(List<SequenceDocument> sequences, boolean discardSequenceList, boolean enableEditingMode) {
        this.sequences = sequences;
        this.discardSequenceList = discardSequenceList;
        this.enableEditingMode = enableEditingMode;
    }

    public String toString() {
        return "EditingActionSetSequencesInMemoryAndDiscardSequenceList " + (this.sequences != null ? this.sequences.size() : "(null)") +
                " discardSequenceList=" + discardSequenceList + " setEditingMode=" + enableEditingMode;
    }
    
    public EditingAction apply2(SequenceViewerContext owner, boolean undo, boolean undoable) {
        // A null list leaves the current sequences in place, while the refresh steps below still
        // run.
        if (this.sequences != null) {
            owner.setSequences(this.sequences);
        }
        if (this.discardSequenceList) {
            owner.discardSequenceList();
        }
        // The change notification and annotation refresh run before editing mode is turned on.
        owner.sequencesChanged(false);
        owner.annotations.refresh();
        if (this.enableEditingMode) {
            owner.editing.setEditingMode(true);
        }
        return null;
    }

    @Override
    public boolean isUndoable() {
        return false;
    }
}
