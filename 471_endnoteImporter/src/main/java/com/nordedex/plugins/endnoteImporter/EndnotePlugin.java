/*
 * Registers one Endnote 8 importer and one anonymous exporter with the host framework, which
 * obtains them through the two getter methods. The exporter accepts selections of publication
 * documents and hands the file, documents and progress listener to EndnoteExporter.export. The
 * remaining methods supply the plugin's name, description, version and declared API version
 * bounds.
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
     * Built once per plugin instance; each call to getDocumentFileImporters returns this same
     * array.
     */
    DocumentFileImporter[] importers = new DocumentFileImporter[] {new Endnote8Importer()};

    DocumentFileExporter[] exporters = new DocumentFileExporter[] {new DocumentFileExporter() {
        // A minimum of 1 and a maximum of Integer.MAX_VALUE accept any non-empty selection of
        // publication documents.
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

        // The options argument is not used, and any IOException from EndnoteExporter.export
        // reaches the caller unchanged.
        public void export(File file, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
            EndnoteExporter.export(file, documents, progressListener);
        }
    }};

    public String getName() {
        return "Endnote import/export";
    }

    public String getDescription() {
        return "Provides import and export functions for Endnote 8.0 libraries.";
    }

    public String getVersion() {
        return "11.1.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Given as a string, while the maximum is the integer 4.
     */
    public String getMinimumApiVersion() {
        return "4.1115";
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return exporters;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return importers;
    }
}
