/*
 * Declares a plugin that contributes one sequence graph factory, which builds a sequence logo
 * graph only for alignment views and returns null for any other residue-based view.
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
        return "2021.0.3";
    }

    /**
     * The supported API range pairs an integer maximum with a dotted string minimum, and both stay
     * within major version 4.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }


    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call builds a new array, but it always holds the same single factory instance.
        return new SequenceGraphFactory[] { sequenceLogoGraphFactory };
    }

    private SequenceGraphFactory sequenceLogoGraphFactory = new SequenceGraphFactory() {
        @Override
        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean alignment, boolean hasChromatogram, boolean contiguousAssembly) {
            // The logo graph is only offered for alignments
            if (alignment) {
                // The protein flag is true only for the PROTEIN alphabet, so every other alphabet
                // yields false, while the chromatogram and assembly flags pass through unchanged.
                return new SequenceLogoGraph(alphabet.equals(SequenceDocument.Alphabet.PROTEIN), hasChromatogram, contiguousAssembly);
            } else {
                // Null means no logo graph is offered for this view.
                return null;
            }
        }
    };
}
