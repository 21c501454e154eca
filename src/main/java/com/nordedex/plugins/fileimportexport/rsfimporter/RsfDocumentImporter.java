/*
 * Adapts the core RSF importer to the plugin importer interface: each method except getUniqueId
 * forwards its arguments to one delegate instance and returns the result unchanged.
 */
package com.nordedex.plugins.fileimportexport.rsfimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.importers.RSFDocumentImporter;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * Import RSF files by delegating to the core RSF importer.
 *
 */
public class RsfDocumentImporter extends DocumentFileImporter {

    /**
     * Created once per RsfDocumentImporter and shared by every forwarded call, so any state it
     * keeps carries across imports.
     */
    RSFDocumentImporter importer = new RSFDocumentImporter();

    public String[] getPermissibleExtensions() {
        return importer.getPermissibleExtensions();
    }

    public String getFileTypeDescription() {
        return importer.getFileTypeDescription();
    }

    @Override
    public String getUniqueId() {
        // Fixed here rather than taken from the delegate.
        return "rsf";
    }

    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        return importer.tentativeAutoDetect(file, fileContentsStart);
    }

    public void importDocuments(File file, DocumentFileImporter.ImportCallback ic, ProgressListener pl) throws IOException, DocumentImportException {
        // Exceptions thrown by the delegate reach the caller unchanged, since nothing catches
        // them.
        importer.importDocuments(file, ic, pl);
    }
}
