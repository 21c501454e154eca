/*
 * Registers two alignment identity graphs with the host, one for protein and one for nucleotide
 * alignments, under the same name and HTML description. getSequenceGraphFactories hands back
 * factories built in field initializers. They differ only in alphabet and in the flag passed to
 * IdentityColorScheme. The other overrides report the plugin's name, description, version and
 * supported API range.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SimilarityGraphPlugin extends NordedexGeneiousPlugin {

    /**
     * Both factories share this text, so editing the listed bands changes what users see for
     * protein and nucleotide graphs alike.
     */
    private static final String IDENTITY_DESCRIPTION =
            "<html>" +
            "Mean pairwise identity over all pairs in the column.<br>" +
            "Green: 100% identity<br>" +
            "Greeny-brown: at least 30% and under 100% identity<br>" +
            "Red: below 30% identity" +
            "</html>";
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
        return "2021.0.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call returns the same two instances, created once per plugin object when its fields
        // initialise.
        return new SequenceGraphFactory[]{
            proteinIdentityGraphFactory,
            nucleotideIdentityGraphFactory,
        };
    }

    private SequenceGraphFactory proteinIdentityGraphFactory =
        DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Identity",
            IDENTITY_DESCRIPTION,
            true,
            15,
            SequenceDocument.Alphabet.PROTEIN,
            new IdentityColorScheme(true),
            false);

    /**
     * Mirrors the protein factory except for the nucleotide alphabet and the false colour-scheme
     * flag.
     */
    private SequenceGraphFactory nucleotideIdentityGraphFactory =
        DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Identity",
            IDENTITY_DESCRIPTION,
            true,
            15,
            SequenceDocument.Alphabet.NUCLEOTIDE,
            new IdentityColorScheme(false),
            false);

}
