/*
 * Registers a plugin that offers a coverage graph for sequence views and a coverage annotation
 * generator. The graph factory builds a CoverageGraph only for aligned input, passing along
 * whether the view is a contig.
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
        return "2025.1.3";
    }

    public String getMinimumApiVersion() {
        return "4.202513";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{new SequenceGraphFactory() {
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAligned, boolean isTrace, boolean isContig) {
                // Unaligned input gets null, so no coverage graph is created for it; the alphabet
                // and trace flags do not affect the choice.
                return isAligned ? new CoverageGraph(isContig) : null;
            }
        }};
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call returns a newly created generator.
        return new SequenceAnnotationGenerator[]{new CoverageAnnotationGenerator()};
    }
}
