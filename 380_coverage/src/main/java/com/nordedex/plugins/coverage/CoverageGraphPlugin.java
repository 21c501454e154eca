/*
 * Registers a plugin that offers a coverage graph for alignment views and a coverage annotation
 * generator. The graph factory decides for each view whether a graph applies.
 */
package com.nordedex.plugins.coverage;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

/**
 * Geneious plugin for displaying a graph of coverage on contigs and alignments
 *
 */
public class CoverageGraphPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Coverage Graph";
    }

    public String getDescription() {
        return "Displays a graph of sequence coverage in contigs/alignments";
    }

    public String getVersion() {
        return "11.1.5";
    }

    public String getMinimumApiVersion() {
        return "4.1115";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] { new SequenceGraphFactory() {
            // Only isAlignment decides whether a graph is built; isContig is passed on to the
            // graph, and the alphabet and chromatogram flags are ignored.
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, 
                    boolean isAlignment, boolean isChromatogram, boolean isContig) {
                if(isAlignment) {
                    return new CoverageGraph(isContig);
                }
                // Null means no coverage graph is offered, for example for a single-sequence view.
                return null;
            }

        } };
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Builds a new generator on each call, just as the factory array above is rebuilt each
        // time.
        return new SequenceAnnotationGenerator[] { new CoverageAnnotationGenerator() };
    }

}
