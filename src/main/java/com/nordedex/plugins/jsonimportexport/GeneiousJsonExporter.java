/*
 * Offers one generic JSON export for any selection of documents and hands the work to the specific
 * JSON exporter that GeneiousJsonExporterOptions picks for them. getOptions(documents) shows only
 * that exporter's option group. export takes the settings from one of two sources. If either
 * hidden command-line limit was changed, it copies those values into the delegate's own options;
 * otherwise it uses the child group edited in the dialog.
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
 * {@link com.nordedex.geneious.publicapi.plugin.DocumentFileExporter} for Geneious JSON files.
 *
 */
public class GeneiousJsonExporter extends DocumentFileExporter {

    @Override
    public String getFileTypeDescription() {
        return "JSON";
    }

    @Override
    public String getDefaultExtension() {
        return ".json";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more documents of any type. Whether a JSON format really exists for them
        // is decided later by getExporterFor.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getOptions() {
        return new GeneiousJsonExporterOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] document) {
        // A fresh options object is built on each call, with a child group for each JSON exporter
        // that has options.
        GeneiousJsonExporterOptions options = (GeneiousJsonExporterOptions) getOptions();
        try {
            options.displayOptionsFor(document);
            return options;
        } catch (DocumentOperationException e) {
            // This method declares no checked exception, so a selection with no matching exporter
            // surfaces as a runtime exception.
            throw new RuntimeDocumentOperationException(e);
        }
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options _options) throws IOException {
        try {


            if (_options instanceof GeneiousJsonExporterOptions) {
                GeneiousJsonExporterOptions geneiousJsonExporterOptions = (GeneiousJsonExporterOptions) _options;
                DocumentFileExporter exporterForDocument = GeneiousJsonExporterOptions.getExporterFor(documents);

                // For example, a command line that sets maxAlignmentSizeOption to 500 makes this
                // true. The delegate then gets its own default options with that value copied in
                // by name.
                if (geneiousJsonExporterOptions.hasAnyCliOptionsSet()) { // prioritise options specified by the CLI

                    Options exporterOptions = exporterForDocument.getOptions();
                    geneiousJsonExporterOptions.mapCliOptions(exporterOptions);

                    // If we had no exporter, we would have thrown an exception
                    exporterForDocument.export(file, documents, progressListener, exporterOptions);
                } else { // allow the user to set options in the GUI

                    // Otherwise the delegate receives the same child group shown in the dialog, so
                    // the user's edits there apply.
                    Options exporterOptions = geneiousJsonExporterOptions.getOptionsForExporterForDocument(exporterForDocument);

                    // If we had no exporter, we would have thrown an exception
                    exporterForDocument.export(file, documents, progressListener, exporterOptions);


                }

            }
        } catch (DocumentOperationException e) {
            // The DocumentOperationException is wrapped so that failures fit the IOException that
            // export declares.
            throw new IOException(e);
        }
    }
}
