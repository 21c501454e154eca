/*
 * Registers a plugin that offers one sequence graph factory, which supplies a DnaHelixGraph for
 * residue-based views, while the getters return fixed plugin metadata.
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
     * Help text reuses the description string, so changing DESCRIPTION changes both.
     */
    public String getHelp() {
        return DESCRIPTION;
    }

    public String getVersion() {
        return "9.1.8";
    }

    public String getMinimumApiVersion() {
        return "4.918";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        SequenceGraphFactory graphFactory = new SequenceGraphFactory() {
            @Override
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean animated, boolean rotatable, boolean showBaseLabels) {
                // A graph is built only for a non-protein alphabet with animation off; for
                // example, a protein alphabet, or any animated view, yields null. The rotatable
                // and showBaseLabels flags do not affect the choice.
                return alphabet != SequenceDocument.Alphabet.PROTEIN && !animated? new DnaHelixGraph(): null;
            }
        };

        // The returned array always holds exactly this one factory.
        return new SequenceGraphFactory[]{graphFactory};
    }
}
