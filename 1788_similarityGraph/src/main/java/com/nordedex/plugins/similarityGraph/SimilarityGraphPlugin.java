/*
 * Registers two alignment identity graphs with the host plugin framework, one for protein and one
 * for nucleotide alignments. Both factories share the same name, description and settings, and
 * differ only in alphabet and the flag given to IdentityMeasure. getSequenceGraphFactories hands
 * them to the host, while the version methods bound the API range the plugin accepts.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SimilarityGraphPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared HTML help text for both graphs; changing it alters what users read, not how columns
     * are scored or coloured here.
     */
    private static final String DESCRIPTION = "<html>Mean pairwise identity over all pairs in the column.<br>" +
            "Green: 100% identity<br>Greeny-brown: at least 30% and under 100% identity<br>Red: below 30% identity</html>";

    public String getName() {
        return "Similarity graph";
    }

    public String getDescription() {
        return "Provides a sequence similarity graph for alignments";
    }

    @Override
    public String getVersion() {
        return "2019.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.201921";
    }

    /**
     * Returns the same two field instances on every call, protein first.
     */
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {proteinIdentityFactory, nucleotideIdentityFactory};
    }

    /**
     * Fields are built once per plugin instance; IdentityMeasure gets true for the protein
     * alphabet and false for nucleotide.
     */
    private SequenceGraphFactory proteinIdentityFactory =
            DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Identity", DESCRIPTION, true, 15,
                    SequenceDocument.Alphabet.PROTEIN, new IdentityMeasure(true), false);
    private SequenceGraphFactory nucleotideIdentityFactory =
            DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Identity", DESCRIPTION, true, 15,
                    SequenceDocument.Alphabet.NUCLEOTIDE, new IdentityMeasure(false), false);
}
