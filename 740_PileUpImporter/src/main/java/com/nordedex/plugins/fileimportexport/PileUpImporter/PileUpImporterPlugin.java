/*
 * Registers PileUp support with the host: one importer wrapper and one anonymous exporter. The
 * exporter runs on a selection of exactly one PileUpImportedSequence. It opens the target file
 * through a buffered stream, asks that document to write itself in the PILEUP format, then closes
 * the stream. Its extension comes from the importer and its id equals the importer's, so both
 * sides describe the same file type.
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

public class PileUpImporterPlugin extends NordedexGeneiousPlugin{

    public String getName() {
        return "PileUp importer";
    }

    public String getDescription() {
        return "Provides PileUp import";
    }

    public String getVersion() {
        return "2026.0.1";
    }

    /**
     * Together with getMinimumApiVersion, this bounds the host API versions the plugin declares
     * support for; the maximum is given as a major number only.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new wrapper is built on each call, so each holds its own delegate.
        return new DocumentFileImporter[]{new PileUpDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
                new DocumentFileExporter() {
                    public String getFileTypeDescription() {
                        return "GCG PileUp alignment";
                    }

                    public String getDefaultExtension() {
                        return PileUpDocumentImporter.getDefaultExtension();
                    }

                    public String getUniqueId() {
                        return "pileUp";
                    }

                    // Signature (type, 1, 1) allows exactly one selected PileUpImportedSequence,
                    // which is why export reads only documents[0] and can cast it.
                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        return new DocumentSelectionSignature[]{
                            new DocumentSelectionSignature(PileUpImportedSequence.class, 1, 1)
                        };
                    }

                    public void export(File file, PluginDocument[] documents, ProgressListener progress, Options options) throws IOException {
                        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                        // The returned flag is checked only by the assert, which runs only when
                        // the JVM has assertions enabled.
                        boolean exported = ((PileUpImportedSequence)documents[0]).export(ExportableDocument.Format.PILEUP, out);
                        assert exported;
                        // Closing flushes the buffer; without it the last buffered bytes may never
                        // reach the file.
                        out.close();
                    }
                }
        };
    }
}
