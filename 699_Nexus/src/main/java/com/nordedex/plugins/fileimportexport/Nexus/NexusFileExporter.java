/*
 * Writes one selected sequence alignment or tree set to a Nexus file through the jebl
 * NexusExporter. Each instance is fixed to plain or interleaved layout when it is constructed. For
 * long alignments, getOptions may offer an interleave checkbox. Whenever export receives options,
 * it uses that checkbox instead of the fixed layout.
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.evolution.alignments.Alignment;
import jebl.evolution.io.NexusExporter;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

class NexusFileExporter extends DocumentFileExporter
{


    public NexusFileExporter(boolean interleaved) {
        this.interleaved = interleaved;
    }

    /**
     * The constructor assigns this field after the initializer runs, so the false default never
     * outlasts construction.
     */
    private boolean interleaved = false;

    /**
     * Each signature accepts exactly one document of its type, which is why export reads only
     * documents[0].
     */
    DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[] {
            new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1),
            new DocumentSelectionSignature(SameTaxaTreesDocument.class, 1, 1)
    };

    public String getFileTypeDescription()
    {
        return interleaved ? "Nexus (interleaved)" : "Nexus";
    }

    public String getDefaultExtension()
    {
        return ".nex";
    }

    public DocumentSelectionSignature[] getSelectionSignatures()
    {
        return selectionSignatures;
    }

    public void export(File file, final PluginDocument[] documents, ProgressListener progessListener, Options options) throws IOException
    {
        SequenceAlignmentDocument seqDoc = documents[0] instanceof SequenceAlignmentDocument ? (SequenceAlignmentDocument)(PluginDocument)documents[0] : null;
        FileWriter writer = new FileWriter(file);
        // Options, when passed, override the instance layout. When options are null, the
        // constructor flag decides. For example, getOptions returns null for an alignment of 10000
        // bases or fewer.
        NexusExporter exporter = new NexusExporter(writer, true, options != null ? (Boolean)options.getValue("interleave") : interleaved);
        if(seqDoc != null){
            final Alignment alignment = seqDoc.asJeblAlignment(false);
            ArrayList<jebl.evolution.sequences.Sequence> jeblSequences = new ArrayList<jebl.evolution.sequences.Sequence>();
            // Sequences are gathered in the order the alignment yields its taxa, so the exported
            // matrix lists them in that order.
            for(Taxon t : alignment.getTaxa()){
                    jeblSequences.add(alignment.getSequence(t));
            }
            exporter.exportSequences(jeblSequences);
        }
        // This check is separate from the alignment branch. A document of both types would have
        // its sequences written before its trees.
        if(documents[0] instanceof SameTaxaTreesDocument){
            exporter.exportTrees(((SameTaxaTreesDocument)documents[0]).getTrees());
        }
        writer.close();
    }

    // Offers interleaving only for long alignments when not already exporting interleaved.
    @Override
    public Options getOptions(AnnotatedPluginDocument[] documentsToExport) {
        // Only a first document whose class is not an ExportableDocument can get the option panel.
        // All other documents return null.
        if(!ExportableDocument.class.isAssignableFrom(documentsToExport[0].getDocumentClass())){
            SequenceAlignmentDocument seqDoc = SequenceAlignmentDocument.class.isAssignableFrom(documentsToExport[0].getDocumentClass()) ? (SequenceAlignmentDocument)documentsToExport[0].getDocumentOrCrash() : null;
            // The length comes from the first sequence only. Under a non-interleaved exporter, a
            // 10001-base alignment gets the checkbox and a 10000-base one does not.
            if(seqDoc != null && seqDoc.getSequence(0).getSequenceLength() > 10000 && !interleaved){
                Options options = new Options(this.getClass());
                options.addLabel("Some programs prefer to read long sequences in an interleaved format.");
                options.addLabel("If you are having trouble reading nexus files created by Genieous,");
                options.addLabel("try selecting this option.");
                options.addBooleanOption("interleave","Export as interleaved", false);
                return options;
            }
        }
        return null;
    }
}
