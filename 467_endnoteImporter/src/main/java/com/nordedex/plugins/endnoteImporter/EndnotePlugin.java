/*
 * Registers one Endnote 8.0 importer and one exporter with the host plugin framework, which reads
 * them through the two getter methods at the end. The exporter is an anonymous class whose export
 * call hands the file, documents and progress listener to Endnote8Exporter.export. Both lists are
 * built once per plugin instance and handed back as the same arrays on every call.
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
     * Holds exactly one importer; getDocumentFileImporters hands out this array itself, so changes
     * to its elements affect the plugin's registered importers.
     */
    DocumentFileImporter[] importers = new DocumentFileImporter[]{
            new Endnote8Importer(),
    };
    DocumentFileExporter[] exporters = new DocumentFileExporter[]{
            new DocumentFileExporter() {
                // Accepts a selection of at least one PublicationDocument, with Integer.MAX_VALUE
                // as the upper bound.
                DocumentSelectionSignature[] signatures = new DocumentSelectionSignature[]{
                        new DocumentSelectionSignature(PublicationDocument.class, 1, Integer.MAX_VALUE)
                };

                @Override
                public String getFileTypeDescription() {
                    return "Endnote 8.0";
                }

                @Override
                public String getDefaultExtension() {
                    return ".xml";
                }

                @Override
                public String getUniqueId() {
                    return "endnote";
                }

                @Override
                public DocumentSelectionSignature[] getSelectionSignatures() {
                    return signatures;
                }

                // The options argument is not passed to Endnote8Exporter.
                @Override
                public void export(File file, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
                    Endnote8Exporter.export(file, documents, progressListener);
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
        return "2026.1.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202615";
    }

    /**
     * Returns the field itself, not a copy.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return exporters;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return importers;
    }
}
