package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SimilarityGraphPlugin extends NordedexGeneiousPlugin {

    /**
     * The 30% and 100% thresholds shown to users are only described in this text; changing the
     * coloring elsewhere means updating it here too.
     */
    private static final String IDENTITY_DESCRIPTION =
            "<html>Mean pairwise identity over all pairs in the column.<br>" +
                    "Green: 100% identity<br>" +
                    "Greeny-brown: at least 30% and under 100% identity<br>" +
                    "Red: below 30% identity" +
                    "</html>";

    /**
     * @return the name of the plugin.
     */
    public String getName() {
        return "Similarity graph";
    }

    /**
     * @return the plugin description.
     */
    public String getDescription() {
        return "Provides a sequence similarity graph for alignments";
    }

    /**
     * @return the plugins version.
     */
    public String getVersion() {
        return "2027.0.0";
    }

    /**
     * @return the maximum version of the Geneious public api this plugin supports.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * @return the minimum required version of Geneious needed for this plugin to work.
     */
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    /**
     * @return the identity graph factories for protein and nucleotide alignments.
     */
    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // A new array is built on each call, holding the two factories created once per plugin
        // instance.
        return new SequenceGraphFactory[]{
                proteinFactory,
                nucleotideFactory
        };
    }

    /**
     * Both factories share the "Identity" name and the same description, and differ only in
     * alphabet and in the boolean given to IdentityGraphCalculator, so each alignment type gets
     * its own graph. The boolean passed to IdentityGraphCalculator must stay in step with the
     * alphabet: true goes with PROTEIN here.
     */
    private SequenceGraphFactory proteinFactory =
            DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
                    "Identity", IDENTITY_DESCRIPTION, true, 15, SequenceDocument.Alphabet.PROTEIN, new IdentityGraphCalculator(true), false);

    /**
     * Same settings as the protein factory, but with the NUCLEOTIDE alphabet and false passed to
     * IdentityGraphCalculator.
     */
    private SequenceGraphFactory nucleotideFactory =
            DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Identity", IDENTITY_DESCRIPTION, true,
                    15, SequenceDocument.Alphabet.NUCLEOTIDE, new IdentityGraphCalculator(false), false);
}
