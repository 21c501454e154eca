/*
 * Supplies a plugin that contributes two identity graph factories for sequence alignments, one for
 * protein and one for nucleotide. Both share one name and HTML legend and differ only in alphabet
 * and the flag passed to IdentityGraphCalculator.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SimilarityGraphPlugin extends NordedexGeneiousPlugin {

    /**
     * Static, so it is already set when the instance factory fields below read it during
     * construction.
     */
    private static final String IDENTITY_DESCRIPTION = "<html>"
            + "Mean pairwise identity over all pairs in the column.<br>Green: 100% identity<br>Greeny-brown: at least "
            + "30% and under 100% identity<br>" + "Red: below "
            + "30% identity</html>";

    public String getName() {
        return "Similarity graph";
    }

    public String getDescription() {
        return "Provides a sequence similarity graph for alignments";
    }

    public String getVersion() {
        return "2026.1.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // A new array is built on each call, but it always holds the same two factory instances,
        // created once per plugin instance.
        return new SequenceGraphFactory[] {proteinIdentityGraphFactory, nucleotideIdentityGraphFactory};
    }

    /**
     * The calculator flag is true here for protein; the nucleotide factory below passes false with
     * otherwise identical arguments.
     */
    private SequenceGraphFactory proteinIdentityGraphFactory = DefaultSequenceGraphFactories
            .createSequenceAlignmentGraphFactory("Identity", IDENTITY_DESCRIPTION, true,
                    15, SequenceDocument.Alphabet.PROTEIN, new IdentityGraphCalculator(true), false);

    private SequenceGraphFactory nucleotideIdentityGraphFactory = DefaultSequenceGraphFactories
            .createSequenceAlignmentGraphFactory("Identity", IDENTITY_DESCRIPTION, true,
                    15, SequenceDocument.Alphabet.NUCLEOTIDE, new IdentityGraphCalculator(false), false);
}
