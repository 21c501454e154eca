/*
 * Lets the host list Clustal file extensions, auto-detect candidate files and import them through
 * this plugin's DocumentFileImporter type.
 */
package com.nordedex.plugins.fileimportexport.clustalimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * Thin adapter that exposes the Clustal importer from com.nordedex.importers as this plugin's
 * DocumentFileImporter; every method forwards to it unchanged.
 */
public class ClustalDocumentImporter extends DocumentFileImporter{

    /**
     * One wrapped instance is created per adapter and reused by all four methods.
     */
    com.nordedex.importers.ClustalDocumentImporter importer = new com.nordedex.importers.ClustalDocumentImporter();

    public String[] getPermissibleExtensions() {
        return importer.getPermissibleExtensions();
    }

    public String getFileTypeDescription() {
        return importer.getFileTypeDescription();
    }

    /**
     * Both the file and s are forwarded exactly as received, and the wrapped result is returned.
     */
    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File file, String s) {
        return importer.tentativeAutoDetect(file, s);
    }

    /**
     * Exceptions from the wrapped importer propagate straight to the caller.
     */
    public void importDocuments(File file, DocumentFileImporter.ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        importer.importDocuments(file, importCallback, progressListener);
    }
}
