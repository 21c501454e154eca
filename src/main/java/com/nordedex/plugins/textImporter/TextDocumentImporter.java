/*
 * Imports a file as a plain-format text document by copying it into a temporary file and building
 * the document on the copy. It declares no extensions and its auto-detection rejects every file,
 * so it claims nothing by extension or by content.
 */
package com.nordedex.plugins.textImporter;

import com.nordedex.geneious.publicapi.implementations.TextDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

class TextDocumentImporter extends DocumentFileImporter{
    @Override
    public String[] getPermissibleExtensions() {
        // An empty array, so no file extension is associated with this importer.
        return new String[0];
    }

    @Override
    public String getFileTypeDescription() {
        return "Text file (plain)";
    }

    @Override
    public final AutoDetectStatus tentativeAutoDetect(File file, String contentsStart) {
        // The result is a rejection whatever the file or its contents.
        return AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        File tmpFile = FileUtilities.createTempFile("tmp", true);
        FileUtilities.copyFile(file, tmpFile, FileUtilities.TargetExistsAction.Overwrite, progress);
        // Unlike the HTML importer, the title keeps the extension, so "notes.txt" is titled
        // "notes.txt".
        callback.addDocument(new TextDocument(tmpFile, file.getName(), TextDocument.Format.Plain));
    }
}
