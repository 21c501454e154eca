/*
 * Registers two identity graphs for alignments, one for protein and one for nucleotides, each
 * scored by an IdentityScorer built for that alphabet, and reports the plugin's name, version and
 * supported API range to the host. Both factories share one description and are created when the
 * plugin object is built, so each call hands back the same two factory objects.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SimilarityGraphPlugin extends NordedexGeneiousPlugin {

    /** Description for sequence graph. */
    private static final String DESCRIPTION =
        "<html>Mean pairwise identity over all pairs in the column.<br>" +
        "Green: 100% identity<br>Greeny-brown: at least 30% and under 100% identity<br>" +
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
        return "9.1.8";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.918";
    }


    /** Sequence graph definitions. */
    private SequenceGraphFactory proteinFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
        "Identity", DESCRIPTION, true, 15, SequenceDocument.Alphabet.PROTEIN, new IdentityScorer(true), false);
    /**
     * Passing false makes the scorer treat columns as nucleotides, while the protein factory above
     * passes true, so each graph scores with its own alphabet's rules.
     */
    private SequenceGraphFactory nucleotideFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
        "Identity", DESCRIPTION, true, 15, SequenceDocument.Alphabet.NUCLEOTIDE, new IdentityScorer(false), false);

    /**
     * A new array is built on each call, but its elements are the same two factory instances held
     * in the fields.
     */
    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {
            proteinFactory,
            nucleotideFactory,
        };
    }
}
