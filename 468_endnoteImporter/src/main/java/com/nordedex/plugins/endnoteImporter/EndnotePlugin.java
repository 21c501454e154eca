/*
 * Registers one importer and one exporter for publication documents in an Endnote 8.0 XML format
 * with the host plugin framework. The exporter is an anonymous class that accepts a selection of
 * publication documents and passes the target file, the documents and the progress listener to
 * EndnoteExporter.export. Both arrays are built once per plugin instance, and the same arrays are
 * returned on every call.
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
     * The getter returns this array itself rather than a copy.
     */
    DocumentFileImporter importers[] = new DocumentFileImporter[] { new Endnote8Importer() };

    DocumentFileExporter exporters[] = new DocumentFileExporter[] { new DocumentFileExporter() {

        // A selection qualifies only if it holds at least one PublicationDocument, with no
        // practical upper limit.
        DocumentSelectionSignature[] selectionSignatures =
          new DocumentSelectionSignature[] { new DocumentSelectionSignature(PublicationDocument.class, 1, Integer.MAX_VALUE) };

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

        // The options argument is not passed on, and any IOException from EndnoteExporter
        // propagates to the caller uncaught.
        public void export(File file, PluginDocument[] pluginDocuments, ProgressListener progressListener, Options options) throws IOException {
            EndnoteExporter.export(file, pluginDocuments, progressListener);

        }
    }};


    public String getName() {
        return "Endnote import/export";
    }

    public String getDescription() {
        return "Provides import and export functions for Endnote 8.0 libraries.";
    }

    public String getVersion() {
        return "2026.1.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202614";
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return exporters;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return importers;
    }

}
