/*
 * Recognises PDF files by their leading "%PDF-" marker and imports each file as one
 * PDFPluginDocument. A load failure from that document's constructor becomes a
 * DocumentImportException whose message is cut at the first "org.pdfbox" text. An encrypted file
 * already throws DocumentImportException and passes straight through.
 */
package com.nordedex.plugins.PDFdocument;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class PDFDocumentImporter extends DocumentFileImporter {

    public String getUniqueId() {
        return "pdf";
    }

    public final String getFileTypeDescription() {
        return "PDF";
    }

    public String[] getPermissibleExtensions() {
        return new String[] {PDFImporterPlugin.PDF_EXTENSION};
    }

    public final AutoDetectStatus tentativeAutoDetect(File theFile, String fileContentsStart) {
        // Only the file's opening text is checked, so any content starting with "%PDF-" is
        // accepted whatever its extension.
        if (fileContentsStart.startsWith("%PDF-")) return AutoDetectStatus.ACCEPT_FILE;
        return AutoDetectStatus.REJECT_FILE;
    }

    public final void importDocuments(File theFile, ImportCallback theCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        try {
            theCallback.addDocument(new PDFPluginDocument(theFile));
        } catch (IOException e) {
            String message = e.getMessage();
            // For example "Header broken org.pdfbox.Foo" becomes "Header broken ", keeping only
            // the text before that marker.
            if (message.contains("org.pdfbox")) message = message.substring(0,message.indexOf("org.pdfbox"));
            throw new DocumentImportException(message);
        }
    }

}
