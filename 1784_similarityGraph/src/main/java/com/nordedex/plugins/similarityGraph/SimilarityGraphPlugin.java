/*
 * Registers two alignment identity graphs with the host plugin framework, one for protein and one
 * for nucleotide alignments. Both come from the same default factory call with matching name,
 * description and settings, differing only in alphabet and in the flag passed to a.
 * getSequenceGraphFactories hands out the two instances built when the plugin is constructed.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SimilarityGraphPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by both factories below, so editing it changes the description of both graphs.
     */
    private static final String IDENTITY_DESCRIPTION
            = "<html>Mean pairwise identity over all pairs in the column.<br>"
            + "Green: 100% identity<br>Greeny-brown: at least "
            + "30% and under 100% identity<br>"
            + "Red: below 30% identity</html>";


    public String getName() {
        return "Similarity graph";
    }

    public String getDescription() {
        return "Provides a sequence similarity graph for alignments";
    }

    public String getVersion() {
        return "2026.0.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202602";
    }

    /**
     * Each call builds a new array, but it holds the same two factory instances, protein first.
     */
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{
                proteinIdentityGraphFactory,
                nucleotideIdentityGraphFactory
        };
    }

    /**
     * Field initializers run during construction, so each plugin instance builds this factory
     * once.
     */
    private SequenceGraphFactory proteinIdentityGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Identity", IDENTITY_DESCRIPTION, true, 15, SequenceDocument.Alphabet.PROTEIN,
            new a(true), false
    );

    /**
     * Same arguments as the protein factory except the nucleotide alphabet and a false flag for a.
     */
    private SequenceGraphFactory nucleotideIdentityGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Identity", IDENTITY_DESCRIPTION, true, 15, SequenceDocument.Alphabet.NUCLEOTIDE,
            new a(false), false
    );
}
