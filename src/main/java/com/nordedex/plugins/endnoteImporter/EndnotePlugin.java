/*
 * Registers one importer and one exporter for Endnote 8.0 XML files with the host plugin
 * framework. The exporter is an anonymous class that accepts selected publication documents and
 * passes them, with the progress listener, to EndnoteWriter.write. Both arrays are built once per
 * plugin instance, and the getters return those same arrays on every call.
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
     * Created when the plugin is constructed; getDocumentFileImporters hands back this same array
     * rather than a copy.
     */
    DocumentFileImporter[] importers = new DocumentFileImporter[]{new Endnote8Importer()};
    DocumentFileExporter[] exporters = new DocumentFileExporter[]{
            new DocumentFileExporter() {
                // The single signature accepts from one to Integer.MAX_VALUE PublicationDocument
                // objects, so the selection needs at least one and has no practical upper limit.
                DocumentSelectionSignature[] signatures = new DocumentSelectionSignature[]{
                        new DocumentSelectionSignature(PublicationDocument.class, 1, Integer.MAX_VALUE)
                };

                @Override
                public String getFileTypeDescription() {
                    return "Endnote 8.0";
                }

                @Override
                public String getDefaultExtension() {
                    // The extension includes its leading dot.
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

                @Override
                public void export(File file, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
                    // The options argument is ignored, and any IOException from the writer
                    // propagates to the caller.
                    EndnoteWriter.write(file, documents, progressListener);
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
        return "2025.2.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202522";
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
