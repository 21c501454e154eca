package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.publicapi.components.PublicApiComponentsAccessor;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * Imports an options profile file into Geneious instead of creating documents from it.
 */
public class OptionProfileImporter extends DocumentFileImporter {
    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {PublicApiComponentsAccessor.getOptionsProfileExtension()};
    }

    @Override
    public String getFileTypeDescription() {
        return "Geneious Options Profile";
    }

    /**
     * Only the opening tag is matched, so whitespace or an XML declaration before it rejects the
     * file.
     */
    @Override
    public AutoDetectStatus tentativeAutoDetect(File source, String fileContentsStart) {
        // Only the opening tag is checked
        return fileContentsStart.startsWith("<OptionsWrapper>") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File source, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // Importing the profile is its side effect; the Canceled exception then ends the import so
        // no documents are expected.
        PublicApiComponentsAccessor.importOptionsProfile(source);
        // No documents are created from the profile
        throw new DocumentImportException.Canceled();
    }
}
