/*
 * Adapts a platform-provided Nexus importer to the plugin's file-importer contract. The extension
 * list, description, auto-detection and import are all forwarded to the same delegate instance.
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class NexusDocumentImporter extends DocumentFileImporter
{
    com.nordedex.geneious.publicapi.implementations.NexusDocumentImporter importer = new com.nordedex.geneious.publicapi.implementations.NexusDocumentImporter();

    public String[] getPermissibleExtensions() {
        return importer.getPermissibleExtensions();
    }

    public String getFileTypeDescription() {
        return importer.getFileTypeDescription();
    }

    public AutoDetectStatus tentativeAutoDetect(File f, String extension) {
        return importer.tentativeAutoDetect(f, extension);
    }

    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException 
    {
        try {
            importer.importDocuments(file, callback, progress);
        }
        catch(IllegalArgumentException e){
            // An IllegalArgumentException from the delegate is rethrown as a
            // DocumentImportException with the same message and cause, so callers see the declared
            // import failure. Other exceptions pass through unchanged.
            throw new DocumentImportException(e.getMessage(), e);
        }

    }
}
