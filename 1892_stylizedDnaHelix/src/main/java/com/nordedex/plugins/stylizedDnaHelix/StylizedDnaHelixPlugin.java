/*
 * Registers a plugin that supplies the host with one sequence graph factory, which creates a
 * DnaHelixGraph for nucleotide sequences that are not alignments; the string getters give the
 * name, help text and version range shown for it.
 */
package com.nordedex.plugins.stylizedDnaHelix;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class StylizedDnaHelixPlugin extends NordedexGeneiousPlugin {


    public static final String DESCRIPTION="Displays a stylized view of a DNA Helix";


    public String getName() {
        return "Stylized DNA Helix";
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public String getHelp() {
        return "Displays a stylized view of a DNA Helix";
    }

    public String getVersion() {
        return "2026.1.1";
    }

    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public int getMaximumApiVersion() {
        // Major version 4 is the same major version that the minimum API string starts with.
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        SequenceGraphFactory factory =
                new SequenceGraphFactory() {
                    @Override
                    public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                        // Null means no graph. Protein sequences and alignments get none. The
                        // chromatogram and contig flags are ignored, so a nucleotide contig still
                        // gets a helix.
                        return (isAlignment || alphabet== SequenceDocument.Alphabet.PROTEIN) ? null : new DnaHelixGraph();
                    }
                };
        return new SequenceGraphFactory[]{factory};
    }

}
