/*
 * Registers a plugin that contributes a coverage graph and a coverage annotation generator. The
 * graph factory builds a CoverageGraph only when the view is an alignment, and passes the contig
 * flag through.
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
        return "2026.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {
                new SequenceGraphFactory() {
                    // The alphabet and the chromatogram flag are ignored; only the alignment and
                    // contig flags affect the result.
                    public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                        if(isAlignment) {
                            return new CoverageGraph(isContig);
                        }
                        // Plain sequences that are not alignments get null rather than a graph.
                        return null;
                    }
                }
        };
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call to this method creates a new generator instance inside a new one-element
        // array.
        return new SequenceAnnotationGenerator[] {
                new CoverageAnnotationGenerator()
        };
    }
}
