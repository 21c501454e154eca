/*
 * Registers a plugin with the host application that supplies one importer and one exporter for GCG
 * PileUp alignment files. The importer is a PileUpDocumentImporter. The exporter writes a selected
 * PileUpImportedSequence document to a file, delegating the formatting to that document's own
 * PileUp export.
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
        return "2027.0.0";
    }

    /**
     * Together with getMinimumApiVersion, this bounds the range of host API versions the plugin
     * declares support for.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202700";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new PileUpDocumentImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
                new DocumentFileExporter() {
                    public String getFileTypeDescription() {
                        return "GCG PileUp alignment";
                    }

                    public String getDefaultExtension() {
                        // Reuses the importer's extension so that exported files carry the same
                        // extension the importer reports.
                        return PileUpDocumentImporter.getFileExtension();
                    }

                    public String getUniqueId() {
                        return "pileUp";
                    }

                    // Limits this exporter to selections of PileUpImportedSequence documents,
                    // which is what lets export cast documents[0] to that type.
                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        return new DocumentSelectionSignature[]{
                            new DocumentSelectionSignature(PileUpImportedSequence.class, 1, 1)
                        };
                    }

                    public void export(File file, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
                        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
                        // The document writes itself in PILEUP format. The returned flag is
                        // checked only by the assert below, which runs only when the JVM has
                        // assertions enabled.
                        boolean worked = ((PileUpImportedSequence) documents[0]).export(ExportableDocument.Format.PILEUP, outputStream);
                        assert worked;
                        // Closing the BufferedOutputStream flushes any buffered bytes to the file,
                        // so nothing written above reaches disk before this call.
                        outputStream.close();
                    }
                }
        };
    }

}
