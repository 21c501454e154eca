/*
 * Toolbar action that exports the viewed document through the host's
 * "ExportDocumentsWithRelations" document operation. When the action fires, the listener looks up
 * the operation, builds its options for the viewer's document and lets the user edit them in a
 * modal dialog. It then runs the export on a new thread so the UI stays responsive. A failure
 * while building options or while exporting is shown in a message dialog, with the exception
 * message appended only when it is not null.
 */
package com.nordedex.plugins.parentdescendantviewer.viewers;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class ExportDocumentAction extends LineageAction {
    /**
     * The listener holds the viewer rather than its document, so getDocument is read at click
     * time, after the viewer's constructor has set it.
     */
    ExportDocumentAction(final ParentDescendantViewer viewer) {
        super("Export Documents", "Export the selected documents, with or without parents and descendants",
                IconUtilities.getIcons(new String[]{"export16.png", "export24.png", "export32.png", "export48.png",
                        "export64.png"}), "exportDocumentButton");
        addListener(new SimpleListener() {
            public void objectChanged() {
                final DocumentOperation documentOperation
                        = PluginUtilities.getDocumentOperation("ExportDocumentsWithRelations");
                final Options options;
                try {
                    options = documentOperation.getOptions(new AnnotatedPluginDocument[]{viewer.getDocument()});
                } catch(DocumentOperationException e) {
                    Dialogs.showMessageDialog("Export Failed", "Could not create export options." +
                            (e.getMessage() == null ? "" : " Reason: " + e.getMessage()));
                    return;
                }
                // A false result means the user cancelled, so nothing is exported.
                if(!Dialogs.showOptionsDialog(options, "Export", true)) {
                    return;
                }
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The same options object and the same document the dialog was built
                            // for are passed in, so the run uses exactly what the user confirmed.
                            documentOperation.performOperation(ProgressListener.EMPTY, options, new AnnotatedPluginDocument[]{viewer.getDocument()});
                        }
                        catch (DocumentOperationException e1) {
                            Dialogs.showMessageDialog("Export Failed", "Export failed." + (e1.getMessage() == null ? "" : " Reason: " + e1.getMessage()));
                        }
                    }
                }.start();
            }
        });
    }
}
