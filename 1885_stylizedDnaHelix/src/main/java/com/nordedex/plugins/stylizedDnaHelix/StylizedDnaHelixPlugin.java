/*
 * Registers a plugin that reports its name, text, version and API range, and supplies one graph
 * factory that creates a DnaHelixGraph for suitable sequences.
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

    /**
     * Help reuses DESCRIPTION, so editing that constant changes both texts.
     */
    public String getHelp() {
        return DESCRIPTION;
    }

    public String getVersion() {
        return "2025.2.2";
    }

    public String getMinimumApiVersion() {
        return "4.202522";
    }

    /**
     * The upper bound is an int major version, unlike the string minimum above.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        SequenceGraphFactory factory = new SequenceGraphFactory() {
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                // Alignments and protein sequences get null, meaning no graph; any other case,
                // including chromatograms and contigs, gets a new DnaHelixGraph each call.
                if (isAlignment || alphabet == SequenceDocument.Alphabet.PROTEIN) {
                    return null;
                }
                return new DnaHelixGraph();
            }
        };
        return new SequenceGraphFactory[]{factory};
    }

}
