/*
 * Imports .html and .htm files as HTML-format text documents. Auto-detection accepts a file when
 * its leading content contains "<html" in any letter case. The import copies the source into a
 * temporary file and builds the document on that copy, titled with the file name minus its
 * extension.
 */
package com.nordedex.plugins.textImporter;

import com.nordedex.geneious.publicapi.implementations.TextDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class HtmlDocumentImporter extends DocumentFileImporter {
    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".html", ".htm"};
    }

    @Override
    public String getFileTypeDescription() {
        return "HTML file";
    }

    @Override
    public final AutoDetectStatus tentativeAutoDetect(File file, String contentsStart) {
        // Lowercasing first makes the match case-insensitive, so "<HTML>" and "<Html lang=en>"
        // both match; if the tag is absent from the supplied start text, the file is rejected.
        return contentsStart.toLowerCase().contains("<html") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        // The document is built on this temporary copy, not on the path the user chose.
        File tmpFile = FileUtilities.createTempFile("tmp", true);
        FileUtilities.copyFile(file, tmpFile, FileUtilities.TargetExistsAction.Overwrite, progress);
        // The extension is dropped from the title, so "notes.html" becomes "notes".
        callback.addDocument(new TextDocument(tmpFile, FileUtilities.getFileNameWithoutExtension(file), TextDocument.Format.Html));
    }
}
