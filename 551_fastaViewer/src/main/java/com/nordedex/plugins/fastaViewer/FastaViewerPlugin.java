/*
 * Offers a read-only FASTA text view of sequences and alignments as three viewer factories, one
 * per Type. All three factories advertise the same broad selection signatures. Each factory's
 * createViewer then checks the selection against its own Type's narrower signature, and builds a
 * FastaViewer only when it matches. Type pairs a display label, used to build factory names, with
 * that signature.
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

    /**
     * Returns the version number of the plugin.
     */
    public String getVersion() {
        return "2026.1.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202614";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Building one factory per Type gives alignments, nucleotide sequences and protein
        // sequences each their own separately named view.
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

        public String getName() {
            // Built from the Type's label, so the NUCLEOTIDE factory is named "Fasta Nucleotide
            // View".
            return "Fasta " + type.name + " View";
        }

        public String getDescription() {
            return DESCRIPTION;
        }

        public String getHelp() {
            return DESCRIPTION;
        }

        @Override
        public DocumentSelectionSignature[] getSelectionSignatures() {
            // This same list is returned whatever this factory's type is, so it only admits a
            // selection; the per-type filtering happens in createViewer.
            return new DocumentSelectionSignature[] {
                    DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, false),
                    DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE, false),
                    new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
            };
        }

        @Override
        public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
            // A selection that fits the shared signatures but not this type, such as protein
            // sequences offered to the NUCLEOTIDE factory, gets null here and no viewer.
            if(type.documentSelectionSignature.matches(Arrays.asList(documents))) {
                return new FastaViewer(type, documents);
            }
            return null;
        }

        public ViewPrecedence getPrecedence() {
            return ViewPrecedence.LOW;
        }
    }


    enum Type {
        /**
         * Alignments are limited to exactly one document, while both sequence types accept one or
         * more.
         */
        ALIGNMENT("Alignment", new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)),
        NUCLEOTIDE("Nucleotide", DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)),
        PROTEIN("Protein", DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE));

        /**
         * Display label inserted into the factory name, as distinct from the enum constant's own
         * name().
         */
        private final String name;
        private final DocumentSelectionSignature documentSelectionSignature;

        Type(String name, DocumentSelectionSignature documentSelectionSignature) {
            this.name = name;
            this.documentSelectionSignature = documentSelectionSignature;
        }
    }
}
