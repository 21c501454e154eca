/*
 * Registers a plugin that supplies two alignment graph factories, both titled Identity and sharing
 * one HTML description, one for the protein alphabet and one for nucleotides. Each factory is
 * built once per plugin instance, when its field is initialised, and getSequenceGraphFactories
 * returns those same two objects in a new array on every call.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SimilarityGraphPlugin extends NordedexGeneiousPlugin {

    /**
     * Display text shared by both factories; nothing in this class applies the 30% or 100%
     * thresholds it describes.
     */
    private static final String DESCRIPTION = "<html>Mean pairwise identity over all pairs in the column.<br>" +
            "Green: 100% identity<br>" +
            "Greeny-brown: at least 30% and under 100% identity<br>" +
            "Red: below 30% identity" +
            "</html>";

    public String getName() {
        return "Similarity graph";
    }

    public String getDescription() {
        return "Provides a sequence similarity graph for alignments";
    }

    @Override
    public String getVersion() {
        return "11.0.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1105";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {
                proteinFactory,
                nucleotideFactory
        };
    }
    
    /**
     * The two factories differ only in alphabet and in the flag passed to IdentityCalculator: true
     * for protein, false for nucleotide.
     */
    private SequenceGraphFactory proteinFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory
            ("Identity", DESCRIPTION, true, 15, SequenceDocument.Alphabet.PROTEIN,
                    new IdentityCalculator(true), false);
    private SequenceGraphFactory nucleotideFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory
            ("Identity", DESCRIPTION, true, 15, SequenceDocument.Alphabet.NUCLEOTIDE,
                    new IdentityCalculator(false), false);
}
