/*
 * Plugin entry class that hands the host two codon optimization annotation generators, one set up
 * for nucleotide sequences and one for protein sequences, and reports its name, description, help
 * text and API compatibility values.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class CodonOptimizationPlugin extends NordedexGeneiousPlugin {

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // One generator instance per alphabet lets the same generator class serve both sequence
        // types.
        return new SequenceAnnotationGenerator[]{
                new CodonOptimizationSequenceAnnotationGenerator(SequenceDocument.Alphabet.NUCLEOTIDE),
                new CodonOptimizationSequenceAnnotationGenerator(SequenceDocument.Alphabet.PROTEIN)
        };
    }

    public String getName() {
        return "CodonOptimize";
    }

    public String getDescription() {
        return "Tools to support codon optimization";
    }

    @Override
    public String getHelp() {
        // Help reuses the description text, so editing the description changes both.
        return getDescription();
    }

    public String getVersion() {
        return "2027.0.2";
    }

    public String getMinimumApiVersion() {
        return "4.202702";
    }

    public int getMaximumApiVersion() {
        return 4;
    }
}
