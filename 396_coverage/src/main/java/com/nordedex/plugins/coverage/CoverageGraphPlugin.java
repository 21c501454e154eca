/*
 * Plugs coverage display into the host application by supplying one sequence graph factory and one
 * annotation generator. The factory builds a CoverageGraph for alignment documents and offers no
 * graph for anything else. Contig status reaches the graph only through its constructor argument.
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
        return "2020.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is given as a bare major version, while the minimum above pins a finer
        // release string within that same major version 4.
        return 4;
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {
                new SequenceGraphFactory() {
                    public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                            // Only the isAlignment flag decides the result. Alphabet and
                            // chromatogram status are ignored, and isContig is passed through
                            // unchanged, so a contig and a plain alignment get the same graph
                            // class with a different flag.
                            if(isAlignment) {
                                return new CoverageGraph(isContig);
                            }
                        return null;
                    }
                }
        };
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A fresh generator is built on every call.
        return new SequenceAnnotationGenerator[] { new CoverageAnnotationGenerator()};
    }
}
