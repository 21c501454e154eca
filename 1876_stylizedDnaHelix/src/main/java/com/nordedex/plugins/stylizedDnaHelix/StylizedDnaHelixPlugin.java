/*
 * Registers a sequence graph with the host plugin framework and reports the plugin's fixed name,
 * help text, version and API range. Its one factory creates a DnaHelixGraph for single sequences
 * that aren't protein, and declines all others.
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

    public String getDescription() {
        return "Displays a stylized view of a DNA Helix";
    }

    @Override
    public String getHelp() {
        return "Displays a stylized view of a DNA Helix";
    }

    @Override
    public String getVersion() {
        return "2026.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // A new anonymous factory is built on each call, so callers get a fresh instance every
        // time.
        SequenceGraphFactory graphFactory = new SequenceGraphFactory() {
            @Override
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                // The chromatogram and contig flags don't affect the choice, so a non-alignment
                // nucleotide chromatogram still gets the helix graph.
                if(!isAlignment && alphabet != SequenceDocument.Alphabet.PROTEIN ) {
                    return (new DnaHelixGraph());
                }

                // Returning null means no helix graph is offered for alignments or protein
                // sequences.
                return null;
            }
        };

        return(new SequenceGraphFactory[] {graphFactory});
    }


}
