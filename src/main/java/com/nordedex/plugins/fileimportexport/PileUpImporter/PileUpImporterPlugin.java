/*
 * Registers PileUp support with the host: one importer and one exporter built as an anonymous
 * class. The exporter takes a selection of exactly one PileUpImportedSequence and asks that
 * document to write itself in PILEUP format to a new file stream. Its default extension comes from
 * PileUpDocumentImporter, so imported and exported files share ".msf", and both sides use the id
 * "pileUp".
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jebl.util.ProgressListener;

public class PileUpImporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "PileUp importer";
    }

    public String getDescription() {
        return "Provides PileUp import";
    }

    public String getVersion() {
        return "4.7.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.8";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new PileUpDocumentImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
            new DocumentFileExporter() {
                public String getFileTypeDescription() {
                    return "PileUp";
                }

                public String getDefaultExtension() {
                    return PileUpDocumentImporter.getDefaultExtension();
                }

                public String getUniqueId() {
                    return "pileUp";
                }

                public DocumentSelectionSignature[] getSelectionSignatures() {
                    // A minimum and maximum of one PileUpImportedSequence means export receives a
                    // single document, which is why only documents[0] is used below.
                    return new DocumentSelectionSignature[] {new DocumentSelectionSignature(PileUpImportedSequence.class, 1, 1)};
                }

                public void export(File file, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
                    // Opening the stream creates the file, or truncates an existing one, before
                    // anything is written.
                    FileOutputStream output = new FileOutputStream(file);
                    boolean success = ((PileUpImportedSequence)documents[0]).export(ExportableDocument.Format.PILEUP, output);
                    // The boolean result is checked only when the JVM runs with assertions
                    // enabled; otherwise it is ignored.
                    assert(success);
                    output.close();
                }
            }
        };
    }
}
