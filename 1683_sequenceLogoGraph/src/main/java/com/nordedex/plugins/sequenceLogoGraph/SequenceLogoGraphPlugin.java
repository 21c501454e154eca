/*
 * Registers a plugin whose single graph factory supplies a sequence logo graph to the host.
 * getSequenceGraphFactories hands out that factory, which builds a SequenceLogoGraph only for
 * alignments and returns null for other sequences.
 */
package com.nordedex.plugins.sequenceLogoGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SequenceLogoGraphPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Sequence logo graph";
    }

    @Override
    public String getDescription() {
        return "Provides the sequence logo graph";
    }

    @Override
    public String getVersion() {
        return "2026.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call builds a new array, but it always holds the same factory instance created with
        // the plugin.
        return new SequenceGraphFactory[]{sequenceGraphFactory};
    }

    private SequenceGraphFactory sequenceGraphFactory = new SequenceGraphFactory() {
        @Override
        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment,
                                                     boolean isChromatogramAvailable, boolean isContig) {
            if(isAlignment) {
                // Only the PROTEIN alphabet sets the first flag, so a nucleotide alignment gets
                // false; the chromatogram and contig flags pass through unchanged.
                return new SequenceLogoGraph(alphabet.equals(SequenceDocument.Alphabet.PROTEIN), isChromatogramAvailable, isContig);
            }
            return null;
        }
    };
}
