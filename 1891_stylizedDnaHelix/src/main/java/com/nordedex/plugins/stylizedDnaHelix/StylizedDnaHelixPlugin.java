/*
 * Declares a plugin whose only contribution beyond its metadata is one sequence graph factory.
 * That factory answers each residue-based graph request with a new DnaHelixGraph, except for
 * alignments and protein sequences, where it returns null.
 */
package com.nordedex.plugins.stylizedDnaHelix;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class StylizedDnaHelixPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by getDescription and getHelp, so both return the same text.
     */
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
        return "2027.0.0";
    }

    public String getMinimumApiVersion() {
        return "4.202700";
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
                // Only the alignment flag and the protein alphabet decide this; the chromatogram
                // and contig flags never change the result.
                if(isAlignment || alphabet == SequenceDocument.Alphabet.PROTEIN) {
                    return null;
                }
                return new DnaHelixGraph();
            }
        };
        // One factory, so the array always has exactly one element.
        return new SequenceGraphFactory[] { factory };
    }
}
