/*
 * Registers a coverage plugin: it supplies its name, description, plugin version and API
 * compatibility range, and contributes one sequence graph factory and one annotation generator.
 * The factory builds a CoverageGraph only for alignment views.
 */
package com.nordedex.plugins.coverage;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class CoverageGraphPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Coverage Graph";
    }

    @Override
    public String getDescription() {
        return "Displays a graph of sequence coverage in contigs/alignments";
    }

    @Override
    public String getVersion() {
        return "2026.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{
            new SequenceGraphFactory() {
                // Alignment views get a CoverageGraph with the contig flag passed on to it; every
                // other view gets null from this factory.
                public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                    return isAlignment ? new CoverageGraph(isContig) : null;
                }
            }
        };
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A new generator instance is created each time this method is called.
        return new SequenceAnnotationGenerator[] { new CoverageAnnotationGenerator()};
    }
}
