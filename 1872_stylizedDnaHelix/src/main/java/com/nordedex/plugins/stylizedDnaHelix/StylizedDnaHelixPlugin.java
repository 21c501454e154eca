/*
 * Registers a plugin whose single sequence graph factory gives a DnaHelixGraph to any non-protein
 * sequence that is not an alignment, and gives null otherwise; the other overrides return fixed
 * strings or numbers.
 */
package com.nordedex.plugins.stylizedDnaHelix;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class StylizedDnaHelixPlugin extends NordedexGeneiousPlugin {

    /**
     * Returned by both getDescription and getHelp, so editing it changes both texts.
     */
    public static final String DESCRIPTION = "Displays a stylized view of a DNA Helix";

    @Override
    public String getName() {
        return "Stylized DNA Helix";
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getHelp() {
        return DESCRIPTION;
    }

    @Override
    public String getVersion() {
        return "2026.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        SequenceGraphFactory factory = new SequenceGraphFactory() {

            // The chromatogram and contig flags are ignored, so a nucleotide chromatogram that is
            // not an alignment still gets a helix graph.
            @Override
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                // Only single, non-protein sequences get the helix graph
                return !isAlignment && alphabet != SequenceDocument.Alphabet.PROTEIN ? new DnaHelixGraph() : null;
            }

        };
        // Each call builds a new anonymous factory and returns it as a one-element array.
        return new SequenceGraphFactory[]{factory};
    }
}
