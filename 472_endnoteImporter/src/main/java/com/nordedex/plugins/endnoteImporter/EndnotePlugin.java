/*
 * Registers one importer and one exporter for Endnote 8.0 libraries with the host plugin
 * framework. The exporter is an anonymous class that accepts selections of publication documents
 * and hands the actual writing to Endnote8Exporter.write. Both arrays are built once per plugin
 * instance, and the getters return those same arrays on every call.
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
     * Created when the plugin is constructed, so each call to getDocumentFileImporters shares this
     * single Endnote8Importer instance.
     */
    DocumentFileImporter[] importers = new DocumentFileImporter[]{ new Endnote8Importer() };
    DocumentFileExporter[] exporters = new DocumentFileExporter[]{
            new DocumentFileExporter() {
                // Lets export be offered only when the selection is PublicationDocument instances,
                // from one up to Integer.MAX_VALUE, which in practice means any non-empty number.
                DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[] {
                    new DocumentSelectionSignature(PublicationDocument.class,1, Integer.MAX_VALUE)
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

                @Override
                public DocumentSelectionSignature[] getSelectionSignatures() {
                    return selectionSignatures;
                }

                public void export(File file, PluginDocument[] pluginDocuments, ProgressListener progressListener, Options options) throws IOException {
                    // The options argument is not passed on. Any IOException from the static
                    // writer goes straight to the caller.
                    Endnote8Exporter.write(file, pluginDocuments, progressListener);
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
        return "2027.0.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202701";
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return exporters;
    }

    /**
     * Returns the field itself, so a caller changing an element changes what later calls see.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return importers;
    }
}
