/*
 * Writes the selected documents to one .geneious file through RepositoryTransfer, reports itself
 * as lossless, and accepts one or more documents of any plugin type.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.ComponentUtilities;
import com.nordedex.utilities.EdtUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

public class GeneiousFileExporter extends DocumentFileExporter {
    public boolean mayDiscardInformation() {
        return false;
    }

    public String getFileTypeDescription() {
        return "Geneious ";
    }

    public String getDefaultExtension() {
        return ".geneious";
    }

    public String getUniqueId() {
        return "geneious";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Requires at least one PluginDocument, with Integer.MAX_VALUE as the upper bound.
        DocumentSelectionSignature signature = new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE);
        return new DocumentSelectionSignature[]{signature};
    }

    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        // Waits for the event dispatch thread before copying the documents array into a list.
        EdtUtilities.waitForEdt();
        List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>(Arrays.asList(documents));
        // An empty selection fails with an IOException before the wait cursor is shown.
        if (docs.size() == 0) {
            throw new IOException("No documents selected");
        }
        // The wait cursor is shown from here until the export returns.
        ComponentUtilities.beginWait();
        RepositoryTransfer.exportDocuments(file, docs, progressListener);
        ComponentUtilities.endWait();
    }
}
