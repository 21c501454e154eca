/*
 * Thread that decides what to do with the results of an operation whose document is no longer
 * open. It first checks whether any of the given URNs resolves to a document in a local repository
 * with a database, and returns at once if none does. Under tests it queues the operation as a
 * PendingOperation in the static SequenceViewerEditing.pendingOperations list; otherwise it shows
 * a dialog offering to show or discard the results, whose two actions receive this thread.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.util.Iterator;
import java.util.List;

final class SequenceViewerEditing$3 extends Thread {

    final List urns;
    final EditingAction action;
    final int sequenceCount;

    SequenceViewerEditing$3(String name, List urns, EditingAction action, int sequenceCount)
    {
        super(name);
        this.urns = urns;
        this.action = action;
        this.sequenceCount = sequenceCount;
        
    }

    public void run()
    {
        // Starts true and turns false at the first URN whose document resolves, is in a local
        // repository and has a database; the loop stops there. An empty list keeps it true, so
        // nothing happens.
        boolean locationOnServer = true;
        for (Iterator iterator = urns.iterator(); iterator.hasNext(); )
        {
            URN urn = (URN)iterator.next();
            AnnotatedPluginDocument apd = DocumentUtilities.getDocumentByURN(urn);
            if (apd != null && apd.isInLocalRepository() && apd.getDatabase() != null)
            {
                locationOnServer = false;
                break;
            }
        }

        if(locationOnServer) {
            return;
        }
        // No dialog during tests; the URNs, action and sequence count are queued instead.
        if(TestGeneious.isRunningTest())
        {
            SequenceViewerEditing.pendingOperations.add(new SequenceViewerEditing.PendingOperation(urns, action, sequenceCount));
        } else
        {
            Dialogs.DialogAction addAnnotation = new AddAnnotationDialogAction(this, "Show Results");
            Dialogs.DialogAction discard = new ConfirmDialogAction(this, "Discard");
            Dialogs.DialogAction actions[] = {
                addAnnotation, discard
            };
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(actions, "Operation Complete", null, Dialogs.DialogIcon.INFORMATION);
            // Requests a non-modal dialog.
            options.setModal(false);
            Dialogs.showDialog(options, "The results of an operation cannot be displayed because the document is no longer open.\n\nDo you wish to select the document and display the results or discard them?");
        }
    }
}
