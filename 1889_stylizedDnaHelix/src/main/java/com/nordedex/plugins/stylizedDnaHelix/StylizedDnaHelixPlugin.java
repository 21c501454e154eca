/*
 * Registers a plugin that names and describes a stylized DNA helix view and supplies one sequence
 * graph factory, which hands out a new DnaHelixGraph for each non-alignment, non-protein sequence.
 */
package com.nordedex.plugins.stylizedDnaHelix;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class StylizedDnaHelixPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by getDescription and getHelp, so both texts change together.
     */
    public final static String DESCRIPTION = "Displays a stylized view of a DNA Helix";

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
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // A new anonymous factory is built on every call to getSequenceGraphFactories.
        SequenceGraphFactory factory = new SequenceGraphFactory() {
            @Override
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                // Only single non-protein sequences get a helix graph
                if(isAlignment || alphabet == SequenceDocument.Alphabet.PROTEIN) {
                    // The chromatogram and contig flags play no part here; only the alignment flag
                    // or a protein alphabet leads to null.
                    return null;
                }
                return new DnaHelixGraph();
            }
        };
        return new SequenceGraphFactory[]{factory};
    }
}
