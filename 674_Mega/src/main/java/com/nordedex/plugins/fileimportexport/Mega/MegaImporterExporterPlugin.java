/*
 * Adds MEGA file support to the host application by registering one importer and one exporter. The
 * exporter accepts exactly one sequence alignment document. It first asks the document to write
 * MEGA output itself. If the document cannot, it converts the alignment to a jebl alignment and
 * writes it with jebl's MEGAExporter to the same file.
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
        return "5.6.2";
    }

    /**
     * Together with getMinimumApiVersion, this declares the range of host API versions the plugin
     * supports.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.62";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new MegaDocumentImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new DocumentFileExporter() {
                    // With both bounds equal to 1, the selection signature admits only a single
                    // alignment document per export.
                    final static int MIN_DOCUMENTS = 1;
                    final static int MAX_DOCUMENTS = 1;

                    DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[] {
                            new DocumentSelectionSignature(SequenceAlignmentDocument.class, MIN_DOCUMENTS, MAX_DOCUMENTS)
                    };

                    public String getFileTypeDescription() {
                        return "MEGA";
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

                    public void export(File file, PluginDocument[] pluginDocuments, ProgressListener progressListener, Options options) throws IOException {
                        // The selection signature limits the input to one alignment, so only index
                        // 0 is read and cast.
                        SequenceAlignmentDocument document = (SequenceAlignmentDocument)pluginDocuments[0];

                        boolean success = false;
                        // A document that implements ExportableDocument gets the first chance to
                        // export, and its return value says whether it produced MEGA output.
                        if(document instanceof ExportableDocument) {
                            OutputStream stream = new FileOutputStream(file);
                            success = ((ExportableDocument)document).export(ExportableDocument.Format.MEGA, stream);
                            // The stream is closed before any fallback, so the fallback's
                            // FileWriter reopens and truncates the file, replacing any partial
                            // native output.
                            stream.close();
                        }
                        // success is still false when the document is not exportable or its own
                        // export declined the format.
                        if(!success) {
                            // Fall back to the jebl MEGA exporter.
                            Writer writer = new FileWriter(file);
                            MEGAExporter exporter = new MEGAExporter(writer, null);
                            // The document's name is passed along with the converted alignment.
                            exporter.exportAlignment(document.asJeblAlignment(false), pluginDocuments[0].getName());
                            writer.close();
                        }
                    }
                }
        };
    }
}
