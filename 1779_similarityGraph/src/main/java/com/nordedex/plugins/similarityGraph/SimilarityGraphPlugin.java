/*
 * Supplies an alignment identity graph as two factories that differ only in alphabet and in the
 * flag passed to similarityAlgorithm: true for protein, false for nucleotide.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SimilarityGraphPlugin extends NordedexGeneiousPlugin {
    /**
     * Both factories use this HTML description, so one edit changes the text of both graphs.
     */
    private static final String IDENTITY_DESCRIPTION = "<html>Mean pairwise identity over all pairs in the column.<br>Green: 100% identity<br>Greeny-brown: at least 30% and under 100% identity<br>Red: below 30% identity</html>";
    public String getName() {
        return "Similarity graph";
    }
private SequenceGraphFactory proteinGraphFactory;

    {
        // This instance initializer and the field initializer below both run during construction,
        // so both factories exist before any method is called.
        proteinGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
                "Identity",
                IDENTITY_DESCRIPTION,
                true,
                15,
                SequenceDocument.Alphabet.PROTEIN,
                new similarityAlgorithm(true),
                false
        );

    }
    private SequenceGraphFactory nucleotideGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Identity",

            IDENTITY_DESCRIPTION,
            true,
            15,
            SequenceDocument.Alphabet.NUCLEOTIDE,
            new similarityAlgorithm(false),
            false

    );

    @Override
    public String getDescription() {
        return "Provides a sequence similarity graph for alignments";
    }

    @Override
    public String getVersion() {
        return "2026.1.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{
              proteinGraphFactory, nucleotideGraphFactory

        };
    }


}
