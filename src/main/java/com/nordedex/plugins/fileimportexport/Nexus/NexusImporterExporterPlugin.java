/*
 * Adds Nexus file support to the host application: importing goes to NexusDocumentImporter, and
 * one exporter defined here accepts a single alignment or tree-set document. On export, an
 * alignment that can write itself as Nexus does so first. Otherwise, and for tree documents, the
 * content is written with JEBL's NexusExporter. The exporter array is built once per plugin
 * instance and returned by every call to getDocumentFileExporters.
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.NexusDocumentImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jebl.evolution.alignments.Alignment;
import jebl.evolution.io.NexusExporter;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

public class NexusImporterExporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Nexus importer/exporter";
    }

    public String getDescription() {
        return "Provides Nexus importing/exporting facilities";
    }

    public String getVersion() {
        return "3.0.6";
    }

    public int getMaximumApiVersion() {
        return 3;
    }

    @Override
    public String getMinimumApiVersion() {
        return "3.2";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new NexusDocumentImporter()
        };
    }

    /**
     * Created with the plugin rather than per call, so repeated lookups get the same exporter
     * object.
     */
    private DocumentFileExporter[] exporters = new DocumentFileExporter[] {
            new DocumentFileExporter() {
                public final int minCount = 1;
                public final int maxCount = 1;
                // Both signatures declare exactly one document (min and max are both 1), which is
                // why export reads only index 0 of the selection.
                public DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[] {
                        new DocumentSelectionSignature(SequenceAlignmentDocument.class, minCount, maxCount),
                        new DocumentSelectionSignature(SameTaxaTreesDocument.class, minCount, maxCount)
                };

                public String getFileTypeDescription() {
                    return "Nexus";
                }

                public String getDefaultExtension() {
                    return ".nex";
                }

                @Override
                public DocumentSelectionSignature[] getSelectionSignatures() {
                    return selectionSignatures;
                }

                public void export(File file, PluginDocument[] plugindocument, ProgressListener progressListener, Options options) throws IOException {
                    // A tree document yields null here, which skips both the self-export attempt
                    // and the sequence section below.
                    SequenceAlignmentDocument sequenceAlignmentDocument = plugindocument[0] instanceof SequenceAlignmentDocument ? (SequenceAlignmentDocument)plugindocument[0] : null;
                    boolean exportHandled = false;
                    // instanceof is false for null, so only an alignment that also implements
                    // ExportableDocument is offered the chance to write itself. Its boolean result
                    // alone decides whether the JEBL path runs.
                    if(sequenceAlignmentDocument instanceof ExportableDocument) {
                        OutputStream out = new FileOutputStream(file);
                        exportHandled = ((ExportableDocument)sequenceAlignmentDocument).export(ExportableDocument.Format.NEXUS, out);
                        out.close();
                    }

                    // The document could not write itself, so write the alignment and/or trees with JEBL
                    if(!exportHandled) {
                        // Opening a FileWriter truncates the file, so anything a refused
                        // self-export left behind is replaced.
                        FileWriter fileWriter = new FileWriter(file);
                        NexusExporter exporter = new NexusExporter(fileWriter);
                        
                        if(sequenceAlignmentDocument != null) {
                            // Sequences are gathered in the order getTaxa returns the taxa, and
                            // that order is the order they appear in the file.
                            Alignment alignment = sequenceAlignmentDocument.asJeblAlignment(false);
                            List<Sequence> sequences = new ArrayList<Sequence>();
                            for(Taxon taxon : alignment.getTaxa()) {
                                sequences.add(alignment.getSequence(taxon));
                            }
                            exporter.exportSequences(sequences);
                        }

                        // This check is independent of the alignment branch. A document that is
                        // both an alignment and a tree set gets its trees written after its
                        // sequences in the same file.
                        if(plugindocument[0] instanceof SameTaxaTreesDocument) {
                            exporter.exportTrees(((SameTaxaTreesDocument)plugindocument[0]).getTrees());
                        }

                        // Closing flushes the buffered Nexus text. Without it the file could be
                        // left empty or cut short.
                        fileWriter.close();
                    }
                }
            }
    };

    public DocumentFileExporter[] getDocumentFileExporters() {
        return exporters;
    }
}
