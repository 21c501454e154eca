/*
 * Registers a plugin with fixed name, description and version strings, plus one sequence graph
 * factory that hands out a helix graph for unaligned non-protein sequences and null otherwise.
 */
package com.nordedex.plugins.stylizedDnaHelix;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class StylizedDnaHelixPlugin extends NordedexGeneiousPlugin {
    /**
     * Returned by both getDescription and getHelp, so the two texts always match.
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
        return "2020.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // The chromatogram and contig flags are ignored; only alignment and alphabet decide the
        // result.
        SequenceGraphFactory sequenceGraphFactory = new SequenceGraphFactory() {
            @Override
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean possiblyAligned, boolean isChromatogram, boolean isContig) {
                // For example, an unaligned nucleotide sequence gets a new DnaHelixGraph on every
                // call, while protein or possibly aligned input falls through to null.
                if (!possiblyAligned && alphabet != SequenceDocument.Alphabet.PROTEIN) {
                    return new DnaHelixGraph();
                }
                return null;
            }
        };
        return new SequenceGraphFactory[]{sequenceGraphFactory};
    }
}
