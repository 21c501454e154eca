/*
 * Registers a sequence-coverage plugin with the host: metadata getters report its name,
 * description and supported API range, and two hooks supply a graph factory and an annotation
 * generator. The factory builds a CoverageGraph only for alignments and passes on whether the view
 * is a contig.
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
        return "11.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.1105";
    }

    /**
     * Returned as a bare major number, unlike the dotted string given as the minimum.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{
                new SequenceGraphFactory() {

                    public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
                        // Non-alignment sequences get null rather than a graph; contigs and plain
                        // alignments both get one, told apart by the flag.
                        return isAlignment ? new CoverageGraph(isContig) : null;
                    }
                }
        };
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new generator instance.
        return new SequenceAnnotationGenerator[] { new CoverageAnnotationGenerator() } ;
    }
}
