package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

/**
 * The base class of the edits kept in the viewer's undo history. An edit implements either
 * {@link #apply} or {@link #execute}; toString describes it.
 */
public abstract class EditOperation {

    /**
     * Makes this edit in the viewer.
     *
     * @param manager   the viewer
     * @param allowRedo false when the history is replayed, so the edit skips view refreshes
     * @param isReload  true when the edit is replayed from the history
     * @return a hint for the caller, or null
     */
    public EditOperation apply(SequenceViewerManager manager, boolean allowRedo, boolean isReload) {
        return execute(manager, allowRedo, isReload);
    }

    /**
     * Makes this edit in the viewer; the name some edits implement instead of {@link #apply}.
     */
    public EditOperation execute(SequenceViewerManager manager, boolean writeDiagnostics, boolean wasManuallyApplied) {
        throw new UnsupportedOperationException(getClass().getName() + " implements neither apply nor execute");
    }

    /**
     * @param previous the edit recorded just before this one
     * @return one edit that does both, to be recorded in place of previous, or null if they can't be merged
     */
    public EditOperation mergeWith(EditOperation previous) {
        return null;
    }

    /** @return whether this edit changes residues of the sequences */
    public boolean modifiesSequences(SequenceViewerManager manager) {
        return true;
    }

    /** @return whether this edit changes annotations */
    public boolean modifiesAnnotations(SequenceViewerManager manager) {
        return true;
    }

    /** @return whether this edit may only be made while editing is enabled */
    public boolean requiresEditingEnabled() {
        return true;
    }

    /** @return whether this edit can be undone */
    public boolean isReversible(SequenceViewerManager manager) {
        return true;
    }

    /** Same as {@link #isReversible}, under the name some edits implement. */
    public boolean isUndoable(SequenceViewerManager manager) {
        return isReversible(manager);
    }

    /** @return whether this edit needs something selected */
    public boolean requiresSelection(SequenceViewerManager manager) {
        return false;
    }

    @Override
    public abstract String toString();
}
