/*
 * Registers a Geneious plugin with fixed name, description, help and version strings, and supplies
 * one sequence graph factory. The factory is consulted per sequence type and hands back a new
 * DnaHelixGraph only for non-alignment, non-protein sequences.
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
        return "Displays a stylized view of a DNA Helix";
    }

    public String getVersion() {
        return "2026.1.4";
    }

    public String getMinimumApiVersion() {
        return "4.202614";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        SequenceGraphFactory factory = new SequenceGraphFactory() {
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) { //Take the alphabet and return a graph if it is a graphable thing
                // Alignments and protein alphabets get null, so no graph is offered for them.
                // Every other case gets a graph, and the chromatogram and contig flags are
                // ignored.
                if(isAlignment || alphabet == SequenceDocument.Alphabet.PROTEIN) {
                    return null;
                }
                else {
                   return new DnaHelixGraph();
                }
            }            
        };
        // Each call builds a new anonymous factory and returns it in a one-element array.
        return new SequenceGraphFactory[]{factory};
    }

}
