/*
 * Adapts a Clustal importer from the com.nordedex.importers package to the DocumentFileImporter
 * plugin API. File extensions, file type description, auto-detection and import are passed
 * unchanged to one delegate, while the unique id and background-thread support are answered here.
 */
package com.nordedex.plugins.fileimportexport.clustalimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class ClustalDocumentImporter extends DocumentFileImporter {
    /**
     * Created once per wrapper and reused by every forwarded call, so any state it keeps carries
     * across those calls.
     */
    com.nordedex.importers.ClustalDocumentImporter delegate = new com.nordedex.importers.ClustalDocumentImporter();

    @Override
    public String[] getPermissibleExtensions() {
        return delegate.getPermissibleExtensions();
    }

    @Override
    public String getFileTypeDescription() {
        return delegate.getFileTypeDescription();
    }

    @Override
    public String getUniqueId() {
        // Fixed id that does not depend on the delegate.
        return "clustal";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        return delegate.tentativeAutoDetect(file, fileContentsStart);
    }

    @Override
    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        delegate.importDocuments(file, importCallback, progressListener);
    }

    @Override
    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }
}
