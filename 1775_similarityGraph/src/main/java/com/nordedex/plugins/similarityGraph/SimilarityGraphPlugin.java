/*
 * Registers a plugin that supplies two identity graphs for sequence alignments, one for protein
 * and one for nucleotide. Both come from the same default alignment graph factory with the same
 * name and description. They differ only in alphabet and in the flag passed to IdentityCalculator.
 * The host obtains both through getSequenceGraphFactories.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SimilarityGraphPlugin extends NordedexGeneiousPlugin {
    /**
     * HTML text shared by both factories, so both graphs show the same description.
     */
    private static final String DESCRIPTION = "<html>Mean pairwise identity over all pairs in the column.<br>Green: 100% identity<br>Greeny-brown: at least 30% and under 100% identity<br>Red: below 30% identity</html>";

    public String getName() {
        return "Similarity graph";
    }

    public String getDescription() {
        return "Provides a sequence similarity graph for alignments";
    }

    public String getVersion() {
        return "11.1.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.1115";
    }

    /**
     * Both fields are set by instance initializers, so neither entry is null when this is called;
     * protein comes first.
     */
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {
                proteinGraphFactory,
                nucleotideGraphFactory
        };
    }

    private SequenceGraphFactory proteinGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Identity",
            DESCRIPTION,
            true,
            15,
            SequenceDocument.Alphabet.PROTEIN,
            new IdentityCalculator(true),
            false);

    /**
     * Same arguments as the protein factory except alphabet and calculator flag, so shared
     * settings must be changed in both places.
     */
    private SequenceGraphFactory nucleotideGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Identity",
            DESCRIPTION,
            true,
            15,
            SequenceDocument.Alphabet.NUCLEOTIDE,
            new IdentityCalculator(false),
            false);
}
