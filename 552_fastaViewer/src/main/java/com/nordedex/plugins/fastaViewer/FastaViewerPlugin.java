/*
 * Registers three FASTA viewer factories with the host, one for each Type: alignment, nucleotide
 * and protein. Each factory advertises the same broad selection signatures. In createViewer it
 * then checks the selection against its own Type's signature and builds a FastaViewer only on a
 * match. The Type enum pairs a display name, used in the factory's title, with that signature.
 */
package com.nordedex.plugins.fastaViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.util.Arrays;

/**
 * Document view for sequence list documents and sequence alignments.  Documents are displayed as they would be in a fasta file.
 */
public final class FastaViewerPlugin extends NordedexGeneiousPlugin {
    /**
     * Used as the plugin description and as each factory's description and help text.
     */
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
        return "8.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.805";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // The three factories are offered in this order, each with a fixed Type.
        return new DocumentViewerFactory[] {
                new FastaViewerFactory(Type.ALIGNMENT),
                new FastaViewerFactory(Type.NUCLEOTIDE),
                new FastaViewerFactory(Type.PROTEIN),
        };
    }

    /**
     * Holds one Type, which drives its title, its acceptance check and the viewer it creates.
     */
    private static class FastaViewerFactory extends DocumentViewerFactory {
        private final Type type;

        FastaViewerFactory(Type type) {
            this.type = type;
        }

        @Override
        public String getName() {
            // The title comes from the Type's display name, giving e.g. "Fasta Nucleotide View".
            return "Fasta "+ type.name +" View";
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
            // These signatures are shared by all three factories and are wider than any one Type;
            // createViewer narrows the choice.
            return new DocumentSelectionSignature[] {
                    DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, false),
                    DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE, false),
                    new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
            };
        }

        @Override
        public DocumentViewer createViewer(AnnotatedPluginDocument[] apds) {
            // Only a selection that matches this factory's own Type gets a viewer. Any other
            // selection returns null; for example, an alignment selection given to the PROTEIN
            // factory gets null.
            if (type.documentSelectionSignature.matches(Arrays.asList(apds)))  {
                return new FastaViewer(type, apds);
            }
            return null;
        }

        @Override
        public ViewPrecedence getPrecedence() {
            // Asks the host to rank this view low among viewers for the same documents.
            return ViewPrecedence.LOW;
        }

    }

    /**
     * ALIGNMENT accepts exactly one alignment document, while NUCLEOTIDE and PROTEIN accept one or
     * more sequences of that alphabet.
     */
    enum Type {
        ALIGNMENT("Alignment", new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)),
        NUCLEOTIDE("Nucleotide", DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)),
        PROTEIN("Protein", DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE));

        private final DocumentSelectionSignature documentSelectionSignature;

        /**
         * Display name used in the factory title.
         */
        private String name;

        Type(String name, DocumentSelectionSignature documentSelectionSignature) {
            this.name = name;
            this.documentSelectionSignature = documentSelectionSignature;
        }

    }
}
