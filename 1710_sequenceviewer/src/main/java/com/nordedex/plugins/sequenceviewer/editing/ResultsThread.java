/*
 * Background thread that handles the results of an editing action whose document is no longer
 * open. It does nothing unless at least one of the URNs resolves to a document in the local
 * repository with a database. Then, under tests, it records the URNs, action and index in
 * SequenceViewerEditing.testResults; otherwise it shows a non-modal dialog offering to show or
 * discard the results.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.util.List;

final class ResultsThread extends Thread {
    final List urns;
    final EditingAction action;
    final int index;

    ResultsThread(String s, List list, EditingAction action, int i) {
        super(s);
        urns = list;
        this.action = action;
        index = i;
    }

    @Override
    public void run() {
        // flag stays true only when no URN resolves to such a document; the first match clears it
        // and ends the search.
        boolean flag = true;
        for (URN urn : (List<URN>)urns) {
            AnnotatedPluginDocument documentByURN = DocumentUtilities
                    .getDocumentByURN(urn);
            if (documentByURN != null
                    && documentByURN.isInLocalRepository()
                    && documentByURN.getDatabase() != null) {
                flag = false;
                break;
            }
        }
        if (flag) {
            return;
        }

        if (TestGeneious.isRunningTest()) {
            SequenceViewerEditing.testResults.add(new SequenceViewerEditing.EditingRecord(urns, action, index));
        } else {
            Dialogs.DialogAction actions[] = { new SelectDocumentsAction(
                    this, "Show Results"), new CancelAction(this, "Discard") };
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(actions,
                    "Operation Complete", null, Dialogs.DialogIcon.INFORMATION);
            options.setModal(false);
            Dialogs.showDialog(
                    options,
                    "The results of an operation cannot be displayed because the document is no longer open.\n\nDo you wish to select the document and display the results or discard them?");
        }
    }
}
