/*
 * Registers a Geneious plugin that reports its name, description, help text, version and API
 * bounds, and contributes one sequence graph factory. That factory builds a DnaHelixGraph for
 * residue-based views of non-protein sequences outside alignments, and returns null otherwise.
 */
package com.nordedex.plugins.stylizedDnaHelix;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class StylizedDnaHelixPlugin extends NordedexGeneiousPlugin {
    /**
     * Shared by getDescription and getHelp, so both return identical text.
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
        return "2027.0.2";
    }

    public String getMinimumApiVersion() {
        return "4.202702";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{
                new SequenceGraphFactory() {
                    @Override
                    public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment,
                                                                 boolean isChromatogram, boolean isContig) {
                        // Only alignment status and protein alphabet are checked; chromatogram and
                        // contig flags are ignored, so a nucleotide contig still gets a helix.
                        if (isAlignment || alphabet == SequenceDocument.Alphabet.PROTEIN) {
                            return null;
                        }

                        // Each call builds a fresh graph rather than reusing one.
                        return new DnaHelixGraph();
                    }
                }
        };
    }
}
