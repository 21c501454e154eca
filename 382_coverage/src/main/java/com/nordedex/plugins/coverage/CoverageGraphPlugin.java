/*
 * Registers the coverage graph and CoverageAnnotationGenerator with the host. The graph factory
 * builds a fresh CoverageGraph only for graphs linked to the selection in the main view, passing
 * the visibility flag through. For any other graph it returns null, so associated graphs get no
 * coverage graph.
 */
package com.nordedex.plugins.coverage;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

/**
 * Adds an option to a sequence graph factory to show the number of reads overlapping each position in an alignment.
 */

public class CoverageGraphPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Coverage Graph";
    }

    public String getDescription() {
        return "Displays a graph of sequence coverage in contigs/alignments";
    }

    public String getVersion() {
        return "9.0.4";
    }

    public String getMinimumApiVersion() {
        return "4.904";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{
                new SequenceGraphFactory() {
                    // The alphabet and instance arguments are ignored; each call that passes the
                    // link check yields a new, separately calculated CoverageGraph.
                    public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean linkedToSelectionInMainView, boolean instance, boolean visibleByDefault) {
                        if(linkedToSelectionInMainView) {
                            return new CoverageGraph(visibleByDefault);
                        } else {
                            // no coverage graph for associated graphs
                            return null;
                        }
                    }
                }
        };
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A new generator array and instance are created on every call.
        return new SequenceAnnotationGenerator[]{new CoverageAnnotationGenerator()};
    }
}
