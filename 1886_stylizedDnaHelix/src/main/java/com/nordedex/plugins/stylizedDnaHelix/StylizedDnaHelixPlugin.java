/*
 * Registers a plugin whose one sequence graph factory supplies a DnaHelixGraph for sequences that
 * are not protein and not shown as alignments; the other overrides return fixed metadata and API
 * version bounds.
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
        // Help text reuses the description constant, so editing DESCRIPTION changes both.
        return DESCRIPTION;
    }

    @Override
    public String getVersion() {
        return "2021.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }


    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        SequenceGraphFactory factory = new SequenceGraphFactory() {
            @Override
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean alignment, boolean isChromatogram, boolean isContig) {
                // Returning null gives no graph for this view, so alignments and protein sequences
                // get no helix; the chromatogram and contig flags do not affect the choice.
                if(alignment || alphabet == SequenceDocument.Alphabet.PROTEIN) {
                    return null;
                }
                return new DnaHelixGraph();
            }
        };
        return new SequenceGraphFactory[]{factory};
    }
}
