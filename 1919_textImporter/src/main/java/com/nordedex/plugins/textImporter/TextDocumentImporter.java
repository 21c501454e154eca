/*
 * Imports a chosen file by wrapping it in one TextDocument and handing that to the import
 * callback. It lists no file extensions and rejects every file during auto-detection.
 */
package com.nordedex.plugins.textImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

class TextDocumentImporter extends DocumentFileImporter {
    public String[] getPermissibleExtensions() {
        return new String[0];
    }

    public String getFileTypeDescription() {
        return "Text/HTML file";
    }

    public final AutoDetectStatus tentativeAutoDetect(File file, String extension) {
        return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener)
            throws IOException, DocumentImportException {
        // The file is not read here: TextDocument keeps only its path and name and reads the
        // contents later, when rendered as HTML.
        callback.addDocument(new TextDocument(file));
    }
}
