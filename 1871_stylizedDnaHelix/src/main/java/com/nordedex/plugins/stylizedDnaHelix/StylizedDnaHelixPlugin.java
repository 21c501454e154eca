/*
 * Registers the helix graph with the host as a plugin, supplying its name, description and API
 * bounds. It offers one sequence graph factory that builds a new DnaHelixGraph for each request it
 * accepts.
 */
package com.nordedex.plugins.stylizedDnaHelix;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class StylizedDnaHelixPlugin extends NordedexGeneiousPlugin {
    public static final String displayName = "Stylized DNA Helix";
    public static final String description = "Displays a stylized view of a DNA Helix";


    @Override
    public String getName() {
        return "Stylized DNA Helix";
    }

    @Override
    public String getDescription() {
        return "Displays a stylized view of a DNA Helix";
    }

    @Override
    public String getHelp() {
        return "Displays a stylized view of a DNA Helix";
    }

    @Override
    public String getVersion() {
        return "5.6.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.62";
    }


    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        SequenceGraphFactory stylizedHelixFactory = new SequenceGraphFactory() {
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean forBlastResults, boolean forSequenceAlignmentResults, boolean showPerRow) {
                // Returns no graph for BLAST results or protein sequences, so the helix is offered
                // only for other alphabets; the alignment and per-row flags do not affect the
                // choice.
                if (forBlastResults ||  alphabet == SequenceDocument.Alphabet.PROTEIN) return null;

                return new DnaHelixGraph();
            }
        };

        return new SequenceGraphFactory[] { stylizedHelixFactory };
    }

}
