/*
 * Registers an Endnote 8 XML importer and an anonymous exporter with the host plugin framework.
 * The exporter accepts a selection of at least one publication document and hands the file, the
 * documents and the progress listener to Endnote8Exporter.export. The name, description and API
 * version values describe the plugin to the host.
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
     * Both arrays are built once per plugin instance, and each getter call returns the same
     * instances.
     */
    DocumentFileImporter[] importers = new DocumentFileImporter[]{new Endnote8Importer()};
    DocumentFileExporter[] exporters = new DocumentFileExporter[]{
        new DocumentFileExporter(){

            // A selection must hold at least one PublicationDocument, and the only upper bound is
            // Integer.MAX_VALUE.
            DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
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

            // The options argument is not passed on; the export depends only on the file, the
            // documents and the listener.
            public void export(File file, PluginDocument[] pluginDocuments, ProgressListener progressListener, Options options) throws IOException {
                Endnote8Exporter.export(file, pluginDocuments, progressListener);
            }
        }
    };


    public String getName() {
        return "Endnote import/export";
    }

    public String getDescription() {
        return "Provides import and export functions for Endnote 8.0 libraries.";
    }

    public String getVersion() {
        return "5.5.4";
    }

    /**
     * Together with getMinimumApiVersion, this declares the range of host API versions the plugin
     * reports.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.54";
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return exporters;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return importers;
    }


}
