/*
 * Registers a plugin that reports its name, help text, version and API bounds, and supplies one
 * sequence graph factory. That factory builds a new DnaHelixGraph for each request that is neither
 * an alignment nor a protein sequence.
 */
package com.nordedex.plugins.stylizedDnaHelix;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class StylizedDnaHelixPlugin extends NordedexGeneiousPlugin {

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
        return "2021.0.3";
    }

    public String getMinimumApiVersion() {
        return "4.202103";
    }

    /**
     * The maximum is a bare major number, while the minimum is a string that also starts with
     * major 4.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        SequenceGraphFactory sequenceGraphFactory = new SequenceGraphFactory() {
            @Override
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                // Alignments and protein alphabets get null instead of a graph; the chromatogram
                // and contig flags never change the outcome.
                if(isAlignment || alphabet == SequenceDocument.Alphabet.PROTEIN) {
                    return null;
                }
                return new DnaHelixGraph();
            }
        };
        return new SequenceGraphFactory[]{sequenceGraphFactory};
    }
}
