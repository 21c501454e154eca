/*
 * Registers a plugin that supplies a single sequence graph factory, which builds a
 * SequenceLogoGraph only for alignments, passing along whether the alphabet is protein plus the
 * chromatogram and contig flags.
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
        return "2026.1.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202615";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {sequenceGraphFactory};
    }
    
    /**
     * Created once per plugin instance, so every call to getSequenceGraphFactories returns a new
     * array holding this same factory.
     */
    private SequenceGraphFactory sequenceGraphFactory = new SequenceGraphFactory() {
        @Override
        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
            if(isAlignment) {
                // Any alphabet other than PROTEIN yields false here.
                return new SequenceLogoGraph(alphabet.equals(SequenceDocument.Alphabet.PROTEIN), isChromatogram, isContig);
            }

            // Non-alignment sequences get null, meaning no logo graph for them.
            return null;
        }
    };
}
