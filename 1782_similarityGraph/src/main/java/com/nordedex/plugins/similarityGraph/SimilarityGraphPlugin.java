/*
 * Registers a plugin that offers two alignment graph factories, one for protein alignments and one
 * for nucleotide alignments. Both are titled "Identity" and share one HTML description. Each wraps
 * its own IdentityGraphCalculator, built with true for protein and false for nucleotide.
 * getSequenceGraphFactories hands out both, and they are built once when the plugin is
 * constructed.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SimilarityGraphPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by both factories, so a change to this legend text shows for both alphabets.
     */
    private static final String DESCRIPTION = "<html>Mean pairwise identity over all pairs in the column.<br>" +
            "Green: 100% identity<br>" +
            "Greeny-brown: at least 30% and under 100% identity<br>" +
            "Red: below 30% identity</html>";

    @Override
    public String getName() {
        return "Similarity graph";
    }

    @Override
    public String getDescription() {
        return "Provides a sequence similarity graph for alignments";
    }

    @Override
    public String getVersion() {
        return "2025.0.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories(){
        // Returns the same two field instances on every call, protein first.
        return new SequenceGraphFactory[]{
                proteinFactory,
                nucleotideFactory
        };
    }

    private SequenceGraphFactory proteinFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Identity",
            DESCRIPTION,
            true,
            15,
            SequenceDocument.Alphabet.PROTEIN,
            new IdentityGraphCalculator(true),
            false);

    /**
     * Matches the protein factory except for the alphabet and the calculator flag.
     */
    private SequenceGraphFactory nucleotideFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Identity",
            DESCRIPTION,
            true,
            15,
            SequenceDocument.Alphabet.NUCLEOTIDE,
            new IdentityGraphCalculator(false),
            false);
}
