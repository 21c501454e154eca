/*
 * Supplies an identity graph for sequence alignments through two factories, one for protein and
 * one for nucleotide alignments. Both share the name and HTML description and differ only in
 * alphabet and the calculator's protein flag. The host reads them through
 * getSequenceGraphFactories.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SimilarityGraphPlugin extends NordedexGeneiousPlugin {
    /**
     * Wrapped in html tags with br breaks so the text shows as several lines; both factories reuse
     * it.
     */
    private static final String IDENTITY_DESCRIPTION = "<html>Mean pairwise identity over all pairs in the column.<br>"
            + "Green: 100% identity<br>Greeny-brown: at least 30% and under 100% identity<br>"
            + "Red: below 30% identity</html>";


    public String getName() {
        return "Similarity graph";
    }

    public String getDescription() {
        return "Provides a sequence similarity graph for alignments";
    }

    public String getVersion() {
        return "2025.1.3";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202513";
    }

    /**
     * The protein factory comes first; each call builds a new array holding the same two field
     * instances.
     */
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] { proteinGraphFactory, nucleotideGraphFactory };
    }

    // The constructor flag tells the calculator whether the alignment is protein (true) or nucleotide (false)
    private SequenceGraphFactory proteinGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Identity", IDENTITY_DESCRIPTION, true, 15,
            SequenceDocument.Alphabet.PROTEIN, new IdentityGraphCalculator(true), false);

    /**
     * Takes the same arguments as the protein factory except the nucleotide alphabet and the false
     * calculator flag.
     */
    private SequenceGraphFactory nucleotideGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Identity", IDENTITY_DESCRIPTION, true, 15,
            SequenceDocument.Alphabet.NUCLEOTIDE, new IdentityGraphCalculator(false), false);
}
