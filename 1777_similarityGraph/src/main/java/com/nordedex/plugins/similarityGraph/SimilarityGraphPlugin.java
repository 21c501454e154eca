/*
 * Registers two sequence graph factories, one for protein and one for nucleotide alignments, both
 * named "Identity" and sharing one HTML description. The constructor builds both, and
 * getSequenceGraphFactories returns them in protein-then-nucleotide order.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

/**
 * Plugin providing identity graphs for protein and nucleotide alignments.
 */
public class SimilarityGraphPlugin extends NordedexGeneiousPlugin {


    private SequenceGraphFactory proteinIdentityGraphFactory;
    private SequenceGraphFactory nucleotideIdentityGraphFactory;

    /**
     * Shared by both factories; the HTML markup lets the text carry line breaks.
     */
    private static final String IDENTITY_DESCRIPTION = "<html>Mean pairwise identity over all pairs in the column.<br>" +
            "Green: 100% identity<br>Greeny-brown: at least 30% and under 100% identity<br>Red: below 30% identity</html>";
    
    public String getName() {
        return "Similarity graph";
    }

    @Override
    public String getDescription() {
        return "Provides a sequence similarity graph for alignments";
    }

    public String getVersion() {
        return "2026.1.3";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202613";
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        
        // Both fields are assigned in the constructor, so they are set before any caller can reach
        // this method on the instance.
        return new SequenceGraphFactory[]{proteinIdentityGraphFactory, nucleotideIdentityGraphFactory};
    }

    public SimilarityGraphPlugin() {
        // The two calls pass identical arguments except the alphabet and the flag given to
        // IdentityScorer (true for protein, false for nucleotide).
        proteinIdentityGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Identity",
                IDENTITY_DESCRIPTION,
                true, 15,
                SequenceDocument.Alphabet.PROTEIN, new IdentityScorer(true), false);
        nucleotideIdentityGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Identity",
                IDENTITY_DESCRIPTION,
                true, 15,
                SequenceDocument.Alphabet.NUCLEOTIDE, new IdentityScorer(false), false);

    }


}
