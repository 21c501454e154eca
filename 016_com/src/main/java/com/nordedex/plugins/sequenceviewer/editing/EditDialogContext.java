/*
 * Runs on its own thread to offer annotation-generator results for documents that no open viewer
 * shows. If none of the stored URNs still resolves to a local document with a database, it ends
 * silently. Otherwise it shows a non-modal dialog whose two actions receive this object, so they
 * can reach the stored URNs, results and flag.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.List;

class EditDialogContext extends Thread {

    final List urns;
    final List results;
    final boolean showResults;

    EditDialogContext(String name, List urns, List results, boolean showResults) {
        super(name);
        this.urns = urns;
        this.results = results;
        this.showResults = showResults;

    }

    @Override
    public void run() {

        // Stays true unless some URN resolves to a document that is in the local repository and
        // has a database; the first such match ends the loop.
        boolean allLost = true;
        for (final URN urn : (List<URN>) urns) {
            final AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
            if (doc != null && doc.isInLocalRepository() && doc.getDatabase() != null) {
                allLost = false;
                break;
            }
        }

        if (allLost) {
            return;
        }

        final Dialogs.DialogAction showResults = new AddAndSelectAction(this, "Show Results");
        final Dialogs.DialogAction discardResults = new DeleteDialogAction(this, "Discard");
        final Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{showResults, discardResults}, "Operation Complete", null, Dialogs.DialogIcon.INFORMATION);
        options.setModal(false);

        Dialogs.showDialog(options, "The results of an operation cannot be displayed because the document is no longer open.\n\nDo you wish to select the document and display the results or discard them?");
    }
}
