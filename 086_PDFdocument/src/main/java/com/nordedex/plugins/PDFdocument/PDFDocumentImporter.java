/*
 * Recognises PDF files by their leading "%PDF-" text and hands each one to the import callback as
 * a single PDFPluginDocument. If loading fails, the error becomes a DocumentImportException with a
 * shortened message.
 */
package com.nordedex.plugins.PDFdocument;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class PDFDocumentImporter extends DocumentFileImporter {

    public final String getFileTypeDescription() {
        return "PDF";
    }

    public String[] getPermissibleExtensions() {
        return new String[] {
           ".pdf"
        };
    }

    public String getUniqueId() {
        return "pdf";
    }

    /**
     * Accepts the file only when the sampled text t begins with the PDF header marker, so a file
     * with any bytes before "%PDF-" is rejected.
     */
    public final AutoDetectStatus tentativeAutoDetect(File f, String t) {
        return t.startsWith("%PDF-") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    public final void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException{
        try {
            callback.addDocument(new PDFPluginDocument(file));
        } catch(IOException ex) {
            String msg = ex.getMessage();
            // Cuts the message at the first "org.pdfbox" so only the text before that library name
            // reaches the user; for example "Bad file org.pdfbox.X" becomes "Bad file ".
            if (msg.contains("org.pdfbox")) {
                msg = msg.substring(0, msg.indexOf("org.pdfbox"));
            }
            throw new DocumentImportException(msg);
        }
    }
}
