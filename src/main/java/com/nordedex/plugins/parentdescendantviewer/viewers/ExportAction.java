/*
 * Toolbar action that exports the viewed document through the host operation with id
 * ExportDocumentsWithRelations. When fired, it asks that operation for options for the single
 * viewed document and shows them in a modal options dialog. On confirmation it hands the operation
 * and options to an ExportThread, so the export runs off the calling thread. An options failure or
 * a cancelled dialog ends the action without exporting.
 */
package com.nordedex.plugins.parentdescendantviewer.viewers;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import org.virion.jam.util.SimpleListener;

public class ExportAction extends LineageAction {

    ExportAction(final ParentDescendantViewer viewer) {
        super("Export",
                "Export the selected documents, with or without parents and descendants",
                IconUtilities.getIcons("export16.png"), "exportButton");

        this.addListener(new SimpleListener() {
            public void objectChanged() {
                // The operation is looked up by its id each time the action fires, not once when
                // the action is built.
                DocumentOperation exportOperation = PluginUtilities.getDocumentOperation("ExportDocumentsWithRelations");
                Options options;

                try {
                    options = exportOperation.getOptions(new AnnotatedPluginDocument[]{viewer.getDocument()});
                } catch (DocumentOperationException e) {
                    // The reason is appended only when the exception carries a message, so a null
                    // message gives just the fixed sentence.
                    Dialogs.showMessageDialog("Export Failed", "Could not create export options." + (
                            e.getMessage() == null ? "" : " Reason: " + e.getMessage()));
                    return;
                }

                // A false result means the user dismissed the dialog, so nothing is exported.
                if (!Dialogs.showOptionsDialog(options, "Export", true)) {
                    return;
                }

                new ExportThread(viewer, exportOperation, options).start();
            }
        });
    }
}
