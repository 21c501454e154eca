/*
 * Registers a plugin that gives the host two codon-optimization annotation generators, one for
 * nucleotide and one for protein sequences, and reports its name, description, help text and
 * supported API range.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class CodonOptimizationPlugin extends NordedexGeneiousPlugin {
    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A fresh array is built on each call, holding two generators that differ only in the
        // alphabet passed in.
        return new SequenceAnnotationGenerator[] {
                new CodonOptimizationSequenceAnnotationGenerator(SequenceDocument.Alphabet.NUCLEOTIDE),
                new CodonOptimizationSequenceAnnotationGenerator(SequenceDocument.Alphabet.PROTEIN)};
    }

    @Override
    public String getName() {
        return "CodonOptimize";
    }

    @Override
    public String getDescription() {
        return "Tools to support codon optimization";
    }

    @Override
    public String getHelp() {
        // Help text is the description itself.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2021.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper bound is a bare major number, while the minimum is a finer-grained string.
        return 4;
    }
}
