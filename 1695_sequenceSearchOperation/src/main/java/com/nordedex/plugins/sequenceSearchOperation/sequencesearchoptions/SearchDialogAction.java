/*
 * Search button action for the sequence search dialog that checks the query before accepting the
 * click. performed builds the query selection inside DelayDialog.executeTask under the label
 * "Constructing Query Sequence(s)", then reads the outcome from atomic references filled in by
 * that task. An error shows a message unless it was a cancel, and it returns false. A single
 * manually entered query that is missing or has zero length also returns false, with a "No Query"
 * message; otherwise it returns true.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class SearchDialogAction extends Dialogs.DialogAction {

    final SequenceSearchOptions owner;

    SearchDialogAction(SequenceSearchOptions owner, String name) {
        super(name);
        this.owner = owner;
    }

    /**
     * The anonymous Runnable cannot assign local variables, so the result, the error and the
     * dialog title are passed back through AtomicReference holders.
     */
    public boolean performed(GDialog dialog) {
        // build the query away from the calling thread while a delay dialog is shown
        final AtomicReference<List<AnnotatedPluginDocument>> documentsRef = new AtomicReference<List<AnnotatedPluginDocument>>(null);
        final AtomicReference<DocumentOperationException> errorRef = new AtomicReference<DocumentOperationException>(null);
        // The title stays "Invalid Query" for an ordinary DocumentOperationException; only the
        // documents-in-use case replaces it.
        final AtomicReference<String> errorTitleRef = new AtomicReference<String>("Invalid Query");

        DelayDialog.executeTask(null, new Runnable() {

            public void run() {
                try {
                    documentsRef.set(owner.getQuerySelection(false).getDocuments());
                } catch (DocumentOperationException e) {
                    errorRef.set(e);
                } catch (SequenceSelectionWithDocuments.SelectedDocumentsModifiedException e) {
                    errorTitleRef.set("Document in use");
                    // Converts the concurrent-modification case into a DocumentOperationException
                    // so that one error path below handles both failures.
                    errorRef.set(new DocumentOperationException("Something else in Geneious is using this document. Please try again shortly."));
                }
            }
        }, "Constructing Query Sequence(s)", true);
        if(errorRef.get() != null) {
            DocumentOperationException e = errorRef.get();
            // A cancelled operation shows no message but still returns false.
            if(!e.isCanceled()) {
                Dialogs.showMessageDialog(e.getMessage(), errorTitleRef.get(), dialog, Dialogs.DialogIcon.INFORMATION);
            }
            return false;
        }
        List<AnnotatedPluginDocument> documents = documentsRef.get();

        // Applies only when the query comes from the manual entry rather than from selected
        // documents; for example, a blank query field yields one sequence document of length 0 and
        // is rejected here.
        if(documents.size() == 1 && !owner.queryInputMethodOptions.isUsingSelectedDocuments()) {
            PluginDocument document = documents.get(0).getDocumentOrNull();
            if(document == null || (document instanceof SequenceDocument && ((SequenceDocument)document).getSequenceLength() == 0)) {
                Dialogs.showMessageDialog("You must enter a query sequence or select a sequence document before clicking Search.", "No Query", dialog, Dialogs.DialogIcon.INFORMATION);
                return false;
            }
        }
        return true;
    }
}
