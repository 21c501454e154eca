/*
 * Exports selected documents to the program's own save file, optionally compressed. The compressed
 * field is an index into FileUtils.geneiousSupportedCompressions, or negative for an uncompressed
 * file, and it drives the description, extension and unique id as well as the flag passed to
 * LocalDatabaseExporterImporter.exportDatabaseDocuments.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class GeneiousFileExporter extends DocumentFileExporter {
    /**
     * Index of the compression suffix; the no-argument constructor uses -1 for no compression.
     */
    int compressed;

    public GeneiousFileExporter(int compressed) {
        this.compressed = compressed;
    }

    public GeneiousFileExporter() {
        this(-1);
    }

    @Override
    public boolean mayDiscardInformation() {
        return false;
    }

    @Override
    public String getFileTypeDescription() {
        if(compressed >= 0) {
            return "Geneious compressed";
        }
        return "Geneious ";
    }

    @Override
    public String getDefaultExtension() {
        // For example, index 0 appends element 0 of the supported-compression array to the base
        // extension; -1 gives the base extension alone.
        return compressed >= 0 ? ".geneious"+ FileUtils.geneiousSupportedCompressions[compressed] : ".geneious";
    }

    @Override
    public String getUniqueId() {
        // Each compression index gets its own id, with Compressed and the index appended, so index
        // 2 ends in Compressed2 and the uncompressed and compressed exporters stay distinct.
        return "geneious" + (compressed >= 0 ? "Compressed" + compressed : "");
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        DocumentSelectionSignature sig = new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE);
        return new DocumentSelectionSignature[] { sig };
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] exportDocuments, ProgressListener progressListener, Options options) throws IOException {
        // Must run off the Swing event dispatch thread.
        Utils.assertIsNotDispatchThread();
        DocumentList annotatedDocumentsList = new MemoryDocumentList();
        for(AnnotatedPluginDocument annotatedDocument : exportDocuments) {
            // Every document must actually be an AnnotatedDocument, or the cast throws
            // ClassCastException.
            annotatedDocumentsList.addDocument((AnnotatedDocument) annotatedDocument);
        }
        // An empty selection fails before the busy state is set.
        if(annotatedDocumentsList.size() == 0) {
            throw new IOException("No documents selected");
        }
        GuiUtils.setBusy();
        LocalDatabaseExporterImporter.exportDatabaseDocuments(file, annotatedDocumentsList, compressed >= 0);
        GuiUtils.clearBusy();
    }
}
