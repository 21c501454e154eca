/*
 * A dialog button action that hands the dialog's edit results to the editing controller and
 * selects the resulting documents.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;

class AddAndSelectAction extends Dialogs.DialogAction {
    final EditDialogContext owner;

    AddAndSelectAction(EditDialogContext owner, String name) {
        super(name);
        this.owner = owner;
    }

    /**
     * Queues the results before selecting the documents, then returns true; the queue is a static
     * list on the controller, shared by every instance.
     */
    public boolean performed(GDialog dialog) {
        SequenceEditingController.pendingResults.add(new SequenceEditingController.PendingResults(owner.urns, owner.results, owner.showResults));
        DocumentUtilities.selectDocuments(owner.urns);
        return true;
    }
}
