/*
 * Declares the plugin to the host, supplying its name, description, help text, version bounds and
 * one sequence graph factory. That factory decides per sequence whether to draw the helix: it
 * builds a new DnaHelixGraph for any non-alignment sequence whose alphabet is not protein, and
 * returns null otherwise.
 */
package com.nordedex.plugins.stylizedDnaHelix;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class StylizedDnaHelixPlugin extends NordedexGeneiousPlugin {

    /**
     * Returned by both getDescription and getHelp, so help text changes with it.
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
        return "2025.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        SequenceGraphFactory factory = new SequenceGraphFactory() {

            @Override
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                // Any alphabet other than PROTEIN passes, so a nucleotide contig gets a graph
                // while a nucleotide alignment or a protein sequence gets null.
                if(!isAlignment && alphabet != SequenceDocument.Alphabet.PROTEIN) {
                    return new DnaHelixGraph();
                }
                return null;
            }
        };
        // Each call builds a new factory inside a one-element array.
        return new SequenceGraphFactory[] {factory};
    }
}
