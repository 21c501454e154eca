/*
 * Registers a Geneious plugin whose metadata methods return fixed strings and whose only
 * contribution is one sequence graph factory. That factory builds a DnaHelixGraph for each
 * request, or returns null for alignments and protein sequences.
 */
package com.nordedex.plugins.stylizedDnaHelix;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class StylizedDnaHelixPlugin extends NordedexGeneiousPlugin {
    /**
     * getDescription returns this constant, but getHelp repeats the text as its own literal, so
     * editing one leaves the other unchanged.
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
        return "Displays a stylized view of a DNA Helix";
    }

    @Override
    public String getVersion() {
        return "2026.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // The anonymous factory holds no state, so every accepted call builds a fresh graph.
        SequenceGraphFactory dnaHelixGraph = new SequenceGraphFactory() {
            @Override
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                // only single non-protein sequences get a helix graph
                if(isAlignment || alphabet == SequenceDocument.Alphabet.PROTEIN) {
                    return null;
                }
                return new DnaHelixGraph();
            }
        };
        return new SequenceGraphFactory[]{dnaHelixGraph};
    }
}
