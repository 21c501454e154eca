/*
 * Registers a plugin whose one sequence graph factory builds a sequence logo graph, but only for
 * alignments. The rest of the class returns fixed name, description, version and API bounds.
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
        return "2027.0.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call wraps the same factory instance held in the field below.
        return new SequenceGraphFactory[]{sequenceGraphFactory};
    }

    private SequenceGraphFactory sequenceGraphFactory = new SequenceGraphFactory() {
        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
            if(isAlignment) {
                // Any alphabet other than PROTEIN yields false here, so nucleotide alignments get
                // the non-protein logo.
                return new SequenceLogoGraph(alphabet.equals(SequenceDocument.Alphabet.PROTEIN), isChromatogram, isContig);
            }
            // When isAlignment is false, null is returned instead of a graph.
            return null;
        }
    };
}
