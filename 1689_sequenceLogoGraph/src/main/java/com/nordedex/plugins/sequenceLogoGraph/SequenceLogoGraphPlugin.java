/*
 * Registers a plugin whose single graph factory builds a sequence logo graph only for alignments,
 * telling it whether the alphabet is protein.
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
        return "2021.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call makes a new array, but it always holds the same shared factory instance.
        return new SequenceGraphFactory[] { sequenceGraphFactory };
    }

    private SequenceGraphFactory sequenceGraphFactory = new SequenceGraphFactory() {
        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
            // The protein flag is true only when the alphabet equals PROTEIN; the chromatogram and
            // contig flags pass through unchanged.
            if(isAlignment) {
                return new SequenceLogoGraph(alphabet.equals(SequenceDocument.Alphabet.PROTEIN), isChromatogram, isContig);
            }
            // Non-alignment sequences get null, so no graph is offered for them.
            return null;
        }
    };
}
