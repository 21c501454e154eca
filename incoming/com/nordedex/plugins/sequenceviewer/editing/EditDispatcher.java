package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewer;

/**
 * Sends an edit made in a child viewer to the viewer it belongs to.
 */
public final class EditDispatcher {
    private EditDispatcher() {
    }

    /**
     * Applies the edit in the parent viewer.
     *
     * @param sequenceCount the number of sequences the edit was made for
     */
    public static void dispatch(SequenceViewer parent, Object edit, int sequenceCount) {
        parent.editManager.addEdit(edit);
    }
}
