/*
 * Registers two identity graphs for alignments, one for protein and one for nucleotide, each built
 * from an IdentityScorer of the matching type and sharing one name and description. The host gets
 * both from getSequenceGraphFactories, while the other getters report the name, description,
 * version and supported API range.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SimilarityGraphPlugin extends NordedexGeneiousPlugin {

    /**
     * This text restates the thresholds in IdentityScorer.getColor, so a change to those
     * thresholds needs a matching change here.
     */
    private final static String IDENTITY_DESCRIPTION = "<html>Mean pairwise identity over all pairs in the column.<br>" +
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
        return "11.1.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.1112";
    }

    /**
     * The same two factory instances are returned on every call, since the fields are built once
     * per plugin instance.
     */
    public SequenceGraphFactory[] getSequenceGraphFactories() {        
        return new SequenceGraphFactory[] {proteinFactory, nucleotideFactory};
    }

    /**
     * The alphabet argument and the scorer's isProtein flag must agree, because the scorer picks
     * its residue type from that flag alone.
     */
    private SequenceGraphFactory proteinFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Identity", IDENTITY_DESCRIPTION,
            true, 15, SequenceDocument.Alphabet.PROTEIN, new IdentityScorer(true), false);
    private SequenceGraphFactory nucleotideFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Identity", IDENTITY_DESCRIPTION,
            true, 15, SequenceDocument.Alphabet.NUCLEOTIDE, new IdentityScorer(false), false);




}
