/*
 * Defines a plugin whose two alignment graphs, both titled Identity, serve protein and nucleotide
 * alignments and share one description, while the host reads its name, version and supported API
 * range through the overrides.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SimilarityGraphPlugin extends NordedexGeneiousPlugin {
    /**
     * The html wrapper and br tags lay the colour legend out on separate lines, and both factories
     * pass this same text.
     */
    private static final String DESCRIPTION = "<html>Mean pairwise identity over all pairs in the column.<br>Green: 100% identity<br>Greeny-brown: at least 30% and under 100% identity<br>Red: below 30% identity</html>";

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
        return "8.0.5";
    }

    /**
     * {@inheritDoc}
     *
     * @return maximum API version
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        // Together with the maximum above, this bounds the API versions the plugin declares.
        return "4.805";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // A new array is built on each call, so changing the returned array does not affect later
        // calls.
        return new SequenceGraphFactory[] { proteinFactory, nucleotideFactory };
    }

    /**
     * Field initializers run at construction, so both factories exist before
     * getSequenceGraphFactories reads them, even though they are declared after it.
     */
    private SequenceGraphFactory proteinFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Identity",
            DESCRIPTION,
            true, 15, SequenceDocument.Alphabet.PROTEIN, new IdentityGraph(true), false);

    /**
     * Differs from the protein factory only in the nucleotide alphabet and an IdentityGraph built
     * with false.
     */
    private SequenceGraphFactory nucleotideFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Identity",
            DESCRIPTION,
            true, 15, SequenceDocument.Alphabet.NUCLEOTIDE, new IdentityGraph(false), false);
}
