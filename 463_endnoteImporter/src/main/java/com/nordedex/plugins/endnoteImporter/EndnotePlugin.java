/*
 * Registers the Endnote format with the host application. It supplies one importer that reads
 * Endnote XML into documents and one anonymous exporter that writes selected publication documents
 * back out through EndnoteWriter. Both are built once per plugin instance, and the same arrays are
 * returned on each request.
 */
package com.nordedex.plugins.endnoteImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.types.PublicationDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class EndnotePlugin extends NordedexGeneiousPlugin {

    /**
     * Endnote8Importer is package-private, so it is reached only through this array.
     */
    DocumentFileImporter[] importers = new DocumentFileImporter[] { new Endnote8Importer() };

    DocumentFileExporter[] exporters = new DocumentFileExporter[] { new DocumentFileExporter() {

        // Export is offered only when the selection holds at least one publication document, with
        // no practical upper bound.
        DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(PublicationDocument.class, 1, Integer.MAX_VALUE)
        };

        public String getFileTypeDescription() {
            return "Endnote 8.0";
        }

        public String getDefaultExtension() {
            return ".xml";
        }

        public String getUniqueId() {
            return "endnote";
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
            return selectionSignatures;
        }

        public void export(File file, PluginDocument[] documents, ProgressListener progressListener,
                           Options fileExportOptions) throws IOException {    
            // Writing and progress reporting are handed wholly to EndnoteWriter; the export
            // options are not consulted.
            EndnoteWriter.write(file, documents, progressListener);
        }
    }};


    public String getName() {
        return "Endnote import/export";
    }

    public String getDescription() {
        return "Provides import and export functions for Endnote 8.0 libraries.";
    }

    public String getVersion() {
        return "2025.1.3";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202513";
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return exporters;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return importers;
    }
}
