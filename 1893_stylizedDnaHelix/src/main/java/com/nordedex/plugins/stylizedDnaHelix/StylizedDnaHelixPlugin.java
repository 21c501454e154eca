/*
 * Plugin that gives the host one sequence graph factory, which builds a DnaHelixGraph for
 * sequences that are neither aligned nor protein. The name, description, help and version values
 * are fixed strings, and help reuses the description text.
 */
package com.nordedex.plugins.stylizedDnaHelix;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class StylizedDnaHelixPlugin extends NordedexGeneiousPlugin {
    
    public static final String DESCRIPTION = "Displays a stylized view of a DNA Helix";

    public String getName() {
        return "Stylized DNA Helix";
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public String getHelp() {
        return DESCRIPTION;
    }

    public String getVersion() {
        return "2026.0.2";
    }

    public String getMinimumApiVersion() {
        return "4.202602";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        final SequenceGraphFactory sequenceGraphFactory = new SequenceGraphFactory() {
            public SequenceGraph createResidueBasedGraph(final SequenceDocument.Alphabet alphabet, boolean isAligned, boolean isChromatogram, boolean isContig) {
                // Returning null gives no graph for aligned input or protein alphabets. The
                // chromatogram and contig flags do not affect the choice.
                if(isAligned || alphabet == SequenceDocument.Alphabet.PROTEIN) {
                    return null;
                }
                
                // Each call builds a new graph, so separate views share no graph state.
                return new DnaHelixGraph();
                
            }
        };

        // The array holds only the single anonymous factory.
        return new SequenceGraphFactory[] {sequenceGraphFactory};
    }
}
