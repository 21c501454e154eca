/*
 * Registers one sequence graph factory with the host application, which offers a sequence logo
 * graph for alignments only. The factory is held in a field and returned in a one-element array.
 * The factory tells the graph whether the alphabet is protein and passes both quality flags
 * through unchanged.
 */
package com.nordedex.plugins.sequenceLogoGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SequenceLogoGraphPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Sequence logo graph";
    }

    public String getDescription() {
        return "Provides the sequence logo graph";
    }

    public String getVersion() {
        return "4.7.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.8";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{graphFactory};
    }


    private SequenceGraphFactory graphFactory = new SequenceGraphFactory() {

        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean handlesQualityScores, boolean qualityEnabled) {
            // Any input that is not an alignment gets null, so no logo graph is built for it.
            if (isAlignment) {
                return new SequenceLogoGraph(alphabet.equals(SequenceDocument.Alphabet.PROTEIN), handlesQualityScores, qualityEnabled);
            }
            return null;
        }
    };
}
