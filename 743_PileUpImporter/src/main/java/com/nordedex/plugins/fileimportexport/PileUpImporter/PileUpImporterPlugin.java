/*
 * Registers PileUp support with the host application's plugin framework: one importer, plus an
 * inline exporter that writes a single imported PileUp sequence back to a ".msf" file. The
 * importer and the exporter share no state, and each call to the getters builds fresh instances.
 */
package com.nordedex.plugins.fileimportexport.PileUpImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.ExportableDocument.Format;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.importers.PileUpDocumentImporter;
import com.nordedex.importers.PileUpImportedSequence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jebl.util.ProgressListener;

public class PileUpImporterPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "PileUp importer";
    }

    @Override
    public String getDescription() {
        return "Provides PileUp import";
    }

    public String getVersion() {
        return "3.0.6";
    }

    @Override
    public int getMaximumApiVersion() {
        return 3;
    }

    @Override
    public String getMinimumApiVersion() {
        return "3.2";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer instance is created on every call rather than cached.
        return new DocumentFileImporter[]{
                new PileUpDocumentImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
                new DocumentFileExporter() {
                    public String getFileTypeDescription() {
                        return "PileUp";
                    }

                    public String getDefaultExtension() {
                        return ".msf";
                    }

                    // The class bound and the two 1s restrict the exporter to a selection of
                    // exactly one PileUpImportedSequence document.
                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        return new DocumentSelectionSignature[]{
                                new DocumentSelectionSignature(PileUpImportedSequence.class, 1, 1)
                        };
                    }

                    // Only document[0] is written; the cast relies on the selection signature
                    // having already admitted exactly one PileUpImportedSequence.
                    public void export(File file, PluginDocument[] document, ProgressListener progressListener, Options options) throws IOException {
                        FileOutputStream outputStream = new FileOutputStream(file);
                        // The document serialises itself in PILEUP format straight into the file
                        // stream and reports success as a boolean.
                        boolean result = ((PileUpImportedSequence) document[0]).export(Format.PILEUP, outputStream);
                        // The boolean is checked only when Java assertions are enabled, so by
                        // default a false result passes silently.
                        assert result;
                        outputStream.close();
                    }
                }
        };
    }
}
