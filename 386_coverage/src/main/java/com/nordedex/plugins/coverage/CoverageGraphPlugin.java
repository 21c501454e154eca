/*
 * Registers the coverage features with the host application: one sequence graph factory and one
 * annotation generator. The factory builds a CoverageGraph only when the host asks for a
 * residue-based graph and passes on the contig-level flag. For any other request it returns null.
 */
package com.nordedex.plugins.coverage;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

/**
 * Provides a coverage graph and a coverage annotation generator.
 */
@SuppressWarnings("UnusedDeclaration")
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
        return "9.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.912";
    }

    /**
     * The upper bound is a plain major version, while the minimum above is a dotted version
     * string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call returns a new array holding a new anonymous factory.
        return new SequenceGraphFactory[]{new SequenceGraphFactory() {
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean residueBased,
                                                         boolean protein, boolean contigLevel) {
                // The alphabet and protein arguments are not checked, so only residueBased decides
                // whether a graph is offered.
                if (residueBased) {
                    return new CoverageGraph(contigLevel);
                }
                return null;
            }
        }};
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call creates a new generator instance.
        return new SequenceAnnotationGenerator[]{new CoverageAnnotationGenerator()};
    }
}
