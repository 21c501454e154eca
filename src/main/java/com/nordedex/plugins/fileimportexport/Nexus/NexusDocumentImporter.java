/*
 * Adapts the platform's Nexus importer to this plugin by forwarding calls to a delegate that lives
 * as long as this importer. Only getUniqueId answers locally, returning "nexus", the same id the
 * exporter uses. The two importDocuments overloads differ in how they handle errors, so callers
 * see different exception types depending on which overload they use.
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

public class NexusDocumentImporter extends DocumentFileImporter {

    com.nordedex.geneious.publicapi.implementations.NexusDocumentImporter delegate = new
            com.nordedex.geneious.publicapi.implementations.NexusDocumentImporter();

    public String[] getPermissibleExtensions() {
        return delegate.getPermissibleExtensions();
    }

    public String getFileTypeDescription() {
        return delegate.getFileTypeDescription();
    }

    public String getUniqueId() {
        return "nexus";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        return delegate.tentativeAutoDetect(file, fileContentsStart);
    }

    /**
     * An IllegalArgumentException from the delegate is rethrown as DocumentImportException with
     * the same message and cause, so callers see it as an import failure.
     */
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        try {
            delegate.importDocuments(file, callback, progressListener);
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    @Override
    public void importDocuments(Options options, File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        // Unlike the overload without options, this one does not convert IllegalArgumentException,
        // so it propagates unchanged.
        delegate.importDocuments(options, file, callback, progress);
    }

    @Override
    public Options getOptions(List<File> filesToImport, ProgressListener progressListener) throws DocumentImportException {
        return delegate.getOptions(filesToImport, progressListener);
    }
}
