/*
 * Registers a Geneious plugin that contributes codon-optimization annotation generators for
 * nucleotide and protein sequences, and reports its name, description, help text, version and
 * supported API range.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class CodonOptimizationPlugin extends NordedexGeneiousPlugin{
    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // The two instances differ only in the alphabet passed in, so nucleotide and protein
        // sequences each get a generator.
        return new SequenceAnnotationGenerator[] {
                new CodonOptimizationSequenceAnnotationGenerator(SequenceDocument.Alphabet.NUCLEOTIDE),
                new CodonOptimizationSequenceAnnotationGenerator(SequenceDocument.Alphabet.PROTEIN)
        };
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
        // Help reuses the description, so editing the description changes both.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2026.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major-version integer, while the minimum is a string.
        return 4;
    }
}
