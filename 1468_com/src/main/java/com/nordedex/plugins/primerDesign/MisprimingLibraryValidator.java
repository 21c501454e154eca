/*
 * Test-imports a custom mispriming library file with the shared fasta importer and discards every
 * imported document. A DocumentImportException stores its message in errorReference, which the
 * waiting caller treats as an invalid file. An IOException is only logged and records no error.
 * finished is set in every case, including after either exception.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class MisprimingLibraryValidator implements Runnable {
    final String path;
    final ProgressFrame progressFrame;
    final AtomicReference errorReference;
    final AtomicBoolean finished;

    MisprimingLibraryValidator(DesignOptions.AdvancedOptions advancedOptions, final String path, final ProgressFrame progressFrame, final AtomicReference errorReference, final AtomicBoolean finished) {
        this.path = path;
        this.progressFrame = progressFrame;
        this.errorReference = errorReference;
        this.finished = finished;
    }

    @Override
    public void run() {
        File file = new File(path);
        try {
            DesignOptions.AdvancedOptions.fastaImporter.importDocuments(file, new DocumentFileImporter.ImportCallback() {
                public AnnotatedPluginDocument addDocument(PluginDocument document) {
                    return null;
                }

                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                    return null;
                }
            }, progressFrame);
        } catch (IOException ex) {
            Logs.warning("Could not validate the user's custom mispriming library is a valid fasta file, IO exception: " + ex.getMessage());
        } catch (DocumentImportException e) {
            errorReference.set(e.getMessage());
        } finally {
            // Set in finally, so the caller can tell a finished import, whether or not it failed,
            // from one still running when its two-second wait ended.
            finished.set(true);
        }
    }
}
