/*
 * Registers a plugin that imports and exports PileUp alignments. It reports its name, description,
 * version and supported API range, and supplies one importer and one exporter. The exporter takes
 * a single PileUpImportedSequence and hands the writing to that document's own export method in
 * PILEUP format.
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
        return "9.1.8";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is a dotted string, while the maximum is a bare major number.
     */
    public String getMinimumApiVersion() {
        return "4.918";
    }


    /**
     * A new importer array is built on each call.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new PileUpDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
                new DocumentFileExporter() {
                    @Override
                    public String getFileTypeDescription() {
                        return "GCG PileUp alignment";
                    }

                    @Override
                    public String getDefaultExtension() {
                        // Reads the importer's static extension, so exported files use the same
                        // extension the importer expects.
                        return PileUpDocumentImporter.getExtension();
                    }

                    @Override
                    public String getUniqueId() {
                        return "pileUp";
                    }

                    @Override
                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        // The two 1s limit the selection to exactly one document of this type,
                        // which is why export reads only documents[0] and casts it.
                        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(PileUpImportedSequence.class, 1, 1)};
                    }

                    @Override
                    public void export(File file, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
                        OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
                        boolean exported = ((PileUpImportedSequence)(documents[0])).export(ExportableDocument.Format.PILEUP, os);
                        // This check runs only when assertions are enabled; otherwise a false
                        // result passes silently.
                        assert exported;
                        // Closing flushes the buffered stream; without it, the last buffered bytes
                        // would not reach the file.
                        os.close();
                    }
                }
        };
    }
}
