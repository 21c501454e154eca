/*
 * Registers the coverage plugin's name, description and API version range, and supplies one graph
 * factory and one annotation generator. The factory builds a CoverageGraph only when the residue
 * view is an alignment, passing along whether it is a contig; every other kind of view gets null.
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
        return "2026.1.4";
    }

    public String getMinimumApiVersion() {
        return "4.202614";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call builds a fresh array holding a new anonymous factory.
        return new SequenceGraphFactory[]{
                new SequenceGraphFactory() {
                    @Override
                    public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet residueType, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                        // The alphabet and chromatogram flags play no part in the choice.
                        if (isAlignment) {
                            // The contig flag is handed to the graph unchanged.
                            return new CoverageGraph(isContig);
                        } else {
                            return null;
                        }
                    }
                }
        };
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call returns a new generator instance.
        return new SequenceAnnotationGenerator[]{new CoverageAnnotationGenerator()};
    }
}
