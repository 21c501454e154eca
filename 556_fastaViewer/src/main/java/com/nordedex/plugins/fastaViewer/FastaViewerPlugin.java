/*
 * Registers a plugin that gives FASTA-style views of sequences and alignments through three viewer
 * factories, one for each Type constant. All three factories offer the same broad selection
 * signatures. Each one's createViewer then builds a FastaViewer only when the selection matches
 * the narrower signature held by its own Type.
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

    public String getName() {
        return "Fasta View";
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public String getVersion() {
        return "2020.0.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }
    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // All three factories return identical selection signatures, so they are offered for the
        // same selections, and createViewer decides which of them actually produces a viewer.
        return new DocumentViewerFactory[] {
                new FastaViewerFactory(Type.ALIGNMENT),
                new FastaViewerFactory(Type.NUCLEOTIDE),
                new FastaViewerFactory(Type.PROTEIN),
        };
    }

    private static class FastaViewerFactory extends DocumentViewerFactory {

        private final Type type;

        FastaViewerFactory(Type type) {
            this.type = type;
        }

        public String getName() {
            // For example, Type.PROTEIN yields "Fasta Protein View".
            return "Fasta " + type.name + " View";
        }

        public String getDescription() {
            return DESCRIPTION;
        }

        public String getHelp() {
            return DESCRIPTION;
        }

        /**
         * Accepts one or more nucleotide or protein sequences, one or more protein sequences, or
         * exactly one alignment document.
         */
        public DocumentSelectionSignature[] getSelectionSignatures() {
            return new DocumentSelectionSignature[] {
                    DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, false),
                    DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE, false),
                    new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)

            };
        }

        public DocumentViewer createViewer(AnnotatedPluginDocument[] docList) {
            // For example, a selection of two protein sequences matches only PROTEIN's signature,
            // so the NUCLEOTIDE and ALIGNMENT factories return null for it.
            if(type.documentSelectionSignature.matches(Arrays.asList(docList))) {
                return new FastaViewer(type, docList);
            } else {
                // Null means this factory provides no view for the current selection.
                return null;
            }
        }

        @Override
        public ViewPrecedence getPrecedence() {
            return ViewPrecedence.LOW;
        }
    }

    /**
     * ALIGNMENT requires exactly one alignment document, while NUCLEOTIDE and PROTEIN each require
     * at least one sequence of their kind.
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
