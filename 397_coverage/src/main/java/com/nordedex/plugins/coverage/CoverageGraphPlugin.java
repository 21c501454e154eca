/*
 * Registers a coverage plugin with the host by supplying its name, description, version bounds,
 * one sequence graph factory and one annotation generator. The factory decides per sequence
 * whether to build a CoverageGraph.
 */
package com.nordedex.plugins.coverage;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class CoverageGraphPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Coverage Graph";
    }

    public String getDescription() {
        return "Displays a graph of sequence coverage in contigs/alignments";
    }

    public String getVersion() {
        return "2020.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.202005";
    }

    /**
     * The maximum is given only as the major API number 4, while the minimum above is a string
     * with a finer version.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceGraphFactory[] getSequenceGraphFactories(){
        return new SequenceGraphFactory[]{new SequenceGraphFactory() {
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean sequenceIsAlignment, boolean hasChromatogram, boolean hasDiscreteTypes) {
                // The coverage graph is only offered for alignments
                if (sequenceIsAlignment) {
                    // Only the discrete-types flag is passed on; the alphabet and chromatogram
                    // flags are ignored.
                    return new CoverageGraph(hasDiscreteTypes);
                } else {
                    // Non-alignment sequences get no graph from this factory.
                    return null;
                }
            }
        }};
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators(){
        // Each call creates a new generator instance.
        return new SequenceAnnotationGenerator[]{new CoverageAnnotationGenerator()};
    }

}
