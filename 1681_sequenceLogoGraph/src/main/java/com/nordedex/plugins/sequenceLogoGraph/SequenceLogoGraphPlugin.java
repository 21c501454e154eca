/*
 * Registers a plugin whose only contribution is one sequence graph factory, which builds a
 * SequenceLogoGraph for alignments and offers nothing for other sequence views.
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
        return "2027.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Wraps the single factory held in the field below, so every call returns a new
        // one-element array around the same factory instance.
        return new SequenceGraphFactory[]{graphFactory};
    }


   private SequenceGraphFactory graphFactory = new SequenceGraphFactory() {
        @Override
        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
            // Returning null for non-alignments means no logo graph is created for those views.
            if(isAlignment) {
                // The protein flag is true only for the PROTEIN alphabet, and any other alphabet
                // passes false.
                return new SequenceLogoGraph(alphabet.equals(SequenceDocument.Alphabet.PROTEIN), isChromatogram, isContig);
            }
            return null;
        }
    };
}
