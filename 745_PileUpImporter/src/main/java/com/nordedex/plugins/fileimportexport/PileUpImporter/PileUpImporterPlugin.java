/*
 * Registers a plugin that supplies one PileUp file importer and one exporter for the GCG PileUp
 * alignment format. The exporter accepts a single PileUpImportedSequence document and has that
 * document write itself in PILEUP format to a buffered stream over the chosen file.
 */
package com.nordedex.plugins.fileimportexport.PileUpImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.importers.PileUpImportedSequence;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jebl.util.ProgressListener;

public class PileUpImporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "PileUp importer";
    }

    public String getDescription() {
        return "Provides PileUp import";
    }

    public String getVersion() {
        return "9.1.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.912";
    }

    /**
     * A new importer instance is built on each call.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new PileUpDocumentImporter()};
    }

    public DocumentFileExporter [] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new DocumentFileExporter() {
            public String getFileTypeDescription() {return "GCG PileUp alignment";
            }
            public String getDefaultExtension() {
                // The extension is taken from the importer class, so import and export share it.
                return PileUpDocumentImporter.a();
            }
            public String getUniqueId() {
                return "pileUp";
            }
            // The bounds of 1 and 1 limit the selection to exactly one document of this type.
            public DocumentSelectionSignature[] getSelectionSignatures() {
                return new DocumentSelectionSignature[] {
                        new DocumentSelectionSignature(PileUpImportedSequence.class, 1, 1)
                };
            }
            public void export(File file, PluginDocument[] pluginDocuments, ProgressListener progressListener, Options options) throws IOException {
                OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                // The cast and the [0] index rely on the selection signature above admitting only
                // one PileUpImportedSequence.
                boolean exported = ((PileUpImportedSequence)pluginDocuments[0]).export(ExportableDocument.Format.PILEUP, out);
                // This check runs only when assertions are enabled; otherwise a false result is
                // ignored and the file is still closed.
                assert exported;
                out.close();
            }
        }};
    }
}
