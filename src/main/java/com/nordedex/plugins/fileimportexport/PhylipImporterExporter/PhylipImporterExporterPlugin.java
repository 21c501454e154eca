/*
 * Registers the PHYLIP importer and a PHYLIP exporter with the host application. The exporter
 * accepts exactly one alignment document and first asks that document to write itself in PHYLIP
 * format. Only if the document cannot do this, or reports failure, is the file written with the
 * jebl PHYLIP writer, which adds trees when the document is also a phylogeny.
 */
package com.nordedex.plugins.fileimportexport.PhylipImporterExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.types.PhylogenyDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;

import jebl.evolution.io.PHYLIPExporter;
import jebl.util.ProgressListener;

public class PhylipImporterExporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "PHYLIP importer/exporter";
    }

    public String getDescription() {
        return "Provides Phylip import/export";
    }

    public String getVersion() {
        return "3.0.6";
    }

     public int getMaximumApiVersion() {
        // The upper bound is given as a whole major number, while the lower bound below is a
        // dotted version string.
        return 3;
    }

    /**
     * @return The lowest compatable API version that the plugin is compatiable with (inclusive).
     * See BiomatersGeneiousPlugin#getMinimumApiVersion().
     */
    @Override
    public String getMinimumApiVersion() {
        return "3.2";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer instance is built on each call.
        return new DocumentFileImporter[] {new PhylipDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new DocumentFileExporter() {
                    public final int minimumDocuments = 1;
                    public final int maximumDocuments = 1;
                    // A minimum and maximum of 1 mean the exporter is offered only when exactly
                    // one alignment document is selected, which is why export can read
                    // documents[0] directly.
                    public DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[] {
                            new DocumentSelectionSignature(SequenceAlignmentDocument.class, minimumDocuments, maximumDocuments),

                    };


                    public String getFileTypeDescription() {
                        return "Phylip";
                    }

                    public String getDefaultExtension() {
                        return ".phy";
                    }

                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        return selectionSignatures;
                    }

                    public void export(File file, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
                        SequenceAlignmentDocument document = (SequenceAlignmentDocument) documents[0];

                        boolean success = false;

                        // Documents that can write themselves get the first try; for all other
                        // documents success stays false, which sends them to the fallback.
                        if (document instanceof ExportableDocument) {
                            OutputStream out = new FileOutputStream(file);
                            success = ((ExportableDocument) document).export(ExportableDocument.Format.PHYLIP, out);
                            if (success) {
                                out.close();
                            }
                        }
                        // The fallback opens a new FileWriter on the same file, which empties it
                        // first, so output left by an unsuccessful first attempt is overwritten.
                        if(!success)
                        {
                            FileWriter fw = new FileWriter(file);
                            PHYLIPExporter exporter = new PHYLIPExporter(fw);
                            // Converts the alignment into the jebl form that PHYLIPExporter
                            // writes.
                            exporter.exportAlignment(document.asJeblAlignment(false));

                            // Alignments that are also phylogeny documents have their trees
                            // written after the alignment, through the same writer, before it is
                            // closed.
                            if(document instanceof PhylogenyDocument)
                                exporter.exportTrees(((PhylogenyDocument)document).getTrees());

                            fw.close();
                        }
                    }
                }
        };
    }
}
