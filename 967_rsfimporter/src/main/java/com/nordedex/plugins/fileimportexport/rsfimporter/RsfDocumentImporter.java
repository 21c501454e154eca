/*
 * Adapts an RSFDocumentImporter to the DocumentFileImporter API by forwarding extensions, file
 * type description, auto-detection and import to one delegate held per object; only the unique id
 * is answered here.
 */
package com.nordedex.plugins.fileimportexport.rsfimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.importers.RSFDocumentImporter;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class RsfDocumentImporter extends DocumentFileImporter {

    /**
     * Package-private and created once per importer; every forwarding method below uses this same
     * delegate.
     */
    RSFDocumentImporter rsfImporter = new RSFDocumentImporter();

    public String[] getPermissibleExtensions() {
        return rsfImporter.getPermissibleExtensions();
    }

    public String getFileTypeDescription() {
        return rsfImporter.getFileTypeDescription();
    }

    /**
     * Fixed id that does not come from the delegate, unlike the other descriptive values.
     */
    public String getUniqueId() {
        return "rsf";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String extension) {
        return rsfImporter.tentativeAutoDetect(file, extension);
    }

    /**
     * Exceptions from the delegate pass through unchanged.
     */
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        rsfImporter.importDocuments(file, callback, progressListener);
    }
}
