/*
 * Registers a plugin that offers FASTA-format views of sequences and alignments by handing the
 * host three viewer factories, one for each Type constant. Each factory advertises the same broad
 * set of selection signatures. When asked to create a viewer, it checks the selection against its
 * own Type's narrower signature and builds a FastaViewer only on a match. All three factories
 * report low view precedence.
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
        return "2025.2.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    /**
     * A new array of three factories is built on each call, in the order alignment, nucleotide,
     * protein.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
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

        public String getName() {
            // The name is built from the Type's display name, so for ALIGNMENT this gives "Fasta
            // Alignment View".
            return "Fasta " + type.name + " View";
        }

        public String getDescription() {
            return DESCRIPTION;
        }

        public String getHelp() {
            return DESCRIPTION;
        }

        /**
         * Every factory returns this identical list whatever its Type, so the per-type filtering
         * happens only in createViewer.
         */
        public DocumentSelectionSignature[] getSelectionSignatures() {
            return new DocumentSelectionSignature[]{
                    DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, 0, Integer.MAX_VALUE,
                            false),
                    DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE, false),
                    new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
            };
        }

        public DocumentViewer createViewer(AnnotatedPluginDocument[] docList) {
            // For example, selecting a single alignment gives a viewer from the ALIGNMENT factory,
            // while the NUCLEOTIDE and PROTEIN factories return null for it.
            if (type.documentSelectionSignature.matches(Arrays.asList(docList))) {
                return new FastaViewer(type, docList);
            }
            return null;
        }

        public ViewPrecedence getPrecedence() {
            return ViewPrecedence.LOW;
        }
    }

    @SuppressWarnings("unused")
    enum Type {
        /**
         * ALIGNMENT accepts exactly one alignment document, while NUCLEOTIDE and PROTEIN accept
         * one or more sequences of their kind.
         */
        ALIGNMENT("Alignment", new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)),
        NUCLEOTIDE("Nucleotide", DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)),
        PROTEIN("Protein", DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE));

        /**
         * Display name spliced into the factory's getName text.
         */
        private final String name;
        private final DocumentSelectionSignature documentSelectionSignature;

        Type(String name, DocumentSelectionSignature documentSelectionSignature) {
            this.name = name;
            this.documentSelectionSignature= documentSelectionSignature;
        }
    }
}
