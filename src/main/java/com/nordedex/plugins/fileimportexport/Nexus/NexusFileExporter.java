/*
 * Writes one selected alignment or same-taxa trees document to a Nexus file through jebl's
 * NexusExporter. getOptions builds the two boolean options shown to the user, and export reads
 * them back by the same keys to choose meta comments and interleaving. An alignment is written as
 * sequences and a same-taxa trees document as trees, both into one writer that is closed at the
 * end.
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import jebl.evolution.io.NexusExporter;
import jebl.evolution.sequences.Sequence;
import jebl.util.ProgressListener;

class NexusFileExporter extends DocumentFileExporter {

    /**
     * Both selection signatures use these bounds, so exactly one document reaches export, which
     * reads only the first element.
     */
    static final int MIN_DOCUMENTS = 1;
    static final int MAX_DOCUMENTS = 1;
    /**
     * Keys shared by getOptions and export; the strings must match on both sides for the chosen
     * values to be read.
     */
    private static final String INTERLEAVE_OPTION = "interleave";
    private static final String SIMPLE_OPTION = "simple";

    public NexusFileExporter() {
    }

    public String getFileTypeDescription() {
        return "Nexus";
    }

    public String getDefaultExtension() {
        return ".nex";
    }

    public String getUniqueId() {
        return "nexus";
    }

    DocumentSelectionSignature[] selectionSignatures =
            new DocumentSelectionSignature[] {
                    new DocumentSelectionSignature(
                            SequenceAlignmentDocument.class, MIN_DOCUMENTS, MAX_DOCUMENTS),
                   new DocumentSelectionSignature(
                            SameTaxaTreesDocument.class, MIN_DOCUMENTS, MAX_DOCUMENTS)
            };

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return selectionSignatures;
    }

    public void export(final File file,
                       final PluginDocument[] documents,
                       @SuppressWarnings("unused") final ProgressListener listener,
                       Options options) throws IOException {

        assert documents.length == 1;

        // Documents that are not alignments leave this null, which skips the sequence block below.
        final SequenceAlignmentDocument document = DocumentType.isAlignment(documents[0]) ? (SequenceAlignmentDocument) documents[0] : null;

        FileWriter writer = new FileWriter(file);
        // without options, meta comments are left out
        boolean writeMetaComments = options == null ? false :((Boolean)options.getValue(SIMPLE_OPTION)==false);
        boolean interleaved = options == null ? false : (Boolean)options.getValue(INTERLEAVE_OPTION);


        NexusExporter exporter = new NexusExporter(writer, writeMetaComments, interleaved);
        if (document != null) {
            // The list converts each alignment row to a jebl sequence as the exporter reads it.
            List<Sequence> extracted = new AlignmentSequenceList(document);
            exporter.exportSequences(extracted );
        }
        // This check is separate from the alignment one, so a document matching both would have
        // its sequences written before its trees.
        if(documents[0] instanceof SameTaxaTreesDocument) {
            exporter.exportTrees(((SameTaxaTreesDocument)documents[0]).getTrees());
        }
        writer.close();
    }

    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments) {
        Options options = new Options((this.getClass()));
        AnnotatedPluginDocument annotatedDocument = annotatedDocuments[0];
        // The long-sequence hint is only considered for documents that are not ExportableDocument.
        if (!ExportableDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass())) {
            SequenceAlignmentDocument document = DocumentType.isAlignment(annotatedDocument) ? (SequenceAlignmentDocument) annotatedDocument.getDocumentOrCrash() : null;
            // Only the first sequence's length is checked, and non-alignments count as 0; for
            // example, a first sequence of 12000 residues adds the three labels, while one of
            // exactly 10000 does not.
            int length = document != null ? document.getSequence(0).getSequenceLength() : 0;
            if(length>10000){
                options.addLabel("Some programs prefer to read long sequences in an interleaved format.");
                options.addLabel("If you are having trouble reading nexus files created by Genieous,");
                options.addLabel("try selecting this option.");
            }
        }
        // Both options default to false, which export turns into non-interleaved output with meta
        // comments included.
        options.addBooleanOption(INTERLEAVE_OPTION, "Export as interleaved", false).setDescription("<html>Interleaved format wraps sequences across multiple lines to reduce the length of lines in the file.<br>Certain programs will require this to be either on or off.</html>");
        options.addBooleanOption(SIMPLE_OPTION, "Export without metacomments", false).setDescription("<html>Turn this on to remove meta data from the file such as coloring and descriptions.<br>Certain programs cannot handle files containing this additional data.</html>");
        return options;
    }
}
