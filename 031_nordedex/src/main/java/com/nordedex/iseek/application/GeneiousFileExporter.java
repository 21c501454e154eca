/*
 * Exports selected documents to a .geneious archive, either to a file or to a stream. Both entry
 * points go through writeDocuments. writeDocuments flushes settings first and rejects an empty
 * selection with an IOException. It then brackets the DocumentArchive call with
 * ExportSession.beginSession and endSession.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.ExportSession;
import com.nordedex.utilities.SettingsFlusher;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

public class GeneiousFileExporter extends DocumentFileExporter {

    /**
     * Returning false declares that this format keeps all document information.
     */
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

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more PluginDocuments, with no upper limit beyond Integer.MAX_VALUE.
        DocumentSelectionSignature requireOnlyDocuments = new DocumentSelectionSignature(
                PluginDocument.class, 1, Integer.MAX_VALUE);
        return new DocumentSelectionSignature[] {requireOnlyDocuments};
    }

    public void export(File file, AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws IOException {
        writeDocuments(file, null, annotatedDocuments, progressListener, options);
    }

    public void exportToStream(OutputStream stream, AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws IOException {
        writeDocuments(null, stream, annotatedDocuments, progressListener, options);
    }

    /**
     * Exactly one of file and stream is used. A null file selects the stream path, which is how
     * exportToStream calls it.
     */
    private void writeDocuments(File file, OutputStream stream, AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws IOException {
        SettingsFlusher.flush();
        // The array is copied into a new modifiable list before being handed to DocumentArchive.
        List<AnnotatedPluginDocument> toExport = new ArrayList<AnnotatedPluginDocument>(Arrays.asList(annotatedDocuments));
        // An empty selection fails here, before any export session has begun.
        if(toExport.size() == 0) {
            throw new IOException("No documents selected");
        }
        
        ExportSession.beginSession();

        if(file == null) {
            DocumentArchive.exportDocumentsToStream(stream, toExport, progressListener);
        }else{
            DocumentArchive.exportDocuments(file, toExport, progressListener);
        }

        ExportSession.endSession();
    }
}
