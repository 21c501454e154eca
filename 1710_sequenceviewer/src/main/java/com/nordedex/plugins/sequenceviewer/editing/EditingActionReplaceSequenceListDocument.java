/*
 * Editing action that swaps the viewer's whole sequence list for a given document and then
 * refreshes the editor's sequences.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

public class EditingActionReplaceSequenceListDocument extends EditingAction {
    private DefaultSequenceListDocument document;

    public EditingActionReplaceSequenceListDocument(DefaultSequenceListDocument document) {
        this.document = document;
    }

    @Override
    public String toString() {
        return "EditingActionReplaceSequenceListDocumentOnDisk";
    }

    @Override
    public EditingAction apply2(SequenceViewerContext context, boolean selectEditedResidues, boolean addToBottom) {
        // The selection is cleared first, before the sequence list it points into is replaced.
        context.selection.clearSelection();
        context.setSequenceList(document, true);
        context.editor.refreshSequences();
        return null;
    }
}
