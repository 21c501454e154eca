/*
 * Dialog button action for a results prompt. Pressing it queues the owning thread's documents,
 * label and results on AnnotationEditor's shared pending list, then selects those documents.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;

class SelectDocumentsDialogAction extends Dialogs.DialogAction {
    final AnnotationEditor.ResultsPromptThread owner;
    SelectDocumentsDialogAction(AnnotationEditor.ResultsPromptThread owner, String label) {
        super(label);
        this.owner = owner;

    }

    public boolean performed(GDialog dialog) {
        // The entry is queued before the documents are selected, and the action always returns
        // true.
        AnnotationEditor.pendingGeneratorResults.add(new AnnotationEditor.GeneratorResultsEntry(owner.documents, owner.label, owner.results));
        DocumentUtilities.selectDocuments(owner.documents);
        return true; /* passed */
    }
}
