/*
 * Presents a shared PileUp importer to the host plugin framework as a DocumentFileImporter.
 * Extension, description, auto-detection and import calls go to one instance held per wrapper,
 * while the unique id and default extension are fixed here.
 */
package com.nordedex.plugins.fileimportexport.PileUpImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class PileUpDocumentImporter extends DocumentFileImporter {

    // All work is delegated to the shared importer implementation
    com.nordedex.importers.PileUpDocumentImporter importer = new com.nordedex.importers.PileUpDocumentImporter();

    /**
     * Static so the exporter in PileUpImporterPlugin can read the ".msf" extension without
     * building an importer.
     */
    static String getDefaultExtension() {
        return ".msf";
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
    public String getUniqueId() {
        // Same id string as the PileUp exporter that the plugin registers.
        return "pileUp";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File fileToImport, String firstLine) {
        return importer.tentativeAutoDetect(fileToImport, firstLine);
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        importer.importDocuments(file, callback, progressListener);
    }
}
