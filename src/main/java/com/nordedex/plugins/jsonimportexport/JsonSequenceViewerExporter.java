/*
 * Exports one document by delegating to another exporter. getOptions for the selected documents
 * builds JsonSequenceViewerExporterOptions and calls displayOptionsFor on the document. export
 * then gets the delegate's options from those options and the delegate itself from
 * JsonSequenceViewerExporterOptions.getExporterFor. It passes the document to that delegate as a
 * one-element array, so the output format is whatever the delegate writes.
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * Exports the data underlying a Sequence Viewer document
 */
public class JsonSequenceViewerExporter extends DocumentFileExporter {

    public String getFileTypeDescription() {
        return "JSON (Sequence Viewer)";
    }

    public String getDefaultExtension() {
        return ".json";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Any number of PluginDocuments may be selected, so the one-document limit is checked in
        // getOptions and in export.
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions() {
        return new JsonSequenceViewerExporterOptions();
    }

    public Options getOptions(AnnotatedPluginDocument[] documentsToExport) {
        if(documentsToExport.length > 1) {
            // This method cannot throw a checked exception, so the DocumentOperationException is
            // wrapped in a runtime one.
            throw new RuntimeDocumentOperationException(new DocumentOperationException("This exporter can only export one document at a time, " + documentsToExport.length + " provided."));
        }

        // The cast holds because getOptions always builds JsonSequenceViewerExporterOptions.
        JsonSequenceViewerExporterOptions options = (JsonSequenceViewerExporterOptions) getOptions();
        try {
            options.displayOptionsFor(documentsToExport[0]);
            return options;
        } catch (DocumentOperationException e) {
            throw new RuntimeDocumentOperationException(e);
        }
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        if(documents.length > 1) {
            throw new IOException(new DocumentOperationException("This exporter can only export one document at a time, " + documents.length + " provided."));
        }

        AnnotatedPluginDocument document = documents[0];
        JsonSequenceViewerExporterOptions viewerOptions = (JsonSequenceViewerExporterOptions) options;

        Options exporterForDocumentOptions;
        DocumentFileExporter exporterForDocument;

        try {
            // Both lookups can throw DocumentOperationException, which is rewrapped as IOException
            // to fit export's signature.
            exporterForDocumentOptions = viewerOptions.getOptionsForExporterForDocument(document);
            exporterForDocument = JsonSequenceViewerExporterOptions.getExporterFor(document);
        } catch (DocumentOperationException e) {
            throw new IOException(e);
        }

        // The delegate takes an array, so the single document is wrapped in one.
        AnnotatedPluginDocument[] documentInArray = new AnnotatedPluginDocument[]{
                document
        };
        
        exporterForDocument.export(file, documentInArray, progressListener, exporterForDocumentOptions);
    }
}
