/*
 * Adapts a core PileUp importer to the plugin API's DocumentFileImporter by forwarding the
 * extension list, file type description, auto-detection and import to one delegate instance held
 * by each wrapper. Only the unique id is fixed here. The static default extension is read by the
 * exporter in the plugin class, so import and export agree on the file suffix.
 */
package com.nordedex.plugins.fileimportexport.PileUpImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * Wrapper that delegates all importing to the core PileUp importer.
 */
public class PileUpDocumentImporter extends DocumentFileImporter {
    /**
     * Package-private and static, so the exporter in PileUpImporterPlugin can read it without
     * creating an importer.
     */
    static String getDefaultExtension() {
        return ".msf";
    }

    /**
     * Created with the wrapper, so every forwarded call on one wrapper reaches the same delegate
     * object.
     */
    com.nordedex.importers.PileUpDocumentImporter delegate = new com.nordedex.importers.PileUpDocumentImporter();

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
        // Matches the exporter's id in PileUpImporterPlugin.
        return "pileUp";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        return delegate.tentativeAutoDetect(file, fileContentsStart);
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        delegate.importDocuments(file, callback, progressListener);
    }
}
