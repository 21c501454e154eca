/*
 * Checks a custom mispriming library by importing it as FASTA on a worker thread. Results go back
 * through the atomics that AdvancedOptions reads after its bounded wait: errorReference holds an
 * import error message, and completedFlag is set when run ends.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.logging.LogUtilities;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class MisprimingValidationTask implements Runnable{
    final String libraryPath;
    final ProgressFrame progressFrame;
    final AtomicReference errorReference;
    final AtomicBoolean completedFlag;
    final DesignOptions.AdvancedOptions options;

    MisprimingValidationTask(DesignOptions.AdvancedOptions options, String libraryPath, ProgressFrame progressFrame, AtomicReference errorReference, AtomicBoolean completedFlag) {
        this.options = options;
        this.libraryPath = libraryPath;
        this.progressFrame = progressFrame;
        this.errorReference = errorReference;
        this.completedFlag = completedFlag;
    }

    @Override
    public void run() {
        File importFile = new File(libraryPath);
        try {
            // Imports only to test whether the file parses. The callback discards every document
            // and returns null.
            options.fastaImporter.importDocuments(importFile, new DocumentFileImporter.ImportCallback() {
                public AnnotatedPluginDocument addDocument(PluginDocument document) { return null; }
                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) { return null; }
            }, progressFrame);
        } catch (IOException e) {
            LogUtilities.warning("Could not validate the user's custom mispriming library is a valid fasta file, IO exception: " + e.getMessage());
        } catch (DocumentImportException e) {
            // A parse failure becomes the reason shown in the warning dialog. An IOException is
            // only logged.
            errorReference.set(e.getMessage());
        } finally {
            // Set in finally, so the flag is true after any exit from run, including an
            // IOException that leaves errorReference empty.
            completedFlag.set(true);
        }
    }
}
