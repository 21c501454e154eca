/*
 * Registers a plugin whose only contribution is one sequence graph factory, and that factory hands
 * out a fresh DnaHelixGraph per request. Alignments and protein alphabets get null, which means no
 * helix graph; chromatograms and contigs are not checked, so they still get one. The name,
 * description and help all return the same constants, and the version strings are returned as
 * literals.
 */
package com.nordedex.plugins.stylizedDnaHelix;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class StylizedDnaHelixPlugin extends NordedexGeneiousPlugin {

    public static final String NAME = "Stylized DNA Helix";
    public static final String DESCRIPTION = "Displays a stylized view of a DNA Helix";

    @Override
    public String getName() {
        return NAME;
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
        return "11.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1105";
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
                // Returning null here means no graph is offered for this combination of alphabet
                // and layout.
                if (isAlignment || alphabet == SequenceDocument.Alphabet.PROTEIN) {
                    return null;
                }

                // A new instance per call, so each view keeps its own animation and option state.
                return new DnaHelixGraph();
            }
        };

        return new SequenceGraphFactory[] { factory };
    }
}
