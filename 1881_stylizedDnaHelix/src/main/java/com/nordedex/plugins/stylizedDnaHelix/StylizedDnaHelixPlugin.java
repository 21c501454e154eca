/*
 * Registers a plugin with fixed name, help and version strings that contributes one sequence graph
 * factory, which supplies the host with a new DnaHelixGraph for suitable sequences.
 */
package com.nordedex.plugins.stylizedDnaHelix;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class StylizedDnaHelixPlugin extends NordedexGeneiousPlugin {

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
        return "2020.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    /**
     * Unlike the string minimum, the maximum is an int major version; 4 matches the leading 4 of
     * the minimum.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        SequenceGraphFactory factory = new SequenceGraphFactory() {
            @Override
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {

                // Chromatogram and contig flags are ignored, so a nucleotide contig still gets a
                // fresh graph, while any alignment or protein sequence gets null.
                if(isAlignment == false && alphabet != SequenceDocument.Alphabet.PROTEIN) return new DnaHelixGraph();
                else return null;
            }
        };
        return new SequenceGraphFactory[] {factory};
    }
}
