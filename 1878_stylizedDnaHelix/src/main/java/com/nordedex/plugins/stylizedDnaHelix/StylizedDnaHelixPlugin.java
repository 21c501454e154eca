/*
 * Registers a plugin that supplies one sequence graph factory, which hands the host a
 * DnaHelixGraph for non-aligned, non-protein sequences and null otherwise; the other methods
 * return fixed name, description, help and version values.
 */
package com.nordedex.plugins.stylizedDnaHelix;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class StylizedDnaHelixPlugin extends NordedexGeneiousPlugin {
    public static final String NAME = "Stylized DNA Helix";
    public static final String DESCRIPTION = "Displays a stylized view of a DNA Helix";

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Help reuses DESCRIPTION, so editing that constant changes both texts.
     */
    public String getHelp() {
        return DESCRIPTION;
    }

    public String getVersion() {
        return "11.1.5";
    }

    public String getMinimumApiVersion() {
        return "4.1115";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        SequenceGraphFactory factory = new SequenceGraphFactory() {
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                // Null declines the sequence; the chromatogram and contig flags are never checked,
                // so those still get a helix.
                if(isAlignment || alphabet == SequenceDocument.Alphabet.PROTEIN) {
                    return null;
                }
                // Each call builds a separate graph instance.
                return new DnaHelixGraph();
            }
        };

        return new SequenceGraphFactory[] {factory};
    }
}
