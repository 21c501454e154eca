/*
 * Registers a plugin that supplies one MEGA importer and one MEGA exporter. The exporter takes a
 * single selected alignment and first asks the document to write itself in MEGA format through a
 * buffered file stream. If the document is not exportable, or reports that it did not handle the
 * format, the same file is rewritten through JEBL's MEGAExporter from the document's JEBL
 * alignment.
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
        return "2020.0.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202005";
    }

    /**
     * Each call builds a fresh importer instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new MegaDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new DocumentFileExporter() {
                    static final int minCount = 1;
                    static final int maxCount = 1;
                    // Allows exactly one SequenceAlignmentDocument, so export can read
                    // documents[0] as the only element and cast it without checking.
                    DocumentSelectionSignature[] signatures = new DocumentSelectionSignature[] {
                            new DocumentSelectionSignature(SequenceAlignmentDocument.class, minCount, maxCount)
                    };

                    public String getFileTypeDescription() {
                        return "MEGA alignment";
                    }

                    // The extension is returned with its leading dot.
                    public String getDefaultExtension() {
                        return ".meg";
                    }

                    public String getUniqueId() {
                        return "mega";
                    }

                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        return signatures;
                    }

                    public void export(File megaFile, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
                        SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) documents[0];
                        boolean handled = false;
                        if (alignmentDocument instanceof ExportableDocument) {
                            OutputStream output = new BufferedOutputStream(new FileOutputStream(megaFile));
                            // The boolean result decides the path: true ends the export here,
                            // while false leaves the file for the fallback below to overwrite; the
                            // stream is closed on both branches.
                            handled = ((ExportableDocument) alignmentDocument).export(ExportableDocument.Format.MEGA, output);
                            if (handled)
                                output.close();
                            else
                                output.close();
                        }
                        // fall back to the JEBL exporter when the document could not export itself
                        if (!handled) {
                            // FileWriter opens the file anew and truncates it, discarding whatever
                            // the first attempt may have written.
                            Writer out = new FileWriter(megaFile);
                            MEGAExporter exporter = new MEGAExporter(out, null);
                            try {
                                // The document's own name is passed with the alignment to the JEBL
                                // exporter.
                                exporter.exportAlignment(alignmentDocument.asJeblAlignment(false), documents[0].getName());
                            } catch (OutOfMemoryError err) {
                                // Wrapping OutOfMemoryError lets a too-large alignment reach
                                // callers as the IOException this method declares.
                                throw new IOException(err);
                            }
                            // Closing flushes the writer, so the file is only complete once this
                            // line runs.
                            out.close();
                        }
                    }
                }
        };


    }
}
