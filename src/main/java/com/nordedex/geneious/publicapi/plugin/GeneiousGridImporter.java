package com.nordedex.geneious.publicapi.plugin;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * Imports the results a {@link GeneiousGridDocumentOperation} produced on a grid into documents.
 */
public abstract class GeneiousGridImporter {

    /**
     * Imports the results.
     *
     * @param root the folder holding the job's output files
     * @param callback receives the imported documents
     * @param progressListener reports progress
     */
    public final void importDocuments(File root, DocumentFileImporter.ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        _importDocuments(root, callback, progressListener);
    }

    /**
     * Does the work of {@link #importDocuments}.
     */
    protected abstract void _importDocuments(File root, DocumentFileImporter.ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException;
}
