/*
 * Plugs coverage into the host application by supplying its name, description and version strings,
 * a single graph factory that builds a coverage graph for alignments, and a single annotation
 * generator.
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
        return "2026.1.1";
    }

    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] { new SequenceGraphFactory() {
            // Alphabet and chromatogram flags are ignored; only the alignment flag decides, and
            // the contig flag is passed on to the graph.
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                if(isAlignment) {
                    return new CoverageGraph(isContig);
                }
                // Non-alignment sequences get null rather than a graph.
                return null;
            }
        }};
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call creates a new generator instance.
        return new SequenceAnnotationGenerator[] { new CoverageAnnotationGenerator() };
    }
}
