/*
 * Swaps the viewer's document for the given sequence list document by clearing the selection,
 * setting the document and reloading the edit actions, in that order.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;

public class ReplaceSequenceListDocumentOnDisk extends EditOperation
{
    private DefaultSequenceListDocument document;

    public ReplaceSequenceListDocumentOnDisk(DefaultSequenceListDocument document)
    {
        this.document = document;
     }

    public String toString()
    {
        return "EditingActionReplaceSequenceListDocumentOnDisk";
    }

    public EditOperation apply(SequenceViewer context, boolean reverse, boolean hiddenOp)
    {
        // The selection is cleared before the document is replaced, so no selection from the
        // previous document carries over.
        context.selection.clear();
        context.setDocument(document, true);
        context.editActions.reload();
        return null;
    }
}
