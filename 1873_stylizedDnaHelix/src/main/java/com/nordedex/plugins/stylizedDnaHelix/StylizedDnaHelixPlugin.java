/*
 * Registers a plugin whose one sequence graph factory creates a DnaHelixGraph for residue views,
 * except for protein alphabets and one-document-per-sequence alignments.
 */
package com.nordedex.plugins.stylizedDnaHelix;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

/**
 * Adds a new view of a sequence
 */
public class StylizedDnaHelixPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by getDescription and getHelp, so both return the same text.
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
        return "2027.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202701";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new anonymous factory and a new array.
     */
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        SequenceGraphFactory view = new SequenceGraphFactory() {

            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isOneDocPerSequenceAlignment,
                                                         boolean isOneDocPerSequenceChromatogram, boolean isOneDocPerSequenceContig) {
                // Returns null instead of a graph in these two cases; the chromatogram and contig
                // flags are not checked, so those views still get a helix.
                if(isOneDocPerSequenceAlignment || alphabet == SequenceDocument.Alphabet.PROTEIN) {
                    return null;
                } else {
                    return new DnaHelixGraph();
                }
            }
        };
        // The array holds exactly one factory.
        return new SequenceGraphFactory[]{view};
    }
}
