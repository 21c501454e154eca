/*
 * Registers a plugin that supplies three viewer factories, one per Type constant: alignment,
 * nucleotide and protein. Each factory offers the host the same selection signatures. In
 * createViewer it checks the selection against its own Type's signature and builds a FastaViewer
 * only on a match. All factories share DESCRIPTION for their description and help text.
 */
package com.nordedex.plugins.fastaViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.util.Arrays;

public final class FastaViewerPlugin extends NordedexGeneiousPlugin {
    private static final String DESCRIPTION = "Provides a fasta format view of sequences and alignments.";

    @Override
    @SuppressWarnings("NullableProblems")
    public String getName() {
        return "Fasta View";
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public String getDescription() {
        return "Provides a fasta format view of sequences and alignments.";
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public String getVersion() {
        return "2021.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // The array follows the order of the Type constants, and each entry keeps its Type so that
        // it can filter selections in createViewer.
        return new DocumentViewerFactory[] {
            new FastaViewerFactory(Type.ALIGNMENT),
            new FastaViewerFactory(Type.NUCLEOTIDE),
            new FastaViewerFactory(Type.PROTEIN)
        };
    }



    private static class FastaViewerFactory extends DocumentViewerFactory {

        private final Type type;

        FastaViewerFactory(Type type) {
            this.type = type;
        }

        @Override
        public String getName() {
            // The title is built from the Type's display name, so NUCLEOTIDE gives "Fasta
            // Nucleotide View".
            return "Fasta " + type.name + " View";
        }

        @Override
        public String getDescription() {
            return DESCRIPTION;
        }

        @Override
        public String getHelp() {
            return DESCRIPTION;
        }

        @Override
        public DocumentSelectionSignature[] getSelectionSignatures() {
            // Every factory returns these same three signatures whatever its Type: one or more
            // nucleotide or protein sequences, one or more proteins, or exactly one alignment.
            // Narrowing to the factory's own Type happens in createViewer.
            return new DocumentSelectionSignature[]{
                    DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, false),
                    DocumentSelectionSignature.forProteinSequences(1,Integer.MAX_VALUE, false),
                    new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
            };
        }

        @Override
        public DocumentViewer createViewer(AnnotatedPluginDocument[] docList) {
            // A selection accepted through the shared signatures can still fail this Type's check.
            // For example, two protein sequences fail the NUCLEOTIDE factory, which then returns
            // null and builds no viewer.
            if (type.documentSelectionSignature.matches(Arrays.asList(docList))) {
                return new FastaViewer(type, docList);
            }
            return null;
        }

        @Override
        public ViewPrecedence getPrecedence() {
            return ViewPrecedence.LOW;
        }
    }

    /**
     * Pairs a display name with the signature a selection must match. ALIGNMENT needs exactly one
     * alignment document, and the other two need one or more sequences of their kind.
     */
    enum Type {
        ALIGNMENT("Alignment", new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)),
        NUCLEOTIDE("Nucleotide", DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)),
        PROTEIN("Protein", DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE));

        private String name;
        private final DocumentSelectionSignature documentSelectionSignature;

        Type(String name, DocumentSelectionSignature documentSelectionSignature) {
            this.name = name;
            this.documentSelectionSignature = documentSelectionSignature;
        }
    }
}
