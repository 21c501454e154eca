/*
 * Writes one selected alignment or same-taxa tree document to a Nexus file through jebl's
 * NexusExporter. export turns the three boolean options into flags and hands a FileWriter to
 * exportDocuments. exportDocuments configures the exporter, streams alignment rows through
 * SequenceList, writes trees if the document holds them, and always closes the writer. Sequence
 * conversion errors are wrapped in RuntimeException inside SequenceList, because List.get cannot
 * throw checked exceptions, and exportDocuments unwraps them back into IOException. createOptions
 * builds the options dialog, and the explanatory labels depend on whether the first selected
 * document is a long alignment.
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.AbstractList;

import jebl.evolution.io.NexusExporter;
import jebl.evolution.sequences.Sequence;
import jebl.util.ProgressListener;

class NexusFileExporter extends DocumentFileExporter {
    private static final String REPLACE_SPACES_OPTION = "replaceSpacesInNameWithUnderscore";
    private static final String INTERLEAVE_OPTION = "interleave";
    private static final String SIMPLE_OPTION = "simple";

    public NexusFileExporter() {
    }

     /**
      * The 1, 1 counts agree with exportDocuments, which asserts a single document and reads only
      * documents[0].
      */
     DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[] {
             new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1),
             new DocumentSelectionSignature(SameTaxaTreesDocument.class, 1, 1)
     };

    @Override
    public String getFileTypeDescription() {
        return "Nexus alignment/tree";
    }


    @Override
    public String getDefaultExtension() {
        return ".nex";
    }

    @Override
    public String getUniqueId() {
        return "nexus";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return selectionSignatures;
    }


    @Override
    public void export(File file, PluginDocument[] document, ProgressListener progressListener, Options options) throws IOException {
        // The simple option is inverted: metacomments are written only when options exist and
        // simple is off. With null options, all three flags are false, so the output has no
        // metacomments, is not interleaved and keeps names as they are.
        exportDocuments(document, new FileWriter(file), options != null && !((Boolean)options.getValue(SIMPLE_OPTION)), options != null ? (Boolean)options.getValue(INTERLEAVE_OPTION) : false, options != null ? (Boolean)options.getValue(REPLACE_SPACES_OPTION) : false);

    }
    /**
     * Takes ownership of writer and closes it in the finally block, even when export fails
     * partway.
     */
    public void exportDocuments(PluginDocument[] documents, Writer writer, boolean exportMetaComments, boolean interleave, boolean replaceSpaces) throws IOException {
        assert documents.length == 1;
        // A non-alignment leaves alignment null, which skips the sequence section entirely.
        SequenceAlignmentDocument alignment = DocumentType.isAlignment(documents[0]) ? (SequenceAlignmentDocument)documents[0] : null;
        NexusExporter exporter = new NexusExporter(writer, exportMetaComments, interleave);
        if(replaceSpaces) {
            // Every character listed in this string, not just the space, becomes an underscore in
            // exported names.
            exporter.setReplaceCharactersInNamesWithUnderscores(" -():,;[]\'\n\t");
        }
        try {
            if(alignment != null) {
                try{
                    // SequenceList converts rows lazily while the exporter iterates, so conversion
                    // failures surface here as RuntimeException.
                    exporter.exportSequences(new SequenceList(alignment));
                } catch (RuntimeException e) {
                    // A wrapped DocumentOperationException is turned back into IOException so
                    // export reports it as a checked failure. Any other runtime exception is
                    // rethrown unchanged.
                    if(e.getCause() instanceof DocumentOperationException) {
                        throw new IOException(e.getCause());
                    }
                    throw e;
                }
            }
            // This is checked independently of the alignment branch, so a document that is both an
            // alignment and a tree set writes sequences first and then trees.
            if(documents[0] instanceof SameTaxaTreesDocument) {
                exporter.exportTrees(((SameTaxaTreesDocument)documents[0]).getTrees());
            }
        }
        finally {
            writer.close();
        }

    }
    /**
     * A read-only raw List view over the alignment. Each get fetches and converts the row again,
     * and nothing is cached.
     */
    private static class SequenceList extends AbstractList {
        private SequenceAlignmentDocument document;

        SequenceList(SequenceAlignmentDocument document) {
            this.document = document;
        }

        public Sequence sequenceAt(int index) {
            try {
                // Combines the row's referenced sequence with its aligned sequence into a single
                // jebl Sequence.
                return SequenceUtilities.asJeblSequence(document.getReferencedSequence(index), document.getSequence(index));
            } catch (DocumentOperationException e) {
                throw new RuntimeException(e);
            }
        }

        public int size() {
            return document.getNumberOfSequences();
        }

        public Object get(int index) {
            return sequenceAt(index);
        }
    }

    /**
     * Only the first selected document decides whether the interleave labels appear.
     */
    public Options getOptions(AnnotatedPluginDocument[] documents) {
        return createOptions(isLargeAlignment(documents[0]));
    }

    private boolean isLargeAlignment(AnnotatedPluginDocument document) {
        // Only alignments whose class is not an ExportableDocument are inspected. If
        // getDocumentOrNull returns null, the document counts as not large.
        if(!ExportableDocument.class.isAssignableFrom(document.getDocumentClass()) && DocumentType.isAlignment(document)) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document.getDocumentOrNull();
            // Only the first sequence's length is tested. A length of 10001 shows the labels,
            // while exactly 10000 does not.
            if(alignment != null && alignment.getSequence(0).getSequenceLength() > 10000) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without documents to inspect, the labels are always shown.
     */
    public Options getOptions() {
        return createOptions(true);
    }

    private Options createOptions(boolean showInterleaveLabels) {
        Options options = new Options(this.getClass());
        if(showInterleaveLabels) {
            options.addLabel("Some programs prefer to read long sequences in an interleaved format.");
            options.addLabel("If you are having trouble reading nexus files created by Genieous,");
            options.addLabel("try selecting this option.");
        }
        // The defaults of interleave off, simple off and replace on mean an untouched dialog
        // exports metacomments, non-interleaved, with names rewritten.
        options.addBooleanOption(INTERLEAVE_OPTION,"Export as interleaved", false).setDescription("<html>Interleaved format wraps sequences across multiple lines to reduce the length of lines in the file.<br>Certain programs will require this to be either on or off.</html>");
        options.addBooleanOption(SIMPLE_OPTION,"Export without metacomments", false).setDescription("<html>Turn this on to remove meta data from the file such as coloring and descriptions.<br>Certain programs cannot handle files containing this additional data.</html>");
        options.addBooleanOption(REPLACE_SPACES_OPTION, "Replace these characters in names with underscore: spaces or " + Utilities.b, true).setDescription("Names with spaces in them need to be surrounded by quotes in the Nexus format, but some programs can't handle that");
        return options;
    }

}
