/*
 * Presents the RSF importer from a separate importer package to the host under the plugin's
 * importer type, passing file extensions, type description, format detection and importing
 * straight through.
 */
package com.nordedex.plugins.fileimportexport.rsfimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.importers.RSFDocumentImporter;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * Exposes the bundled RSF importer as a plugin importer by delegating every call to it.
 */
public class RsfDocumentImporter extends DocumentFileImporter {

    /**
     * Set once in the constructor and read by every override, so all calls share one wrapped
     * importer.
     */
    RSFDocumentImporter importer;

    public RsfDocumentImporter() {
        importer = new RSFDocumentImporter();
    }

    @Override
    public String[] getPermissibleExtensions() {
        return importer.getPermissibleExtensions();
    }

    @Override
    public String getFileTypeDescription() {
        return importer.getFileTypeDescription();
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String prefix) {
        // The file and prefix go through unchanged, so detection results come only from the
        // wrapped importer.
        return importer.tentativeAutoDetect(file, prefix);
    }

    @Override
    public void importDocuments(File f, ImportCallback cb, ProgressListener progress) throws IOException, DocumentImportException {
        // Imported documents reach the host through the given callback, and IO or import
        // exceptions propagate unchanged.
        importer.importDocuments(f, cb, progress);
    }
}
