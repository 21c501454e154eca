/*
 * Registers a plugin that, apart from its name, description and version metadata, offers one
 * sequence graph factory, which supplies a DnaHelixGraph for sequences that are neither alignments
 * nor protein.
 */
package com.nordedex.plugins.stylizedDnaHelix;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class StylizedDnaHelixPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by getDescription and getHelp, so both return this same text.
     */
    public static final String DESCRIPTION = "Displays a stylized view of a DNA Helix";

    public String getName() {
        return "Stylized DNA Helix";
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public String getHelp() {
        return DESCRIPTION;
    }

    public String getVersion() {
        return "2025.2.1";
    }

    public String getMinimumApiVersion() {
        return "4.202521";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        SequenceGraphFactory factory = new SequenceGraphFactory() {
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                // Null means no graph for this sequence; only the alignment flag and the protein
                // alphabet exclude it, so a nucleotide contig or chromatogram still gets a helix.
                return !isAlignment && alphabet != SequenceDocument.Alphabet.PROTEIN ? new DnaHelixGraph() : null;
            }
        };
        // Each call builds a new factory instance and array.
        return new SequenceGraphFactory[] { factory };
    }
}
