/*
 * Writes one selected sequence alignment or same-taxa tree set to a Nexus file through the jebl
 * NexusExporter. export turns the three boolean options into flags for writeDocuments, which
 * streams the alignment through SequenceListAdapter, then writes any trees, then closes the
 * writer. buildOptions creates the options panel and adds an interleaving note for long alignments
 * or when no documents are given.
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.fileimportexport.d;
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
     * Each signature accepts exactly one document, and writeDocuments relies on this by reading
     * only element zero.
     */
    DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
            new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1),
            new DocumentSelectionSignature(SameTaxaTreesDocument.class, 1, 1)
    };

    public String getFileTypeDescription() {
        return "Nexus";
    }

    public String getDefaultExtension() {
        return ".nex";
    }

    public String getUniqueId() {
        return "nexus";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return selectionSignatures;
    }

    /**
     * With null options all three flags are false: no metadata, no interleaving and no name
     * replacement. Otherwise metadata is written unless the simple option is on, so that option is
     * inverted here.
     */
    public void export(File file, PluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws IOException {
        writeDocuments(annotatedDocuments, new FileWriter(file), options != null && !((Boolean)options.getValue(SIMPLE_OPTION)), options != null ? ((Boolean)options.getValue(INTERLEAVE_OPTION)) : false, options != null ? ((Boolean)options.getValue(REPLACE_SPACES_OPTION)) : false);
    }

    public void writeDocuments(PluginDocument[] annotatedDocuments, Writer writer, boolean includeMetaData, boolean interleave, boolean replaceSpaces) throws IOException {
        assert annotatedDocuments.length == 1;

            // Null for non-alignments, which skips the sequence block below.
            SequenceAlignmentDocument alignment = (DocumentType.isAlignment(annotatedDocuments[0])) ? (SequenceAlignmentDocument) annotatedDocuments[0] : null;


            NexusExporter exporter = new NexusExporter(writer,includeMetaData, interleave);
            // Space, hyphen, parentheses, colon, comma, semicolon, square brackets, newline and
            // tab in names each become an underscore, so names need no quoting.
            if(replaceSpaces) {
                exporter.setReplaceCharactersInNamesWithUnderscores(" -():,;[]\n\t");
            }
        try {
            if (alignment != null) {
                try {
                    exporter.exportSequences(new SequenceListAdapter(alignment));
                }
                catch(RuntimeException e) {
                    // unwrap document errors raised while converting sequences
                    if(e.getCause() instanceof DocumentOperationException) {
                        // Restores the checked exception that toJeblSequence had to wrap, so
                        // callers get an IOException.
                        throw new IOException(e.getCause());
                    }
                    throw e;
                }
            }

            if(annotatedDocuments[0] instanceof SameTaxaTreesDocument) {
                exporter.exportTrees(((SameTaxaTreesDocument)annotatedDocuments[0]).getTrees());
            }
        }
        finally {
            // Runs even when writing throws, which also releases the FileWriter opened by export.
            writer.close();
        }

    }

    /**
     * Presents the alignment as a read-only list for the jebl exporter; each get builds that
     * index's jebl Sequence on demand from the referenced and aligned sequences.
     */
    private static class SequenceListAdapter extends AbstractList {
        private SequenceAlignmentDocument alignment;

        SequenceListAdapter(SequenceAlignmentDocument alignment) {
            this.alignment = alignment;
        }

        public Sequence toJeblSequence(int index) {
            try {
                return SequenceUtilities.asJeblSequence(alignment.getReferencedSequence(index), alignment.getSequence(index));
            } catch (DocumentOperationException e) {
                // List.get cannot throw checked exceptions, so the failure is wrapped here and
                // unwrapped in writeDocuments.
                throw new RuntimeException(e);
            }
        }

        @Override
        public int size() {
            return alignment.getNumberOfSequences();
        }

        @Override
        public Object get(int index) {
            return toJeblSequence(index);
        }
    }

    public Options getOptions(AnnotatedPluginDocument[] documents) {
        // Only the first document is inspected, matching the single-document selection signatures.
        return buildOptions(isLongAlignment(documents[0]));
    }

    private boolean isLongAlignment(AnnotatedPluginDocument doc) {
        // Only alignments whose class is not ExportableDocument and whose document is already
        // loaded get the length test; everything else shows no labels.
        if (!ExportableDocument.class.isAssignableFrom(doc.getDocumentClass()) && DocumentType.isAlignment(doc)) {
            SequenceAlignmentDocument alignmentDoc = (SequenceAlignmentDocument)doc.getDocumentOrNull();
            if (alignmentDoc != null) {
                // Only the first sequence's length counts; a 12000-residue first sequence gives
                // true and shows the interleave note.
                return alignmentDoc.getSequence(0).getSequenceLength() > 10000;
            }
        }
        return false;
    }

    public Options getOptions() {
        // With no documents the length is unknown, so the note is always shown.
        return buildOptions(true);
    }

    private Options buildOptions(boolean addLabels) {
        Options options = new Options(getClass());
        if(addLabels) {
            options.addLabel("Some programs prefer to read long sequences in an interleaved format.");
            options.addLabel("If you are having trouble reading nexus files created by Genieous,");
            options.addLabel("try selecting this option.");
        }
        // Options default to off except name replacement, which is on; export reads them back by
        // these keys.
        options .addBooleanOption(INTERLEAVE_OPTION, "Export as interleaved", false)
                .setDescription("<html>Interleaved format wraps sequences across multiple lines to reduce the length of lines in the file.<br>Certain programs will require this to be either on or off.</html>");
        options .addBooleanOption(SIMPLE_OPTION, "Export without metacomments", false)
                .setDescription("<html>Turn this on to remove meta data from the file such as coloring and descriptions.<br>Certain programs cannot handle files containing this additional data.</html>");
        options .addBooleanOption(REPLACE_SPACES_OPTION, "Replace these characters in names with underscore: spaces or " + d.f, true)
                .setDescription("Names with spaces in them need to be surrounded by quotes in the Nexus format, but some programs can't handle that");
        return options;
    }
}
