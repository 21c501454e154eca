/*
 * Registers PileUp support with the host application: one importer, and one exporter that writes a
 * single imported PileUp sequence back out in PileUp format. The exporter takes its default
 * extension from the importer, so files it writes carry the extension the importer reads.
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
    @Override
    public String getName() {
        return "PileUp importer";
    }
    @Override
    public String getDescription() {
        return "Provides PileUp import";
    }
    @Override
    public String getVersion() {
        return "8.0.5";
    }
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.805";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {

        return new DocumentFileImporter[] { new PileUpDocumentImporter() };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] { new DocumentFileExporter() {
            @Override
            public String getFileTypeDescription() {
                return "PileUp";
            }

            @Override
            public String getDefaultExtension() {
                return PileUpDocumentImporter.getFileExtension();
            }

            @Override
            public String getUniqueId() {
                return "pileUp";
            }

            @Override
            public DocumentSelectionSignature[] getSelectionSignatures() {
                // With a minimum and maximum of 1, the exporter is offered only when exactly one
                // PileUpImportedSequence is selected, which is why export reads documents[0]
                // alone.
                return new DocumentSelectionSignature[] { new DocumentSelectionSignature(PileUpImportedSequence.class, 1, 1) };
            }

            @Override
            public void export(File destination, PluginDocument[] documents, ProgressListener progress, Options options) throws IOException {
                // Opening the stream replaces any existing content at destination.
                FileOutputStream fileOutputStream = new FileOutputStream(destination);
                // The document serialises itself in PileUp format onto the stream and reports
                // success as a boolean.
                boolean result = ((PileUpImportedSequence)documents[0]).export(ExportableDocument.Format.PILEUP, fileOutputStream);

                // Checked only when the JVM runs with assertions enabled; otherwise a false result
                // is ignored and the method returns normally.
                assert result;

                // Closing flushes the written bytes to the file.
                fileOutputStream.close();
            }
        }};
    }
}
