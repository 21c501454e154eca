/*
 * Registers a MEGA importer and a MEGA exporter with the host plugin framework and states the API
 * range it supports. The exporter, an anonymous DocumentFileExporter, accepts exactly one sequence
 * alignment. It first asks the document to write itself in MEGA format when the document is
 * exportable. Only when that path is unavailable or returns false does it write the file again
 * through jebl's MEGAExporter, passing the document's name.
 */
package com.nordedex.plugins.fileimportexport.Mega;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import jebl.evolution.io.MEGAExporter;
import jebl.util.ProgressListener;

public class MegaImporterExporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "MEGA importer/exporter";
    }

    public String getDescription() {
        return "Provides MEGA import/export";
    }

    public String getVersion() {
        return "2020.0.4";
    }

    /**
     * The upper bound is given as an int major version, while the lower bound below is a string
     * that also names a minor release.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new MegaDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new DocumentFileExporter() {

            // With minimum and maximum both 1, the selection signature admits exactly one
            // alignment, which is why export reads index 0 without a length check.
            static final int MIN_DOCUMENTS = 1;
            static final int MAX_DOCUMENTS = 1;
            DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
                    new DocumentSelectionSignature(SequenceAlignmentDocument.class, MIN_DOCUMENTS, MAX_DOCUMENTS)
            };

            public String getFileTypeDescription() {
                return "MEGA alignment";
            }

            public String getDefaultExtension() {
                return ".meg";
            }

            public String getUniqueId() {
                return "mega";
            }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                return selectionSignatures;
            }

            public void export(File file, PluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws IOException {
                // The cast relies on the selection signature having already restricted input to a
                // SequenceAlignmentDocument.
                SequenceAlignmentDocument doc = (SequenceAlignmentDocument)annotatedDocuments[0];

                boolean success = false;
                if(doc instanceof ExportableDocument) {
                    OutputStream fout = new BufferedOutputStream(new FileOutputStream(file));
                    // The document's own exporter reports through its return value whether it
                    // wrote MEGA output, and that value decides whether the fallback runs.
                    success = ((ExportableDocument)doc).export(ExportableDocument.Format.MEGA, fout);
                    if(success) {
                        fout.close();
                    }
                }
                if(!success) {
                    // FileWriter truncates the file, so anything the first path wrote before
                    // returning false is replaced.
                    final Writer writer = new FileWriter(file);
                    MEGAExporter export = new MEGAExporter(writer, null);
                    try {
                        export.exportAlignment(doc.asJeblAlignment(false), annotatedDocuments[0].getName());
                    } catch (OutOfMemoryError e) {
                        throw new IOException(e);
                    }
                    writer.close();
                }
            }
        }};
    }
}
