/*
 * Describes a plugin by name, description, help text and version bounds, and supplies one sequence
 * graph factory. That factory builds a helix graph only for single sequences whose alphabet is not
 * protein.
 */
package com.nordedex.plugins.stylizedDnaHelix;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class StylizedDnaHelixPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by getName, so the constant and the reported name stay identical.
     */
    public static final String NAME = "Stylized DNA Helix";

    public static final String DESCRIPTION = "Displays a stylized view of a DNA Helix";

        /** Get a short, one-line name for the plugin. */
        public String getName() {
            return NAME;
        }

        /** Get a one-line description of the plugin. */
        public String getDescription() {
            return DESCRIPTION;
        }

        /** Get a description of how to use the plugin. */
        public String getHelp() {
            // Help text reuses the one-line description.
            return DESCRIPTION;
        }

        public String getVersion() {
            return "11.1.2";
        }

    public String getMinimumApiVersion() {
        return "4.1112";
    }

    public int getMaximumApiVersion(){return 4;}

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        SequenceGraphFactory factory = new SequenceGraphFactory() {
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean showTickMarks, boolean constrainToScreenWidth) {
                // Alignments and protein sequences get null instead of a graph, so only
                // non-protein, non-alignment sequences reach the helix.
                if (isAlignment || alphabet == SequenceDocument.Alphabet.PROTEIN) {
                    return null;
                } else {
                    // Each call creates a fresh graph instance.
                    return new DnaHelixGraph();
                }
            }
        };
        // A one-element array, since the plugin offers exactly this factory.
        return new SequenceGraphFactory[]{factory};
    }
}
