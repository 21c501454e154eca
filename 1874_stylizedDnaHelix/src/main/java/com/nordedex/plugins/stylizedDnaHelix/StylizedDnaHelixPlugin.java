/*
 * Registers a plugin that reports a fixed name, description, help text, version and API range, and
 * supplies one sequence graph factory. That factory gives a DnaHelixGraph for residue-based views
 * of non-protein sequences that are not alignments, and null for any other view.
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
        return "2025.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {

        // Offers the helix graph for non-protein sequences that are not alignments
        class GraphFactory extends SequenceGraphFactory {

            @Override
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                // The chromatogram and contig flags are ignored, so a nucleotide contig still gets
                // the graph unless it is also flagged as an alignment.
                if (alphabet != SequenceDocument.Alphabet.PROTEIN && !isAlignment) {
                    return new DnaHelixGraph();
                }
                return null;
            }
        }

        // Each call builds a new array holding one new factory.
        return new SequenceGraphFactory[] { new GraphFactory() };
    }
}
