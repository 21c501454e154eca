/*
 * Registers the Endnote support with the host: one importer for Endnote XML and one exporter that
 * writes selected publication documents to an Endnote XML file. The host fetches these through
 * getDocumentFileImporters and getDocumentFileExporters. Both arrays are built once per plugin
 * instance, and the same arrays are handed back on every call. The export work is delegated to
 * Endnote8Exporter, while parsing lives in Endnote8Importer.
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

    public String getName() {
        return "Endnote import/export";
    }

    public String getDescription() {
        return "Provides import and export functions for Endnote 8.0 libraries.";
    }

    public String getVersion() {
        return "4.7.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.8";
    }

    DocumentFileImporter[] importers = new DocumentFileImporter[] { new Endnote8Importer()};

    /**
     * Anonymous exporter. It uses the same unique id, "endnote", as the importer and writes files
     * with the .xml extension.
     */
    DocumentFileExporter[] exporters = new DocumentFileExporter[] { new DocumentFileExporter() {
        // Export is offered only when one or more PublicationDocument objects are selected.
        // Integer.MAX_VALUE leaves the count with no practical upper bound.
        DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{new DocumentSelectionSignature(PublicationDocument.class, 1, Integer.MAX_VALUE)};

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

        // The options argument is not passed on; only the target file, the documents and the
        // progress listener reach Endnote8Exporter.
        public void export(File saveFile, PluginDocument[] source, ProgressListener progress, Options options) throws IOException {
            Endnote8Exporter.exportDocuments(saveFile, source, progress);
        }
    }
    };

    public DocumentFileExporter[] getDocumentFileExporters() {
        return exporters;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return importers;
    }
}
