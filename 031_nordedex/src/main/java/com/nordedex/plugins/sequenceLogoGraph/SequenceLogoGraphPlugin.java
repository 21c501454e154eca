/*
 * Registers the sequence logo as a plugin and offers one factory. For residue views that have
 * graphs, it builds a SequenceLogoGraph in protein mode for protein alphabets and nucleotide mode
 * otherwise.
 */
package com.nordedex.plugins.sequenceLogoGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

/**
 * A plugin providing the sequence logo graph.
 *
 */
public class SequenceLogoGraphPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Sequence logo graph";
    }

    public String getDescription() {
        return "Provides the sequence logo graph";
    }

    public String getVersion() {
        return "4.6.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.6";
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{factory};
    }


    private SequenceGraphFactory factory = new SequenceGraphFactory() {
        @SuppressWarnings({"SimplifiableIfStatement"})
        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean hasGraphs, boolean qualityAvailable, boolean contig) {
            // Views without graphs get no logo.
            if (!hasGraphs) {
                return null;
            }
            // qualityAvailable decides whether the graph offers the weight-by-quality option.
            return new SequenceLogoGraph(alphabet.equals(SequenceDocument.Alphabet.PROTEIN), qualityAvailable, contig);
        }

    };


}
