/*
 * Registers a Geneious plugin that shows sequence and alignment selections in FASTA format. The
 * plugin hands out one viewer factory per Type constant. Every factory advertises the same broad
 * set of selection signatures, so the host may offer any of them. Each factory then checks the
 * actual selection against its own Type's signature in createViewer before building a FastaViewer.
 * The Type constant therefore decides both a factory's display name and which selections it really
 * accepts.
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
    public String getName() {
        return "Fasta View";
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getVersion() {
        return "2026.0.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // One factory per Type constant, so each kind of selection has a factory whose own
        // signature can accept it.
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

        @Override
        public String getName() {
            // With type NUCLEOTIDE this yields "Fasta Nucleotide View".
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
            // This is identical for every factory regardless of type; narrowing to the factory's
            // own Type happens in createViewer.
            return new DocumentSelectionSignature[] {
                    DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, false),
                    DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE, false),
                    new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
            };
        }

        @Override
        public DocumentViewer createViewer(AnnotatedPluginDocument[] docList) {
            // Returning null declines the selection when the list fails this factory's signature,
            // so, for example, a PROTEIN factory builds no viewer for nucleotide documents.
            if (type.documentSelectionSignature.matches(Arrays.asList(docList))) {
                return new FastaViewer(type, docList);
            }
            return null;
        }

        @Override
        public ViewPrecedence getPrecedence() {
            // LOW lets other viewers of the same documents rank ahead of this one.
            return ViewPrecedence.LOW;
        }
    }

    /**
     * Each constant pairs the word used in factory names with the signature a selection must
     * match: ALIGNMENT takes exactly one alignment document, while NUCLEOTIDE and PROTEIN take one
     * or more sequences of that kind.
     */
    enum Type {
        ALIGNMENT("Alignment", new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)),
        NUCLEOTIDE("Nucleotide", DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)),
        PROTEIN("Protein", DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE));

        private final String name;
        private final DocumentSelectionSignature documentSelectionSignature;

        Type(String name, DocumentSelectionSignature documentSelectionSignature) {
            this.name = name;
            this.documentSelectionSignature = documentSelectionSignature;
        }
    }
}
