/*
 * Handles a request to export the viewed document together with its relations. It looks up the
 * export operation by its registered id, builds options for the single current document, and shows
 * them in a dialog. If the user confirms, it runs the export on a separate ExportThread, so the
 * operation does not run on the event thread that called objectChanged.
 */
package com.nordedex.plugins.parentdescendantviewer.viewers;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import org.virion.jam.util.SimpleListener;

class ExportListener implements SimpleListener {
    final ParentDescendantViewer viewer;
    final ExportDocumentAction action;

    ExportListener(ExportDocumentAction action, ParentDescendantViewer v) {
        this.action = action;
        this.viewer = v;
    }

    public void objectChanged() {
        DocumentOperation operation;
        operation = PluginUtilities.getDocumentOperation("ExportDocumentsWithRelations");

        Options options;
        try {
            options = operation.getOptions(new AnnotatedPluginDocument[]{viewer.getDocument()});
        } catch (DocumentOperationException e1) {
            // If the options cannot be built, the export ends here with a message; the reason is
            // appended only when the exception carries one.
            Dialogs.showMessageDialog("Export Failed", "Could not create export options." + (e1.getMessage() == null ? "" : " Reason: " + e1.getMessage()));
            return;
        }
        // If the dialog is not confirmed, the method returns without starting a thread.
        if (!Dialogs.showOptionsDialog(options, "Export", true)) {
            return;
        }
        new ExportThread(this, operation, options).start();
    }
}
