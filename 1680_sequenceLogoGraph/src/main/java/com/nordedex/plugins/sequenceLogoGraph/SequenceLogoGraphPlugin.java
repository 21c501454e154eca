/*
 * Registers a plugin that supplies one residue-based graph factory, which builds a sequence logo
 * graph for alignments and returns null otherwise.
 */
package com.nordedex.plugins.sequenceLogoGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SequenceLogoGraphPlugin extends NordedexGeneiousPlugin {
    public String getName() { return "Sequence logo graph";}
    public String getDescription() { return "Provides the sequence logo graph"; }
    public String getVersion() { return "11.0.5"; }
    public int getMaximumApiVersion() { return 4; }
    public String getMinimumApiVersion() { return "4.1105"; }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // A new array is built on each call, but it always holds the same single factory instance.
        return new SequenceGraphFactory[]{graphFactory};
    }

    private SequenceGraphFactory graphFactory = new SequenceGraphFactory() {
        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
            // Only alignments get a graph; a non-alignment input returns null.
            if(isAlignment) {
                // The first flag is true only for the PROTEIN alphabet; the chromatogram and
                // contig flags pass through unchanged.
                return new SequenceLogoGraph(alphabet.equals(SequenceDocument.Alphabet.PROTEIN), isChromatogram, isContig);
            } else {
                return null;
            }
        }
    };
}
