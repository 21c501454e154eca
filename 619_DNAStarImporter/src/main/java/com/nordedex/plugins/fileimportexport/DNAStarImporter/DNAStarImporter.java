/*
 * Chooses between two format readers for an imported file. tentativeAutoDetect asks the .sbd
 * reader first and falls back to the .seq/.pro reader, recording in autoDetected whether the .sbd
 * reader accepted the file. importDocuments sends the file to the .sbd reader when its extension
 * is "sbd" or that flag is set, otherwise to the .seq/.pro reader, and then clears the flag. The
 * flag is instance state, so detection and import are expected to run as a pair on the same
 * importer.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter.SbdFileImporter;
import com.nordedex.plugins.fileimportexport.DNAStarImporter.SeqAndProImporter.SeqProImporter;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

class DNAStarImporter extends DocumentFileImporter {

    public String getFileTypeDescription() {
        return "DNAStar sequences";
    }

    /**
     * Set only when the .sbd reader did not reject the last detected file; read and reset by
     * importDocuments.
     */
    private boolean autoDetected = false;

    public String getUniqueId() {
        return "dnastar";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String contentsStart) {

        //try for sbd
        AutoDetectStatus status = new SbdFileImporter().autoDetect(file, contentsStart);
        // Any status other than REJECT_FILE counts as an .sbd match, so the .seq/.pro reader is
        // not consulted for that file.
        if(status != (AutoDetectStatus.REJECT_FILE)) {
            autoDetected = true;
        } else {
            autoDetected = false;
            // See if it's Seq&Pro
            status = new SeqProImporter().autoDetect(file, contentsStart);
        }

        return status;
    }

    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // A file with the "sbd" extension goes to the .sbd reader even without an earlier
        // detection; for other names, an earlier accepting detection decides.
        if(FileUtilities.getFileNameExtension(file).equals("sbd") || autoDetected) {
            new SbdFileImporter().importFile(file, importCallback, progressListener);
        } else {
            new SeqProImporter().importFile(file, importCallback, progressListener);
        }
        // Reset so a later import that skipped detection does not inherit this file's result.
        autoDetected = false;
    }

    public String[] getPermissibleExtensions() {
        return new String[] {".seq", ".pro", ".sbd"};
    }

    @Override
    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }
}
