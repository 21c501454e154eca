/*
 * Supplies two alignment graph factories under one shared name and HTML description, one for
 * protein and one for nucleotide alignments. They differ only in alphabet and in the flag passed
 * to a. getSequenceGraphFactories hands back both instances.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SimilarityGraphPlugin extends NordedexGeneiousPlugin {

    /**
     * Both factories show this same text, and its colour thresholds exist here only as wording.
     */
    private static final String DESCRIPTION = "<html>Mean pairwise identity over all pairs in the column.<br>" +
            "Green: 100% identity<br>" +
            "Greeny-brown: at least 30% and under 100% identity<br>" +
            "Red: below 30% identity</html>";

    public String getName() {
        return "Similarity graph";
    }

    public String getDescription() {
        return "Provides a sequence similarity graph for alignments";
    }

    public String getVersion() {
        return "2025.2.1";
    }

    /**
     * The maximum API version is a whole number and the minimum is a string, so the two bounds use
     * different types.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202521";
    }

    /**
     * Each call builds a new array but reuses the same two factory instances.
     */
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] { proteinFactory, nucleotideFactory };
    }

    private SequenceGraphFactory proteinFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Identity",
            DESCRIPTION,
            true,
            15,
            SequenceDocument.Alphabet.PROTEIN,
            new a(true),
            false);

    /**
     * Matches proteinFactory except for the nucleotide alphabet and a false flag for a.
     */
    private SequenceGraphFactory nucleotideFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Identity",
            DESCRIPTION,
            true,
            15,
            SequenceDocument.Alphabet.NUCLEOTIDE,
            new a(false),
            false);
}
