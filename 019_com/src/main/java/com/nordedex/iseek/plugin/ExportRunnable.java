/*
 * Runs one export of the parent operation's documents to a given file. It asks the exporter for
 * options and, if there are any, shows them in a dialog through ThreadUtilities.invokeNowOrWait
 * and waits for the answer. It then exports under a progress window and, for a single document,
 * sets the file's modification time to that document's creation date. An IOException from this
 * sequence is shown as an error dialog and is not rethrown.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

class ExportRunnable implements Runnable {
    final DocumentFileExporter exporter;
    final File file;
    final ExportDocumentsOperation$1 parent;

    ExportRunnable(ExportDocumentsOperation$1 o, DocumentFileExporter exporter, File file) {
        this.parent = o;
        this.exporter = exporter;
        this.file = file;
    }

    public void run() {
        try {
            final Options options = exporter.getOptions(parent.documents);
            if(options != null) {
                // The dialog runs in an anonymous Runnable, which cannot assign a captured local,
                // so its result comes back through this holder; it starts false, so the export is
                // cancelled unless the dialog sets it.
                final AtomicBoolean accepted = new AtomicBoolean(false);
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        boolean confirmed = Dialogs.showOptionsDialog(options, exporter.getFileTypeDescription(), true);
                        accepted.set(confirmed);
                    }
                });
                // A declined dialog ends the run before any file is written. When the exporter
                // returned no options, the dialog is skipped and export receives null options.
                if(!accepted.get()) {
                    return;
                }
            }
            // The title uses the document's name for exactly one document and the word "documents"
            // otherwise.
            ProgressFrame progress = new ProgressFrame("Exporting "+((parent.documents.length == 1) ? parent.documents[0].getName() : "documents"), "Collecting Documents", 1000, true);
            try {
                this.exporter.export(this.file, parent.documents, progress, options);
            } finally {
                // Runs in finally so the progress window is completed even when export throws.
                progress.setComplete();
            }
            if(parent.documents.length == 1) {
                Date creationDate = parent.documents[0].getCreationDate();
                // A null creation date, or one at or before the epoch (time 0 or negative), leaves
                // the file's timestamp as the export wrote it.
                if(creationDate != null && creationDate.getTime() > 0) {
                    file.setLastModified(creationDate.getTime());
                }
            }
        } catch (IOException e) {
            Dialogs.showMessageDialog("Error in saving file: "+e.getMessage(),"Unable to save file", null, Dialogs.DialogIcon.ERROR);
        }
    }
}
