/*
 * Swaps the viewer's whole document for the sequence list document given at construction. apply2
 * clears the row selection, calls replaceDocument with the flag set to true, refreshes the editor
 * and returns null instead of another EditAction.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

/**
 * Replaces the viewer's document with the given sequence list document.
 */
public class ReplaceSequenceListDocumentAction extends EditAction {

    private DefaultSequenceListDocument document;

    public ReplaceSequenceListDocumentAction(DefaultSequenceListDocument document) {
        this.document = document;
    }
    @Override
    public String toString() {
        return "EditingActionReplaceSequenceListDocumentOnDisk";
    }

    @Override
    public EditAction apply2(SequenceViewerContext context, boolean dirtyButUnchanged, boolean inUndo) {
        // The selection is cleared before the swap, so no region from the old rows stays set on
        // the new document.
        context.rowSet.clearSelection();
        context.replaceDocument(document, true);

        context.editor.refresh();
        return null;
    }
}
