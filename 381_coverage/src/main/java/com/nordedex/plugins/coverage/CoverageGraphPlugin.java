/*
 * Registers two items with the host: a factory that makes a CoverageGraph for nucleotide
 * sequences, and one CoverageAnnotationGenerator.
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
        return "5.4.6";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.46";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Passes the host's showByDefault flag on to the graph as its default visibility.
     */
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{
                new SequenceGraphFactory(){
                    public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isNucleotide, boolean isGlobalAlignment, boolean showByDefault){
                        // Only nucleotide sequences get a graph; for any other alphabet the
                        // factory returns null.
                        if(isNucleotide) {
                            return new CoverageGraph(showByDefault);
                        }
                        return null;
                    }
                }
        };
    }

    /**
     * A new generator is made each time this method is called.
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators(){
        return new SequenceAnnotationGenerator[]{
                new CoverageAnnotationGenerator()
        };
    }
}
